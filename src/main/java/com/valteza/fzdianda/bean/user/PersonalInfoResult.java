/*
 * Single Info with id, name, sex, acct, mobile and email; sex is held as a string.
 */
package com.valteza.fzdianda.bean.user;

import com.valteza.fzdianda.bean.Result;

public class PersonalInfoResult extends Result {
	public class Info {
		public int id;
		public String name;
		public String sex;
		public String acct;
		public String mobile;
		public String email;
	}

	public Info info;
}
