/*
 * Page of messages, each with id, body, send time and a sender made of an id and a photo.
 */
package com.valteza.fzdianda.bean.user;

import com.valteza.fzdianda.bean.ListResult;

public class MailDetailResult extends ListResult<MailDetailResult.Data> {
    public class SendBy{
    	public int id;
    	public LoginResult.Photo photo;
    }

    public static class Data {
        public int id;
        public String body;
        public String sendTime;
        public SendBy sendBy;
    }
}
