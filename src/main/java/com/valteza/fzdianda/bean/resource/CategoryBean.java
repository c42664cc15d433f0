/*
 * Serializable category record with id, name, image, leaf flag as an int, exam paper count, parent
 * id, memo and evaluating state.
 */
package com.valteza.fzdianda.bean.resource;

import java.io.Serializable;

public class CategoryBean implements Serializable {
    private static final long serialVersionUID = 1L;
    public int id;
    public String name;
    public String imgUrl;
    public int isLeaf;
    public int examPaperCnt;
    public int parentId;
    public String memo;
    public boolean evaluating;
    public String evaluatingStr;
}
