/*
 * Page of notes, each with ids, highlighted text, content, chapter, name, and created and updated
 * times as strings.
 */
package com.valteza.fzdianda.bean.resource;

import com.valteza.fzdianda.bean.ListResult;

public class NoteListResult extends ListResult<NoteListResult.Data>{
    public static class Data {
        public int id;
        public int objectId;
        public String highLight;
        public String content;
        public String createTime;
        public String lastUpdateTime;
        public String chapter;
        public String name;
    }
}
