/*
 * One resource entry with id, digest, counters for downloads, views and reviews, probation flags
 * kept as strings, a download path, and nested author, file and course details.
 */
package com.valteza.fzdianda.bean.resource;

import com.valteza.fzdianda.bean.user.LoginResult;

import java.io.Serializable;

/**
 * Serializable with a fixed version id. Its nested classes implement Serializable
 * themselves.
 */
public class ResourceItemBean implements Serializable{
	/**
	 * Inner class, so each instance holds a reference to its enclosing ResourceItemBean, and that
	 * enclosing object is serialized along with it.
	 */
	public class ResourceFile implements Serializable {
		public String md5;
		public long fileSize;
	}

	public class EbookAuthor implements Serializable {
		public String memo;
		public String name;
	}

	public class Course implements Serializable {
		public LoginResult.Photo photo;
		public String name;
		public String details;
	}

	private static final long serialVersionUID = 1L;

	public static final int TYPE_COURSEWARE = 1; // 课件
	public static final int TYPE_BOOK = 2; // 图书

	public int id;
	public String createTime;
	public String digest;
	public String allowProbation;
	public String allowTouristProbation;
	public int downloads;
	public int views;
	public int reviewCount;
	public String resourceDownPath;
	public boolean isMore;
	public boolean isUpdate = false;
	public int parentId;
	public EbookAuthor ebookAuthor;
	public ResourceFile resourceFile;
	public Course course;
}
