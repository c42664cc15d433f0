/*
 * List of bindings, each an id and an identityType string.
 */
package com.valteza.fzdianda.bean.user;

import com.valteza.fzdianda.bean.Result;

import java.util.List;

public class ThirdBindingListResult extends Result {
	public class Lists {
		public int id;
		public String identityType;
	}

	public List<Lists> list;
}
