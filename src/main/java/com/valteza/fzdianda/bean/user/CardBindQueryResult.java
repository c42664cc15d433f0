/*
 * Holds student data of school, major, study centre, birthday and student number, plus lists of
 * schools, majors and centres as id-name Beans.
 */
package com.valteza.fzdianda.bean.user;

import com.valteza.fzdianda.bean.Result;

import java.util.List;

public class CardBindQueryResult extends Result {
	
	public class Student {
		public Bean school;
		public Bean major;
        public Bean studyCentre;
        public String birthday;
	}
	
	public class Info {
		public Bean school;
		public Bean major;
		public Bean studyCentre;
		public String birthday;
		public String studentNo;
	}
	
	public class Bean {
		public int id;
		public String name;
	}
	
	/**
	 * Typed as Info, not Student; Info also carries studentNo.
	 */
	public Info studentData;
    public List<Bean> schoolList;
    public List<Bean> mojarList;
    public List<Bean> centreList;
}
