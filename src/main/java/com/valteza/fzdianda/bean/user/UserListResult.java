/*
 * List of users, kept in its own data field.
 */
package com.valteza.fzdianda.bean.user;

import com.valteza.fzdianda.bean.ListResult;

import java.util.List;

public class UserListResult extends ListResult {
    public static class Data {
        /**
         * Fields are package-private, so code outside com.valteza.fzdianda.bean.user cannot read
         * them directly.
         */
        String acct;
        String email;
        String fileUrl;
        int id;
        String mobile;
        String name;
        int sex;
        int studyTime;
        int userType;
    }

    public List<Data> data;

}
