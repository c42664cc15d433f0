/*
 * List of entries, each an id, name, image URL and download URL, kept in its own data field.
 */
package com.valteza.fzdianda.bean.resource;

import com.valteza.fzdianda.bean.ListResult;

import java.util.List;

public class DownloadPathListResult extends ListResult {
    public static class Data {
        public int id;
        public String name;
        public String imgUrl;
        public String downloadUrl;
    }

    public List<Data> data;
}
