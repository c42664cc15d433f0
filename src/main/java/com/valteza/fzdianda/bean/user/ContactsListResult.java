/*
 * Page of contacts, each with id, name, acct and a photo holding one file URL.
 */
package com.valteza.fzdianda.bean.user;

import com.valteza.fzdianda.bean.ListResult;

public class ContactsListResult extends ListResult<ContactsListResult.Data> {
    public class Photo{
        public String fileUrl;
    }
    public static class Data {
        public int id;
        public String name;
        public String acct;
        public Photo photo;
    }
}
