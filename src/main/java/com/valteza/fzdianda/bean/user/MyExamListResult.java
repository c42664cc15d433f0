/*
 * Page of records, each with paper id, answer id as a string, float score, status, true count,
 * review status, dates and an AppScope with course, question count, type and status.
 */
package com.valteza.fzdianda.bean.user;

import com.valteza.fzdianda.bean.ListResult;

public class MyExamListResult extends ListResult<MyExamListResult.Data> {
	public class AppScope {
		public int id;
		public String name;
		public int courseId;
		public String courseName;
		public int questionCount;
		public String type;
		public int status;
	}

	public static class Data {
        public int id;
        public int papersId;
        public String answerId;
        public float score;
        public int status;
        public int trueCount;
        public int reviewStatus;
        public AppScope appScope;
        public String creationDate;
        public String updateDate;
    }
}
