/*
 * Extends Result with a Pager that carries paging counters and one page of typed items in
 * resultList.
 */
package com.valteza.fzdianda.bean;

import java.util.List;

public class ListResult <T> extends Result{
	
	private static final long serialVersionUID = 1L;
	
	public Pager<T> pager;
	
	public class Pager<T>{
		
		public int currentPage; 
		
		public int pageCount;

		public int pageSize;
		
		public int resultCount;
		
		public List<T> resultList;
		
	}
	
}
