/*
 * Keeps background sync tasks: records keyed by id are held in insertion order, saved as a JSON
 * list in SharedPreferences after each change, and loaded on construction. startTask and
 * deleteTask each create a Run that waits for the previous Run of the same id, rebuilds the task
 * by reflection from the record's class name and parameter string, and executes it on a thread
 * pool. Listener callbacks update the record only while their Run is the current, live one, and
 * changes are coalesced into one observer pass on the main thread. The shared maps are changed
 * under this object's lock.
 */
package com.valteza.comm.test.activity.imp;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.sync.imp.synctask.ParamBean;
import com.valteza.comm.test.activity.i.SyncTaskHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 进程内唯一的同步任务管理：任务在后台线程执行，记录以 JSON 存于 SharedPreferences，观察者在主线程得到通知
 */
public class SyncTaskHelperImp implements SyncTaskHelper {
    private static final String PREFS_NAME = "comm_synctask";
    private static final String KEY_TASKS = "tasks";
    private static SyncTaskHelperImp instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();
    /**
     * LinkedHashMap keeps first-insertion order: putting an existing id again keeps its place,
     * while a deleted and re-added id moves to the end.
     */
    private final Map<String, SyncTaskInfo> infos = new LinkedHashMap<String, SyncTaskInfo>();
    /**
     * 每个任务 id 最近一次的执行（含已停止、已删除但尚未结束的），新的执行会等待它结束
     */
    private final Map<String, Run> runs = new HashMap<String, Run>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<DataSetObserver> observers = new CopyOnWriteArrayList<DataSetObserver>();
    /**
     * True while a notification post is queued, so a burst of changes yields one onChanged pass.
     */
    private boolean notifyPending = false;

