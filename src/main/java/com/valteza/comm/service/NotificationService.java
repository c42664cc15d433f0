/*
 * Android service that, when created, restarts each recorded sync task still in the START state
 * and then mirrors task progress into notifications. Each change reported by the task helper calls
 * update. update shows an ongoing progress notification for each running task and removes it when
 * the task leaves START. For a finished apk download it instead posts a tappable notice that opens
 * the package installer through a FileProvider uri. The shown set remembers which task ids have a
 * progress notification, so stopped or removed tasks can be cleaned up; notification ids come from
 * each task id's hashCode.
 */
package com.valteza.comm.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;

import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.sync.imp.synctask.paramBean.DownloadParamBean;
import com.valteza.comm.test.activity.imp.CameraImp;
import com.valteza.comm.test.activity.imp.SyncTaskHelperImp;
import com.valteza.fzdianda.R;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 继续执行上次退出时仍在进行的同步任务，并以通知显示任务进度；下载完成的 apk 可点击安装
 */
public class NotificationService extends Service {
    private static final String CHANNEL_ID = "comm_synctask";

    private SyncTaskHelperImp helper;
    private NotificationManager manager;
    /**
     * Ids of tasks that currently have a progress notification.
     */
    private final Set<String> shown = new HashSet<String>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            update();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.comm_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        helper = SyncTaskHelperImp.getInstance(this);
        // Registering first lets update see changes raised while the tasks below are started.
        helper.registerDownloadObserver(observer);
        for (SyncTaskInfo info : helper.getAllSyncTaskInfo()) {
            if (info.state == SyncTask.State.START.getValue()) {
                helper.startTask(info);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        helper.unregisterDownloadObserver(observer);
        super.onDestroy();
    }

    private void update() {
        List<SyncTaskInfo> list = helper.getAllSyncTaskInfo();
        // Starts with every shown id; ids still in the list are removed, which leaves those whose
        // record no longer exists.
        Set<String> gone = new HashSet<String>(shown);
        for (SyncTaskInfo info : list) {
            gone.remove(info.id);
            int notificationId = info.id.hashCode();
            if (info.state == SyncTask.State.START.getValue()) {
                shown.add(info.id);
                manager.notify(notificationId, new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(info.name)
                        .setContentText(info.progress + "%")
                        .setProgress(100, info.progress, false)
                        .setOngoing(true)
                        .build());
            } else if (shown.remove(info.id)) {
                manager.cancel(notificationId);
                String apk = apkPath(info);
                // progress >= 100 tells a finished download from a stopped one; a task stopped at
                // 40% only has its notice cancelled.
                if (apk != null && info.progress >= 100) {
                    manager.notify(notificationId, new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .setContentTitle(info.name)
                            .setContentText(getString(R.string.comm_download_complete))
                            .setContentIntent(installIntent(apk, notificationId))
                            .setAutoCancel(true)
                            .build());
                }
            }
        }
        // Records that were deleted outright have their notice cancelled and are dropped from the
        // set.
        for (String id : gone) {
            shown.remove(id);
            manager.cancel(id.hashCode());
        }
    }

    private static String apkPath(SyncTaskInfo info) {
        // The stored class name must equal DownloadParamBean's exactly; any other task type gets
        // no install notice.
        if (!DownloadParamBean.class.getName().equals(info.className)) {
            return null;
        }
        // Rebuilds the parameter from its stored JSON to read the destination path.
        String destPath = ((DownloadParamBean) new DownloadParamBean().parse(info.param)).getDestPath();
        return destPath != null && destPath.endsWith(".apk") ? destPath : null;
    }

    private PendingIntent installIntent(String apk, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority must match a FileProvider declared for this app, or getUriForFile throws.
        intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + CameraImp.AUTHORITY_SUFFIX, new File(apk)),
                "application/vnd.android.package-archive");
        // The read grant lets the installer open the content uri; NEW_TASK is needed because the
        // activity is started from outside any activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The notification id is the request code, so each task gets its own PendingIntent;
        // FLAG_IMMUTABLE exists only from API 23 on.
        return PendingIntent.getActivity(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
    }
}
