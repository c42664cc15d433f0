/*
 * Page of notices, each with id, title, body and creation time as a string.
 */
package com.valteza.fzdianda.bean.user;

import com.valteza.fzdianda.bean.ListResult;

public class NoticeListResult extends ListResult<NoticeListResult.Data> {
	public static class Data {
        public int id;
        public String title;
        public String body;
        public String createTime;
    }
}
