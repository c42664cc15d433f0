/*
 * Plain record of one sync task; setParamBean stores the parameter's class name and JSON so the
 * parameter can be rebuilt later.
 */
package com.valteza.comm.sync;

import com.valteza.comm.sync.imp.synctask.ParamBean;

/**
 * 同步任务记录，由 SyncTaskHelper 持久保存
 */
public class SyncTaskInfo {
    public String id;
    public String name;
    public int state = SyncTask.State.INVALID.getValue();
    public int progress;
    public String param;
    public String className;
    public long updateTime;

    public void setParamBean(ParamBean paramBean) {
        className = paramBean.getClass().getName();
        param = paramBean.toString();
    }
}
