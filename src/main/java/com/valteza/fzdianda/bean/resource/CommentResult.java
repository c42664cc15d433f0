/*
 * Adds no fields, so it carries only what Result declares.
 */
package com.valteza.fzdianda.bean.resource;

import com.valteza.fzdianda.bean.Result;

public class CommentResult extends Result {

}
