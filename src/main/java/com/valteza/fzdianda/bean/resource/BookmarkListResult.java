/*
 * Page of bookmarks: ListResult typed with Data, each entry holding ids, mark text, content,
 * chapter, name and timestamps kept as strings.
 */
package com.valteza.fzdianda.bean.resource;

import com.valteza.fzdianda.bean.ListResult;

public class BookmarkListResult extends ListResult<BookmarkListResult.Data> {

    public static class Data {
        public int id;
        public int objectId;
        public String mark;
        public String content;
        public String createTime;
        public String lastUpdateTime;
        public String chapter;
        public String name;
    }
}
