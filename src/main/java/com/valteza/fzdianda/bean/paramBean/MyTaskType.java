package com.valteza.fzdianda.bean.paramBean;

/**
 * 自定义任务类型
 */
public class MyTaskType {
	public static int TYPE_UNKNOWN = -1;// 未知
	public static int TYPE_APP = 0;// app升级
	public static int TYPE_COURSEWARE = 1;// 课件
	public static int TYPE_BOOK = 2;// 电子书
	public static int TYPE_EXAM = 3;// 考试任务
	public static int TYPE_USERBEHAVIOR = 4;// 用户行为上传
}
