/*
 * List of entries, each a user id, user name, icon and a creation time held as a long, kept in its
 * own data field.
 */
package com.valteza.fzdianda.bean.resource;

import com.valteza.fzdianda.bean.ListResult;

import java.util.List;

public class CoursewareWatchHistoryResult extends ListResult {
    public static class Data {
        public int userId;
        public String userName;
        public String peopleIcon;
        public long createTime;
    }

    public List<Data> data;

}
