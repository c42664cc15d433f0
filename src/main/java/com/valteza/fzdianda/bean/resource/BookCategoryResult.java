/*
 * Holds a message and one page of ResourceItemBean results, with the current page number and the
 * page count.
 */
package com.valteza.fzdianda.bean.resource;

import java.util.List;

public class BookCategoryResult {
    public class Msg {
        public int type;
        public String content;
    }

    public static class Pager {
        public int currentPage;
        public int pageCount;
        public List<ResourceItemBean> resultList;
    }

    public Msg msg;
    public Pager pager;
}
