/*
 * Carries two flags, allowReview and allowQuestion, as strings inside an inner Info.
 */
package com.valteza.fzdianda.bean.resource;

import com.valteza.fzdianda.bean.Result;

public class OpenReviewOrQuestionResult extends Result{
	public class Info {
		public String allowReview;
		public String allowQuestion;
	}
	public Info info;
}
