/*
 * Two lists of id and name pairs, schoolList and mojarList, each with its own inner type of the
 * same shape.
 */
package com.valteza.fzdianda.bean.user;

import com.valteza.fzdianda.bean.Result;

import java.util.List;

public class MajorAndAcademyResult extends Result {
	public class SchoolList {
		public int id;
		public String name;
	}

	public class MajorList {
		public int id;
		public String name;
	}

	public List<SchoolList> schoolList;
	public List<MajorList> mojarList;
}
