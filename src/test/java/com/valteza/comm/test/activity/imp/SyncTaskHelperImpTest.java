/*
 * Robolectric test that takes one download task through SyncTaskHelperImp twice. The first run is
 * started, stopped part-way and checked to leave only a .config file. The second run must resume
 * from a non-zero offset and finish with the exact bytes. Progress reported while running must
 * stay below 100, and the helper must hold one task with the id. await drives the main looper by
 * hand on every poll so that work posted there runs while the test thread waits.
 */
package com.valteza.comm.test.activity.imp;

import com.valteza.comm.RangeFileServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.DataSetObserver;
import android.os.Looper;

import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.sync.imp.synctask.paramBean.DownloadParamBean;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncTaskHelperImpTest {
    private static final int SIZE = 700001;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RangeFileServer server;
    private byte[] data;

    @Before
    public void startServer() throws IOException {
        server = new RangeFileServer(SIZE, "/app.apk");
        // At 20 ms per 8 KiB chunk, a single stream of 700001 bytes needs about 86 chunks, or
        // roughly 1.7 s, which leaves time to stop it.
        server.delayMs = 20;
        data = server.data;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Polls up to 1000 times with 20 ms sleeps, roughly 20 s, and returns the first task info
     * matching the id and state whose progress is at least minProgress. Otherwise it throws an
     * AssertionError naming the state.
     */
    private SyncTaskInfo await(SyncTaskHelperImp helper, String id, int state, int minProgress) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            // Runs whatever is queued on the main looper, so callbacks posted there happen before
            // the task list is read.
            shadowOf(Looper.getMainLooper()).idle();
            for (SyncTaskInfo info : helper.getAllSyncTaskInfo()) {
                if (info.id.equals(id) && info.state == state && info.progress >= minProgress) {
                    return info;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("task did not reach state " + state);
    }

    @Test
    public void downloadRunsToTheEndAndResumesAfterStop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SyncTaskHelperImp helper = SyncTaskHelperImp.getInstance(app);
        final List<Integer> seenProgress = new CopyOnWriteArrayList<Integer>();
        final SyncTaskHelperImp h = helper;
        // Records the task's progress each time observers are notified while it is in START. This
        // gives the later check for mid-way values and for none reaching 100.
        helper.registerDownloadObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                for (SyncTaskInfo info : h.getAllSyncTaskInfo()) {
                    if (info.id.equals("app") && info.state == SyncTask.State.START.getValue()) {
                        seenProgress.add(info.progress);
                    }
                }
            }
        });
        File dest = new File(tmp.getRoot(), "download/app.apk");
        SyncTaskInfo info = new SyncTaskInfo();
        info.id = "app";
        info.name = "app";
        // A new task enters as INVALID before startTask.
        info.state = SyncTask.State.INVALID.getValue();
        info.setParamBean(new DownloadParamBean(server.url, dest.getPath()));

        helper.startTask(info);
        // A minimum progress of 1 makes sure some bytes arrived before the stop, so the restart
        // has something to resume from.
        SyncTaskInfo running = await(helper, "app", SyncTask.State.START.getValue(), 1);
        helper.stopTask(running);
        SyncTaskInfo stopped = await(helper, "app", SyncTask.State.STOP.getValue(), 0);
        assertTrue(stopped.progress < 100);
        // The half-second pause lets the stopped run settle before the files are checked: no final
        // file yet, only its .config file.
        Thread.sleep(500);
        assertFalse(dest.exists());
        assertTrue(new File(dest.getPath() + ".config").isFile());

        server.delayMs = 0;
        // Cleared so the list holds only the restart's requests.
        server.rangeStarts.clear();
        helper.startTask(stopped);
        // The finished run ends in STOP with progress 100.
        await(helper, "app", SyncTask.State.STOP.getValue(), 100);

        // A first range start above zero shows the restart continued rather than starting over.
        assertTrue(server.rangeStarts.get(0) > 0);
        assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
        // The .temp file must be gone after completion.
        assertFalse(new File(dest.getPath() + ".temp").exists());
        boolean midway = false;
        for (int p : seenProgress) {
            // Every value seen while running stays below 100, and at least one is above 0.
            assertTrue(p < 100);
            midway |= p > 0;
        }
        assertTrue(midway);
        int count = 0;
        for (SyncTaskInfo t : helper.getAllSyncTaskInfo()) {
            count += t.id.equals("app") ? 1 : 0;
        }
        // Restarting with the stopped info must reuse its entry, not add a second one.
        assertEquals(1, count);
    }
}
