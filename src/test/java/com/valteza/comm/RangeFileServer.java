/*
 * Test HTTP server that serves a fixed block of seeded pseudorandom bytes at one path on loopback,
 * on a port the system picks. Requests with a Range header get a 206 response with Content-Range,
 * and all other requests get the whole body with 200. Each range start is recorded so tests can
 * tell whether a download resumed. delayMs slows every 8 KiB chunk so a download can be caught
 * part-way. Tests read url and data and must call stop.
 */
package com.valteza.comm;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/** Serves random bytes at one URL on 127.0.0.1, honouring Range requests, as slow as delayMs says. */
public class RangeFileServer {
    public final byte[] data;
    /**
     * Start offsets of ranged requests in arrival order. The list is copy-on-write because handler
     * threads append to it while the test thread reads and clears it.
     */
    public final List<Long> rangeStarts = new CopyOnWriteArrayList<Long>();
    /**
     * volatile so a change made by the test thread is seen by handler threads that are already
     * streaming.
     */
    public volatile int delayMs;
    public final String url;
    private final HttpServer server;

    public RangeFileServer(int size, String path) throws IOException {
        data = new byte[size];
        // Seeding with size makes the same size produce the same bytes on every run.
        new Random(size).nextBytes(data);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets parallel block requests stream at the same time; the default executor
        // would serve them one after another on the dispatcher thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext(path, exchange -> {
            int from = 0;
            int to = size - 1;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) {
                // Expects the form bytes=from-to with both ends, e.g. bytes=250001-500001 gives
                // from 250001 and to 500001, both inclusive.
                String[] r = range.substring("bytes=".length()).split("-");
                from = Integer.parseInt(r[0]);
                to = Integer.parseInt(r[1]);
                rangeStarts.add((long) from);
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
            }
            // Content length is inclusive, e.g. 0-249999 gives 250000 bytes.
            exchange.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
            OutputStream os = exchange.getResponseBody();
            try {
                // Writes in 8192-byte chunks with a shorter last one, e.g. 20000 bytes go out as
                // 8192, 8192 and 3616. Each chunk is flushed before the pause so the client
                // receives it.
                for (int pos = from; pos <= to; pos += 8192) {
                    os.write(data, pos, Math.min(8192, to - pos + 1));
                    os.flush();
                    Thread.sleep(delayMs);
                }
            } catch (IOException | InterruptedException ignored) {
            } finally {
                // Runs whether the body was sent in full, the client dropped the connection, or
                // the thread was interrupted.
                exchange.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        // A delay of 0 stops the server at once, without waiting for exchanges still streaming.
        server.stop(0);
    }
}
