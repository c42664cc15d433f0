/*
 * Encodes a resource id, task type and user id into a SyncTaskInfo id string and parses it back.
 * Its filters keep only records whose id parses and whose type or user matches.
 */
package com.valteza.comm.test.bean.synctask;

import com.valteza.comm.sync.SyncTaskInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务标识：资源 id、任务类型与用户 id，toString() 的结果作为 SyncTaskInfo.id
 */
public class TaskInfo {
    private static final String PREFIX = "TaskInfo:";

    public int id;
    public int taskType;
    public int userId;

    @Override
    public String toString() {
        // For example, id 5, taskType 2 and userId 9 give "TaskInfo:5:2:9".
        return PREFIX + id + ":" + taskType + ":" + userId;
    }

    /**
     * 从 SyncTaskInfo.id 解析，不是 TaskInfo 时返回 null
     */
    public static TaskInfo parse(SyncTaskInfo syncTaskInfo) {
        if (syncTaskInfo == null || syncTaskInfo.id == null || !syncTaskInfo.id.startsWith(PREFIX)) {
            return null;
        }
        String[] parts = syncTaskInfo.id.substring(PREFIX.length()).split(":");
        // Exactly three parts are required, so an id with extra or missing fields is not a
        // TaskInfo; a non-numeric part also gives null.
        if (parts.length != 3) {
            return null;
        }
        try {
            TaskInfo taskInfo = new TaskInfo();
            taskInfo.id = Integer.parseInt(parts[0]);
            taskInfo.taskType = Integer.parseInt(parts[1]);
            taskInfo.userId = Integer.parseInt(parts[2]);
            return taskInfo;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static List<SyncTaskInfo> filter(List<SyncTaskInfo> list, int... taskTypes) {
        List<SyncTaskInfo> result = new ArrayList<SyncTaskInfo>();
        for (SyncTaskInfo item : list) {
            TaskInfo taskInfo = parse(item);
            if (taskInfo != null) {
                // A record is kept once if its type matches any given type; with no types the
                // result is empty, and list order is preserved.
                for (int taskType : taskTypes) {
                    if (taskInfo.taskType == taskType) {
                        result.add(item);
                        break;
                    }
                }
            }
        }
        return result;
    }

    public static List<SyncTaskInfo> filterByUserId(List<SyncTaskInfo> list, int userId) {
        List<SyncTaskInfo> result = new ArrayList<SyncTaskInfo>();
        for (SyncTaskInfo item : list) {
            TaskInfo taskInfo = parse(item);
            if (taskInfo != null && taskInfo.userId == userId) {
                result.add(item);
            }
        }
        return result;
    }
}
