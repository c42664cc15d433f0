package com.valteza.comm.test.activity.imp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.DataSetObserver;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.sync.imp.synctask.paramBean.DownloadParamBean;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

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

    private final byte[] data = new byte[SIZE];
    private final List<Long> rangeStarts = new CopyOnWriteArrayList<Long>();
    private volatile int delayMs = 20;
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws IOException {
        new Random(3).nextBytes(data);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/app.apk", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int from = 0;
                int to = SIZE - 1;
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (range != null) {
                    String[] r = range.substring("bytes=".length()).split("-");
                    from = Integer.parseInt(r[0]);
                    to = Integer.parseInt(r[1]);
                    rangeStarts.add((long) from);
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + SIZE);
                }
                exchange.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
                OutputStream os = exchange.getResponseBody();
                try {
                    for (int pos = from; pos <= to; pos += 8192) {
                        os.write(data, pos, Math.min(8192, to - pos + 1));
                        os.flush();
                        Thread.sleep(delayMs);
                    }
                } catch (IOException | InterruptedException ignored) {
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private SyncTaskInfo await(SyncTaskHelperImp helper, String id, int state, int minProgress) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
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
        helper.registerDownloadObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                for (SyncTaskInfo info : h.getAllSyncTaskInfo()) {
                    if (info.state == SyncTask.State.START.getValue()) {
                        seenProgress.add(info.progress);
                    }
                }
            }
        });
        File dest = new File(tmp.getRoot(), "download/app.apk");
        SyncTaskInfo info = new SyncTaskInfo();
        info.id = "app";
        info.name = "app";
        info.state = SyncTask.State.INVALID.getValue();
        info.setParamBean(new DownloadParamBean(url, dest.getPath()));

        helper.startTask(info);
        SyncTaskInfo running = await(helper, "app", SyncTask.State.START.getValue(), 1);
        helper.stopTask(running);
        SyncTaskInfo stopped = await(helper, "app", SyncTask.State.STOP.getValue(), 0);
        assertTrue(stopped.progress < 100);
        Thread.sleep(500);
        assertFalse(dest.exists());
        assertTrue(new File(dest.getPath() + ".config").isFile());

        delayMs = 0;
        rangeStarts.clear();
        helper.startTask(stopped);
        await(helper, "app", SyncTask.State.STOP.getValue(), 100);

        assertTrue(rangeStarts.get(0) > 0);
        assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
        assertFalse(new File(dest.getPath() + ".temp").exists());
        boolean midway = false;
        for (int p : seenProgress) {
            assertTrue(p < 100);
            midway |= p > 0;
        }
        assertTrue(midway);
        int count = 0;
        for (SyncTaskInfo t : helper.getAllSyncTaskInfo()) {
            count += t.id.equals("app") ? 1 : 0;
        }
        assertEquals(1, count);
    }
}
