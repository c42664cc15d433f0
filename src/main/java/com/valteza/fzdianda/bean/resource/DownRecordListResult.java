/*
 * Two-level list: each Category has an id, name and image plus its own list of Resource entries
 * with file name, author, URL, size, memo and image.
 */
package com.valteza.fzdianda.bean.resource;

import com.valteza.fzdianda.bean.ListResult;

import java.util.List;

public class DownRecordListResult extends ListResult {
    public static class Resource {
        public int id;
        public String fileName;
        public String author;
        public String url;
        public long fileSize;
        public String memo;
        public String imgUrl;
    }

    public static class Category {
        public int id;
        public String name;
        public String imgUrl;
        public List<Resource> list;
    }


    public List<Category> data;

}