    public static synchronized SyncTaskHelperImp getInstance(Context context) {
        // A new instance, reloaded from preferences, replaces the old one when the application
        // context differs.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new SyncTaskHelperImp(context.getApplicationContext());
        }
        return instance;
    }

    private SyncTaskHelperImp(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        List<SyncTaskInfo> list = gson.fromJson(prefs.getString(KEY_TASKS, "[]"),
                new TypeToken<List<SyncTaskInfo>>() {
                }.getType());
        for (SyncTaskInfo info : list) {
            infos.put(info.id, info);
        }
    }

    @Override
    public void startTask(SyncTaskInfo syncTaskInfo) {
        if (syncTaskInfo == null || syncTaskInfo.id == null) {
            return;
        }
        Run run;
        synchronized (this) {
            Run old = runs.get(syncTaskInfo.id);
            // A start is ignored while the current Run is live; a stopped or deleted Run is
            // chained as the predecessor instead.
            if (old != null && !old.stopped && !old.deleted) {
                return;
            }
            // The caller's object is copied, so later state changes never write into it.
            SyncTaskInfo info = copy(syncTaskInfo);
            info.state = SyncTask.State.START.getValue();
            info.updateTime = System.currentTimeMillis();
            infos.put(info.id, info);
            run = new Run(info, old, false);
            runs.put(info.id, run);
            changed();
        }
        // Submitted outside the lock; the Run itself blocks until the old one has finished.
        executor.execute(run);
    }

    @Override
    public void stopTask(SyncTaskInfo syncTaskInfo) {
        if (syncTaskInfo == null) {
            return;
        }
        SyncTask<?> task = null;
        synchronized (this) {
            Run run = runs.get(syncTaskInfo.id);
            if (run != null && !run.stopped && !run.deleted) {
                run.stopped = true;
                task = run.task;
            }
            SyncTaskInfo info = infos.get(syncTaskInfo.id);
            // Only a START record turns into STOP; ERROR or other states set by callbacks are
            // kept.
            if (info != null && info.state == SyncTask.State.START.getValue()) {
                info.state = SyncTask.State.STOP.getValue();
                info.updateTime = System.currentTimeMillis();
                changed();
            }
        }
        if (task != null) {
            // Called outside the lock, so the task's stop does not run while this object is
            // locked.
            task.stop();
        }
    }

    @Override
    public void deleteTask(SyncTaskInfo syncTaskInfo) {
        if (syncTaskInfo == null) {
            return;
        }
        SyncTask<?> task = null;
        Run run;
        synchronized (this) {
            Run old = runs.get(syncTaskInfo.id);
            // Marking the old Run deleted keeps its callbacks and final state from touching
            // records; a Run that is already deleted is not stopped twice.
            if (old != null && !old.deleted) {
                old.deleted = true;
                task = old.task;
            }
            SyncTaskInfo info = infos.remove(syncTaskInfo.id);
            // 删除文件由一次新的执行完成：它等旧的执行结束后，用参数重建的任务调用 delete()
            run = new Run(info != null ? info : copy(syncTaskInfo), old, true);
            // The delete Run becomes the current Run for the id, so a later start waits for the
            // files to be removed.
            runs.put(syncTaskInfo.id, run);
            changed();
        }
        if (task != null) {
            task.stop();
        }
        executor.execute(run);
    }

    @Override
    public synchronized List<SyncTaskInfo> getAllSyncTaskInfo() {
        List<SyncTaskInfo> list = new ArrayList<SyncTaskInfo>();
        for (SyncTaskInfo info : infos.values()) {
            list.add(copy(info));
        }
        return list;
    }

    @Override
    public void registerDownloadObserver(DataSetObserver observer) {
        // Duplicates are skipped, so an observer is notified once per pass.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    @Override
    public void unregisterDownloadObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

    /**
     * 保存记录并在主线程通知观察者，须持有本对象的锁
     */
    private void changed() {
        // apply() writes asynchronously, and the whole record list is rewritten on each change.
        prefs.edit().putString(KEY_TASKS, gson.toJson(new ArrayList<SyncTaskInfo>(infos.values()))).apply();
        if (!notifyPending) {
            notifyPending = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (SyncTaskHelperImp.this) {
                        // Cleared before notifying, so a change made during the loop queues
                        // another pass; the loop itself runs without the lock.
                        notifyPending = false;
                    }
                    for (DataSetObserver observer : observers) {
                        observer.onChanged();
                    }
                }
            });
        }
    }

    private static SyncTaskInfo copy(SyncTaskInfo src) {
        SyncTaskInfo info = new SyncTaskInfo();
        info.id = src.id;
        info.name = src.name;
        info.state = src.state;
        info.progress = src.progress;
        info.param = src.param;
        info.className = src.className;
        info.updateTime = src.updateTime;
        return info;
    }

    private ParamBean newParamBean(String className, String param) throws Exception {
        // The class must be a ParamBean with a public no-argument or public Context constructor.
        // Any exception reaches Run.run, which records ERROR if that Run still owns the record.
        Class<?> clazz = Class.forName(className);
        ParamBean paramBean;
        try {
            paramBean = (ParamBean) clazz.getConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            paramBean = (ParamBean) clazz.getConstructor(Context.class).newInstance(context);
        }
        return paramBean.parse(param);
    }

    /**
     * 一次执行：先等前一次执行结束，再由记录重建 ParamBean 取得新任务，执行 call()（或 delete()）
     */
    private class Run implements Runnable, SyncTask.Listener {
        final String id;
        final String className;
        final String param;
        final Run previous;
        final boolean deleteOnly;
        final CountDownLatch done = new CountDownLatch(1);
        volatile SyncTask<?> task;
        boolean stopped;
        boolean deleted;

        Run(SyncTaskInfo info, Run previous, boolean deleteOnly) {
            this.id = info.id;
            this.className = info.className;
            this.param = info.param;
            this.previous = previous;
            this.deleteOnly = deleteOnly;
            // A delete Run starts out deleted, so it never owns the record and never writes its
            // state.
            this.deleted = deleteOnly;
        }

        private boolean isOwner() {
            // Owner means the current Run for the id, neither stopped nor deleted, with the record
            // still present; only then does stateChange or the final step write state.
            return runs.get(id) == this && !stopped && !deleted && infos.containsKey(id);
        }

        @Override
        public void run() {
            boolean ok = false;
            try {
                if (previous != null) {
                    // Serialises executions of one id: a new Run starts only after the previous
                    // Run's finally block has counted down.
                    previous.done.await();
                }
                SyncTask<?> syncTask = newParamBean(className, param).getSyncTask();
                syncTask.setListener(this);
                synchronized (SyncTaskHelperImp.this) {
                    // Assigning task and checking the flags in one locked block pairs with
                    // stopTask and deleteTask. If they ran first, call() is skipped; if they run
                    // later, they see the task and stop it.
                    task = syncTask;
                    if (!deleteOnly && (stopped || deleted)) {
                        return;
                    }
                }
                if (deleteOnly) {
                    syncTask.delete();
                } else {
                    Object result = syncTask.call();
                    // Any non-null result other than Boolean.FALSE counts as success; null or
                    // FALSE marks the record ERROR.
                    ok = result != null && !Boolean.FALSE.equals(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                synchronized (SyncTaskHelperImp.this) {
                    if (isOwner()) {
                        SyncTaskInfo info = infos.get(id);
                        if (!ok) {
                            info.state = SyncTask.State.ERROR.getValue();
                        } else if (info.state == SyncTask.State.START.getValue()) {
                            info.state = SyncTask.State.STOP.getValue();
                        }
                        info.updateTime = System.currentTimeMillis();
                        changed();
                    } else if (deleteOnly) {
                        // The task's files are gone now: observers that read them look again.
                        changed();
                    }
                    // A newer Run may have replaced this one in the map, so only this Run's own
                    // entry is removed.
                    if (runs.get(id) == this) {
                        runs.remove(id);
                    }
                }
                // Runs in finally after the locked block, including after the early return, so the
                // next Run of this id can proceed.
                done.countDown();
            }
        }

        @Override
        public void stateChange(SyncTask.State state, int progress) {
            synchronized (SyncTaskHelperImp.this) {
                if (isOwner()) {
                    SyncTaskInfo info = infos.get(id);
                    info.state = state.getValue();
                    info.progress = progress;
                    info.updateTime = System.currentTimeMillis();
                    changed();
                }
            }
        }

        @Override
        public void paramChange(ParamBean paramBean) {
            synchronized (SyncTaskHelperImp.this) {
                // Unlike isOwner this ignores stopped, so a stopped Run can still save its latest
                // parameters.
                if (runs.get(id) == this && !deleted && infos.containsKey(id)) {
                    infos.get(id).param = paramBean.toString();
                    changed();
                }
            }
        }
    }
}
