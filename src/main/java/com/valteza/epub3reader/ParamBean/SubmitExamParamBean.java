/*
 * Submits an exam answer JSON for a user through the shared client, keeping the JSON, the user id
 * as text and the host's answer in the inherited string map. The task's call() stores and
 * announces the result whenever a result object comes back, and returns true only when that result
 * reports success.
 */
package com.valteza.epub3reader.ParamBean;

import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.imp.synctask.ParamBean;
import com.valteza.comm.sync.imp.synctask.SimpleSyncTask;
import com.valteza.epub3reader.Client;
import com.valteza.epub3reader.Setting;

/**
 * 类说明 提交试卷的组参类
 * 
 */
public class SubmitExamParamBean extends ParamBean {
	public static String TAG = SubmitExamParamBean.class.getSimpleName();
	private static String JOSN = "json";
	private static String USERID = "userId";
	private static String RESULT = "result";

	public String getJOSN() {
		return param.get(JOSN);
	}

	public int getUserId() {
		// Returns -1 when the stored id is missing or not a number.
		int userId = -1;
		try {
			userId = Integer.parseInt(param.get(USERID));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return userId;
	}

	/**
	 * The answer the exam host gave, once the task has run.
	 */
	public String getResult() {
		return param.get(RESULT);
	}

	public SubmitExamParamBean() {
		super();
	}

	public SubmitExamParamBean(String json,int userId) {
		param.put(JOSN, json);
		param.put(USERID, String.valueOf(userId));
	}

	@Override
	public SyncTask<?> getSyncTask() {
		return new SimpleSyncTask<Boolean>(new SimpleSyncTask.SimpleCallable<Boolean>() {
			@Override
			public void stop() {
			}

			@Override
			public void delete() {
			}

			@Override
			public Boolean call() throws Exception {
				Client.SubmitExamResult submitExamResult = Setting.getInstance().getClient()
						.submitExam(getJOSN(),getUserId());
				boolean isSuccess = submitExamResult != null && submitExamResult.succeed();
				// The result is saved and announced even for a failed submission; only a success
				// reports START at 100.
				if (submitExamResult != null) {
					param.put(RESULT, submitExamResult.getResult());
					paramChange(SubmitExamParamBean.this);
				}
				if(isSuccess) stateChange(SyncTask.State.START,100);
				return isSuccess;
			}
		});
	}

}
