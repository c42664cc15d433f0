/*
 * Pairs either a CategoryBean or a ResourceItemBean with a parent id and a more flag; each
 * constructor fills one of the two and leaves the other null.
 */
package com.valteza.fzdianda.bean.resource;

public class BookCategory {

    public CategoryBean categoryBean;
    public ResourceItemBean resourceItemBean;
    public int parentId;
    public boolean isMore;

    public BookCategory(CategoryBean categoryBean, int parentId, boolean isMore) {
        this.categoryBean = categoryBean;
        this.parentId = parentId;
        this.isMore = isMore;
    }

    public BookCategory(ResourceItemBean resourceItemBean, int parentId, boolean isMore) {
        this.resourceItemBean = resourceItemBean;
        this.parentId = parentId;
        this.isMore = isMore;
    }

}
