/*
 * Page of categories, each an id, a name and a thumbnail holding one file URL.
 */
package com.valteza.fzdianda.bean.resource;

import com.valteza.fzdianda.bean.ListResult;

public class CategoryListResult extends ListResult<CategoryListResult.Data> {
    public class Thumbnail{
        public String fileUrl;
    }

    public class Data{
    	public int id;
        public String name;
        public Thumbnail thumbnail;
    }
    
}
