/*
 * Page of questions, each with id, title, content, creation time and the author's name and photo;
 * QuestionResult reuses its Data.
 */
package com.valteza.fzdianda.bean.resource;

import com.valteza.fzdianda.bean.ListResult;
import com.valteza.fzdianda.bean.user.LoginResult;

public class QuestionListResult extends ListResult<QuestionListResult.Data> {
    public static class CreateBy {
        public String name;
        public LoginResult.Photo photo;
    }

    public static class Data {
        public int id;
        public String title;
        public String content;
        public String createTime;
        public CreateBy createBy;
    }
}
