/*
 * Checks MultiThreadDownloader against a local RangeFileServer in three cases. A fresh four-block
 * download must reproduce the served bytes exactly. A resume whose blocks are all complete,
 * against a file that has since grown, must return false within the timeout. A download stopped
 * from its progress callback must leave block state that a second downloader completes. Each test
 * gets a fresh server and temporary folder through the @Before and @After methods.
 */
package com.valteza.comm.net.imp;

import com.valteza.comm.RangeFileServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valteza.comm.net.Downloader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MultiThreadDownloaderTest {

    /**
     * 1000003 is not divisible by four, so the last block comes out shorter than the others.
     */
    private static final int SIZE = 1000003;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RangeFileServer server;
    private byte[] data;

    @Before
    public void startServer() throws IOException {
        server = new RangeFileServer(SIZE, "/book.epub");
        data = server.data;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Uses ceiling division: blockSize = (1000003 + 3) / 4 = 250001. The inclusive ranges are
     * 0-250000, 250001-500001, 500002-750002 and 750003-1000002, where min() trims the last block
     * to 250000 bytes.
     */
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
        // The dl directory does not exist yet, so this test passes only if the downloader creates
        // parent directories.
        File dest = new File(tmp.getRoot(), "dl/book.epub.temp");
        assertTrue(new MultiThreadDownloader(server.url, dest.getPath(), 4, fourBlocks()).download());
        assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
    }

    /**
     * The timeout turns a downloader that never returns into a failure instead of a hung build.
     */
    @Test(timeout = 20000)
    public void endsWhenResumedBlocksAreCompleteButTheFileGrew() throws Exception {
        server.stop();
        // The new server's file is 10 bytes longer, so blocks planned for SIZE no longer cover the
        // whole file.
        server = new RangeFileServer(SIZE + 10, "/book.epub");
        List<MultiThreadDownloader.BlockInfo> done = fourBlocks();
        for (MultiThreadDownloader.BlockInfo info : done) {
            // Setting percent to the block's length in bytes marks every block as fully
            // downloaded. The field counts bytes, as the comparison with SIZE below also shows.
            info.percent = info.endPos - info.startPos + 1;
        }
        assertFalse(new MultiThreadDownloader(server.url, new File(tmp.getRoot(), "book.epub.temp").getPath(), 4, done).download());
    }

    @Test
    public void resumesAfterStop() throws Exception {
        File dest = new File(tmp.getRoot(), "book.epub.temp");
        // A 20 ms pause per 8 KiB chunk keeps the transfer slow enough to stop after the first
        // progress report.
        server.delayMs = 20;
        final MultiThreadDownloader first = new MultiThreadDownloader(server.url, dest.getPath(), 4, fourBlocks());
        assertFalse(first.download(new Downloader.StatePrinter() {
            @Override
            public void print(long percent, long fileSize) {
                if (percent > 0) {
                    // Stops from inside the callback as soon as any bytes are reported, so this
                    // download returns false.
                    first.stop();
                }
            }
        }));
        // Fewer bytes than the file size confirms the first run really ended early.
        assertTrue(first.getPercent() < SIZE);

        server.delayMs = 0;
        // Resumes at full speed from the first run's block progress, and must finish with a
        // byte-identical file.
        assertTrue(new MultiThreadDownloader(server.url, dest.getPath(), 4, first.getBlockInfos()).download());
        assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
    }
}
