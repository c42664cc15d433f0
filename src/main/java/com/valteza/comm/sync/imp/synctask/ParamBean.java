/*
 * Base for task parameters held as a string-to-string map that round-trips through JSON with Gson;
 * subclasses fill the map and build the task that uses it.
 */
package com.valteza.comm.sync.imp.synctask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valteza.comm.sync.SyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * 同步任务的参数，以 JSON 形式保存在 SyncTaskInfo.param 中
 */
public abstract class ParamBean {
    private static final Gson GSON = new Gson();

    protected Map<String, String> param = new HashMap<String, String>();

    public abstract SyncTask<?> getSyncTask();

    /**
     * 用 json 填充本对象并返回本对象
     */
    public ParamBean parse(String json) {
        // Null input, or JSON that parses to null, leaves the map empty; parse replaces earlier
        // contents instead of merging.
        Map<String, String> map = json == null ? null
                : GSON.<Map<String, String>>fromJson(json, new TypeToken<Map<String, String>>() {
                }.getType());
        param.clear();
        if (map != null) {
            param.putAll(map);
        }
        return this;
    }

    @Override
    public String toString() {
        return GSON.toJson(param);
    }
}
