/*
 * User data with account, name, contact details, card and member flags and photo, plus a student
 * number.
 */
package com.valteza.fzdianda.bean.user;

import com.google.gson.annotations.SerializedName;
import com.valteza.fzdianda.bean.Result;

import java.io.Serializable;

public class LoginResult extends Result {
	public class Photo implements Serializable {
		public String fileUrl;
	}

	public class Student {
		public String studentNo;
	}

	public class Info {
		public String acct;
		public int id;
		public String name;
		public String sex;
		public String status;
		public String unit;
		public String mobile;
		public String email;
		public boolean cardFlag;
		public boolean memberFlag;
		public Photo photo;
	}

	/**
	 * Gson fills info from the key info or from any of the listed alternate keys, while output
	 * always uses the name info.
	 */
	@SerializedName(value = "info", alternate = { "loginUser", "" })
	public Info info;
	public Student student;
}
