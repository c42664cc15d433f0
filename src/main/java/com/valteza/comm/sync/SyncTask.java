/*
 * Contract for a background job. call does the work, stop and delete may come from other threads,
 * and the listener receives state, progress and updated parameters.
 */
package com.valteza.comm.sync;

import com.valteza.comm.sync.imp.synctask.ParamBean;

/**
 * 同步任务：call() 在后台线程执行，stop()/delete() 可从其他线程调用
 */
public interface SyncTask<T> {

    /**
     * These numbers are what SyncTaskInfo.state stores and compares.
     */
    enum State {
        INVALID(0), START(1), STOP(2), ERROR(3);

        private final int value;

        State(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * 任务状态与参数的回调
     */
    interface Listener {
        void stateChange(State state, int progress);

        void paramChange(ParamBean paramBean);
    }

    T call() throws Exception;

    void stop();

    void delete();

    void setListener(Listener listener);
}
