/*
 * Page of entries, each pairing an AuthUser of id, name and photo with a Message of id, body, send
 * time and sender id.
 */
package com.valteza.fzdianda.bean.user;

import com.valteza.fzdianda.bean.ListResult;

public class MailListResult extends ListResult<MailListResult.Data> {
	public class SendBy {
		public int id;
	}

	public class Message {
		public int id;
		public String body;
		public String sendTime;
		public SendBy sendBy;
	}

	public class AuthUser {
		public int id;
		public String name;
		public LoginResult.Photo photo;
	}

	public static class Data {
		public AuthUser authUser;
		public Message message;
	}
}
