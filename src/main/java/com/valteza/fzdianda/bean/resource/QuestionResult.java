/*
 * Wraps a single QuestionListResult.Data in info, the same shape as one list entry.
 */
package com.valteza.fzdianda.bean.resource;

import com.valteza.fzdianda.bean.Result;

public class QuestionResult extends Result{
	public QuestionListResult.Data info;
}
