/*
 * Holds a list of courseware comments, each with the courseware name and image, a score, content,
 * the appraising User and an evaluation time.
 */
package com.valteza.fzdianda.bean.resource;

import com.valteza.fzdianda.bean.ListResult;

import java.util.List;

/**
 * Extends ListResult without a type argument and declares its own data list of Data.
 */
public class CoursewareCommentResult extends ListResult {
    private static final long serialVersionUID = 1L;

    public static class User {
        public String email;
        public String acct;
        public String mobile;
        public int id;
        public String name;
        public int sex;
        public int userType;
        public int studyTime;
        public String fileUrl;
    }

    public static class Data {
        public int id;
        public String coursewareName;
        public String imageFileUrl;
        public int score;
        public String content;
        public User appraiser;
        public long evaTime;
    }

    public List<Data> data;
}
