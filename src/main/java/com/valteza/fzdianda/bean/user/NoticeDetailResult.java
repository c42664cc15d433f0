/*
 * One notice with id, title, body and creation time, plus the names of its type and its creator,
 * each in an inner class.
 */
package com.valteza.fzdianda.bean.user;

import com.valteza.fzdianda.bean.Result;

public class NoticeDetailResult extends Result {

	public class NoticeType {
		public String name;
	}

	public class CreateBy {
		public String name;
	}

	public class Info {
		public int id;
		public String title;
		public String body;
		public String createTime;
		public NoticeType noticeType;
		public CreateBy createBy;
	}

	public Info info;
}
