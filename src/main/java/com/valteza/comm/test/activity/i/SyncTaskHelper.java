/*
 * Contract for managing persisted sync task records: starting, stopping and deleting tasks,
 * listing copies of the records, and observing changes on the main thread.
 */
package com.valteza.comm.test.activity.i;

import android.database.DataSetObserver;

import com.valteza.comm.sync.SyncTaskInfo;

import java.util.List;

/**
 * 同步任务管理，通过 getSystemService("synctask_service") 取得
 */
public interface SyncTaskHelper {
    /**
     * 新建、继续或重新执行任务；正在执行的任务不会重复启动
     */
    void startTask(SyncTaskInfo syncTaskInfo);

    void stopTask(SyncTaskInfo syncTaskInfo);

    /**
     * 停止任务、删除其文件并移除记录
     */
    void deleteTask(SyncTaskInfo syncTaskInfo);

    /**
     * 所有任务记录的副本
     */
    List<SyncTaskInfo> getAllSyncTaskInfo();

    /**
     * 任务增删或状态、参数变化时在主线程通知
     */
    void registerDownloadObserver(DataSetObserver observer);

    void unregisterDownloadObserver(DataSetObserver observer);
}
