/*
 * Page of comments, each with id, content, creation time and the name of the reviewed object.
 */
package com.valteza.fzdianda.bean.user;

import com.valteza.fzdianda.bean.ListResult;

public class MyCommentListResult extends ListResult<MyCommentListResult.Data> {
	public class ReviewObject {
		public String name;
	}

	public static class Data {
		public int id;
		public String content;
		public String createTime;
		public ReviewObject reviewObject;
	}
}
