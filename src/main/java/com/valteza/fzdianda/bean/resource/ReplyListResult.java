/*
 * Page of replies, each with id, content, creation time and the author's name and photo; like the
 * question list but without a title.
 */
package com.valteza.fzdianda.bean.resource;

import com.valteza.fzdianda.bean.ListResult;
import com.valteza.fzdianda.bean.user.LoginResult;

public class ReplyListResult extends ListResult<ReplyListResult.Data> {
    public static class CreateBy {
        public String name;
        public LoginResult.Photo photo;
    }

    public static class Data {
        public int id;
        public String content;
        public String createTime;
        public CreateBy createBy;
    }
}
