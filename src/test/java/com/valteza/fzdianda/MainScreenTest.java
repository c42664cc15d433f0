/*
 * Starts the main screen and checks that it offers a newer app version in a dialog naming 1.0.32,
 * and that accepting it queues an app-type sync task whose parameter names an .apk file and whose
 * progress reaches 100.
 */
package com.valteza.fzdianda;

import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.comm.test.bean.synctask.TaskInfo;
import com.valteza.fzdianda.activity.MainActivity;
import com.valteza.fzdianda.bean.paramBean.MyTaskType;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertTrue;

public class MainScreenTest extends AppTest {

    @Test
    public void newerVersionIsOfferedAndDownloadQueuesTheApk() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // dialog() keeps idling the main looper for up to 20 s until a shown dialog's text holds
        // these words, and returns null if none appears.
        DialogFragment dialog = dialog(main.getSupportFragmentManager(), "发现新版本");
        String content = ((TextView) dialog.getView().findViewById(R.id.dialog_content)).getText().toString();
        // The content is passed as the failure message, so a failing run shows what the dialog
        // actually said.
        assertTrue(content, content.contains("1.0.32"));

        dialog.getView().findViewById(R.id.dialog_positive).performClick();
        SyncTaskHelper helper = (SyncTaskHelper) main.getSystemService("synctask_service");
        // TaskInfo.parse can yield null for a task it cannot read, and such tasks are skipped; the
        // first app-type task found is taken.
        SyncTaskInfo task = waitFor(() -> {
            for (SyncTaskInfo info : helper.getAllSyncTaskInfo()) {
                TaskInfo t = TaskInfo.parse(info);
                if (t != null && t.taskType == MyTaskType.TYPE_APP) return info;
            }
            return null;
        });
        assertTrue(task.param, task.param.contains(".apk"));
        // waitFor treats false like null and keeps polling, so this waits until the task reports
        // 100; after 20 s it returns false and the assertion fails.
        assertTrue(waitFor(() -> {
            for (SyncTaskInfo info : helper.getAllSyncTaskInfo()) {
                if (info.id.equals(task.id) && info.progress == 100) return true;
            }
            return false;
        }));
    }
}
