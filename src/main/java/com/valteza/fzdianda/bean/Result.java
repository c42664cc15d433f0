/*
 * Base response bean whose Msg carries a numeric type and text content from the server.
 */
package com.valteza.fzdianda.bean;

import java.io.Serializable;

public class Result implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 消息类，一般用来在服务端失败时用来保存错误信息
	 */
	public static class Msg {
		public int type;
		public String content;
	}

	public Msg msg;

}
