package com.valteza.comm.net.imp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valteza.comm.net.Downloader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MultiThreadDownloaderTest {

    private static final int SIZE = 1000003;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final byte[] data = new byte[SIZE];
    private volatile int delayMs = 0;
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws IOException {
        new Random(7).nextBytes(data);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/book.epub", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int from = 0;
                int to = SIZE - 1;
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (range != null) {
                    String[] r = range.substring("bytes=".length()).split("-");
                    from = Integer.parseInt(r[0]);
                    to = Integer.parseInt(r[1]);
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + SIZE);
                }
                exchange.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
                OutputStream os = exchange.getResponseBody();
                try {
                    for (int pos = from; pos <= to; pos += 8192) {
                        os.write(data, pos, Math.min(8192, to - pos + 1));
                        os.flush();
                        if (delayMs > 0) {
                            Thread.sleep(delayMs);
                        }
                    }
                } catch (IOException | InterruptedException ignored) {
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/book.epub";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static List<MultiThreadDownloader.BlockInfo> fourBlocks() {
        List<MultiThreadDownloader.BlockInfo> list = new ArrayList<MultiThreadDownloader.BlockInfo>();
        long blockSize = (SIZE + 3) / 4;
        for (int i = 0; i < 4; i++) {
            MultiThreadDownloader.BlockInfo info = new MultiThreadDownloader.BlockInfo();
            info.startPos = i * blockSize;
            info.endPos = Math.min(SIZE, (i + 1) * blockSize) - 1;
            list.add(info);
        }
        return list;
    }

    @Test
    public void downloadsInFourBlocks() throws Exception {
        File dest = new File(tmp.getRoot(), "dl/book.epub.temp");
        assertTrue(new MultiThreadDownloader(url, dest.getPath(), 4, fourBlocks()).download());
        assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void resumesAfterStop() throws Exception {
        File dest = new File(tmp.getRoot(), "book.epub.temp");
        delayMs = 20;
        final MultiThreadDownloader first = new MultiThreadDownloader(url, dest.getPath(), 4, fourBlocks());
        assertFalse(first.download(new Downloader.StatePrinter() {
            @Override
            public void print(long percent, long fileSize) {
                if (percent > 0) {
                    first.stop();
                }
            }
        }));
        assertTrue(first.getPercent() < SIZE);

        delayMs = 0;
        assertTrue(new MultiThreadDownloader(url, dest.getPath(), 4, first.getBlockInfos()).download());
        assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
    }
}
