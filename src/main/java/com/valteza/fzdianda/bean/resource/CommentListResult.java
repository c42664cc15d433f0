/*
 * Page of comments, each with id, score, content, creation time as a string, and the author's name
 * and photo.
 */
package com.valteza.fzdianda.bean.resource;

import com.valteza.fzdianda.bean.ListResult;
import com.valteza.fzdianda.bean.user.LoginResult;

public class CommentListResult extends ListResult<CommentListResult.Data> {
    public static class CreateBy {
        public String name;
        public LoginResult.Photo photo;
    }

    public static class Data {
        public int id;
        public int score;
        public String content;
        public String createTime;
        public CreateBy createBy;
    }
}
