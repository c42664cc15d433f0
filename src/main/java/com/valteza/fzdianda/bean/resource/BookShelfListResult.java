/*
 * Lists shelf entries, each with a name, md5, file URL, file size, a Record of id and object id,
 * and a photo.
 */
package com.valteza.fzdianda.bean.resource;

import com.valteza.fzdianda.bean.Result;
import com.valteza.fzdianda.bean.user.LoginResult;

import java.util.List;

public class BookShelfListResult extends Result {
    /**
     * This is the nested ListResult, not com.valteza.fzdianda.bean.ListResult.
     */
    public class ListResult {
        public String name;
        public String md5;
        public String fileUrl;
        public long fileSize;
        public Record record;
        /**
         * Reuses LoginResult.Photo, which holds a single fileUrl.
         */
        public LoginResult.Photo photo;
    }

    public class Record {
        public int id;
        public int objectId;
    }

    public List<ListResult> list;
}
