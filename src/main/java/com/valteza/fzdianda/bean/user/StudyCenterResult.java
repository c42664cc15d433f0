/*
 * List of centres typed as CardBindQueryResult.Bean, each an id and a name.
 */
package com.valteza.fzdianda.bean.user;

import com.valteza.fzdianda.bean.Result;

import java.util.List;

public class StudyCenterResult extends Result {
	public class CenterList {
        public int id;
        public String name;
    }

    public List<CardBindQueryResult.Bean> centreList;
}
