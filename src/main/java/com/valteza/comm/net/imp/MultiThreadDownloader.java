/*
 * Downloads one HTTP resource into a local file by splitting it into byte ranges, with each range
 * fetched by a pool task that seeks into the file and writes its own part. Progress lives in the
 * block table, whose rows hold start, end and bytes already read. The constructor copies these
 * rows from a BlockInfo list and getBlockInfos copies them back, so a caller can save and resume a
 * transfer. download() reads the length, presizes the file, then polls every 200 ms: it drops
 * finished futures, submits the next unfinished block when a slot frees, and rescans from the
 * first block when all tasks end with bytes missing. Tasks raise a shared fail counter, and stop()
 * or reaching the limit clears run, which both the poll loop and the tasks check.
 */
package com.valteza.comm.net.imp;

import com.valteza.comm.net.Downloader;
import com.valteza.comm.util.IO;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>MultiThreadDownloader</code>
 * 多线程下载
 */
public class MultiThreadDownloader implements Downloader {

    private String url = "";
    private String destPath = "";
    /**
     * -1 means the length is unknown; download returns false while it stays -1, for example when
     * the length request throws or the response has no Content-Length.
     */
    private long fileSize = -1;
    /**
     * Cleared by stop(). Once it is false, download returns false at once and running tasks leave
     * their read loops; nothing here sets it back to true.
     */
    private boolean run = true;
    /**
     * Incremented by pool tasks through addFailCount; volatile lets the polling thread see the new
     * count.
     */
    private volatile int failCount = 0;
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    int threadCount;
    /**
     * One row per block, indexed by the startPos, endPos and percent constants below. The third
     * column holds a count of bytes read, not a ratio, and a row is complete once it reaches
     * endPos - startPos + 1.
     */
    long[][] block;
    private List<BlockInfo> blockInfos = new ArrayList<BlockInfo>();
    final static int startPos = 0;  //用来标记开始字节位置
    final static int endPos = 1;    //用来标记结束字节位置
    final static int percent = 2; //用来标记已经读取的字节
    /**
     * Counts failures across all blocks together, not per block.
     */
    private static int MAX_FAIL_COUNT = 25;

    /**
     * 构建
     *
     * @param url        下载的资源路述
     * @param destPath   下载的文件路径
     * @param threadCount 下载的线程数
     * @param blockInfos 指定文件下载快信息
     */
    public MultiThreadDownloader(String url, String destPath, int threadCount, List<BlockInfo> blockInfos) {
        this.url = url;
        this.destPath = destPath;
        this.threadCount = threadCount;
        // The list is kept so getBlockInfos can write progress back into the same objects. A null
        // list gives a zero-row table, and download then returns false.
        this.blockInfos = blockInfos;
        if (blockInfos == null) {
            this.block = new long[0][3];
        } else {
            this.block = new long[blockInfos.size()][3];
            for (int i = 0; i < block.length; i++) {
                BlockInfo info = blockInfos.get(i);
                block[i][MultiThreadDownloader.startPos] = info.startPos;
                block[i][MultiThreadDownloader.endPos] = info.endPos;
                block[i][MultiThreadDownloader.percent] = info.percent;
            }
        }
    }


    /**
     * Overwrites each caller BlockInfo with the live row values and returns the same list. With a
     * null list the table has no rows, so nothing is copied and null is returned.
     */
    public List<BlockInfo> getBlockInfos() {
        for (int i = 0; i < block.length; i++) {
            BlockInfo info = blockInfos.get(i);
            info.startPos = block[i][MultiThreadDownloader.startPos];
            info.endPos = block[i][MultiThreadDownloader.endPos];
            info.percent = block[i][MultiThreadDownloader.percent];
        }
        return blockInfos;
    }


    @Override
    public boolean download() {
        return download(null);
    }


    @Override
    public boolean download(StatePrinter printer) {
        if (!this.run) {
            return false;
        }
        if (this.block.length == 0) {
            return false;
        }
        //获取指定文件件大小
        try {
            // This is a separate connection made only to read the length, with 3 s timeouts. An
            // IOException here is printed and leaves fileSize at its previous value.
            URL url = new URL(urlEncoder(this.url));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            this.fileSize = conn.getContentLength();//根据响应获取文件大小
            conn.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (this.fileSize == -1) {
            return false;
        }
        File file = new File(destPath);
        // Missing parent directories are created. If a parent path exists but is not a directory,
        // the download is refused.
        if (!file.exists() && file.getParentFile() != null) {
            if (file.getParentFile().exists()) {
                if (!file.getParentFile().isDirectory()) {
                    return false;
                }
            } else {
                file.getParentFile().mkdirs();
            }
        }
        // Presizing the file lets each task seek to its own offset in any order. Errors here are
        // only printed, and the download continues.
        RandomAccessFile randOut = null;
        try {
            randOut = new RandomAccessFile(file, "rwd");
            randOut.setLength(this.fileSize);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            IO.close(randOut);
        }

        logger.debug("准备开始下载," + String.format("url=%s,destPath=%s", this.url, this.destPath));
        // The scan cursor is shared by the first fill and by the refill step. Starting at -1 makes
        // the first increment land on block 0.
        int fromBlockIndex = -1;
        List<Future> futures = new ArrayList<Future>();

        ExecutorService executorService = Executors.newFixedThreadPool(this.threadCount);

        //初始化
        for (int i = 0; i < this.threadCount; i++) {
            fromBlockIndex++;
            for (; fromBlockIndex < this.block.length; fromBlockIndex++) {
                if (this.block[fromBlockIndex][percent] < ((this.block[fromBlockIndex][endPos] - this.block[fromBlockIndex][startPos]) + 1)) {
                    futures.add(executorService.submit(new Download(fromBlockIndex)));
                    break;
                }
            }
        }
        //监控失败次数
        while (true) {
            if (printer != null) {
                printer.print(this.getPercent(), this.getFileSize());
            }
            // Walking backwards keeps the indexes of entries not yet visited stable while entries
            // are removed.
            for (int i = futures.size() - 1; i >= 0; i--) {
                if (futures.get(i).isDone()) {
                    futures.remove(i);
                }
            }
            //激活下载线程
            if (this.run && futures.size() < this.threadCount && fromBlockIndex < this.block.length - 1) {
                fromBlockIndex++;
                for (; fromBlockIndex < this.block.length; fromBlockIndex++) {
                    if (this.block[fromBlockIndex][percent] < ((this.block[fromBlockIndex][endPos] - this.block[fromBlockIndex][startPos]) + 1)) {
                        futures.add(executorService.submit(new Download(fromBlockIndex)));
                        break;
                    }
                }
            }
            // Once no task is running and the scan has passed the last block, the loop either ends
            // or, if the sum of bytes still differs from fileSize, rescans from the start to retry
            // failed blocks; it also ends when no block is unfinished.
            if (futures.size() == 0 && fromBlockIndex >= this.block.length - 1) {
                // Completion means the sum of bytes read equals the length reported by the server.
                if (this.getPercent() == this.getFileSize()) {
                    logger.debug("结束下载," + String.format("url=%s,destPath=%s", this.url, this.destPath));
                    break;
                } else {
                    boolean unfinished = false;
                    for (int i = 0; i < this.block.length; i++) {
                        if (this.block[i][percent] < ((this.block[i][endPos] - this.block[i][startPos]) + 1)) {
                            unfinished = true;
                        }
                    }
                    if (!unfinished) {
                        break;
                    }
                    // 未全部完成时从头重新扫描未完成的块
                    fromBlockIndex = -1;
                }
            }
            if (!this.run) {
                break;
            }
            // The loop ends on completion, when no block is unfinished, or when run is false;
            // reaching MAX_FAIL_COUNT stops it, and the loop breaks on the next pass.
            if (this.failCount >= MAX_FAIL_COUNT) {
                this.stop();
            }
            try {
                // This sleep sets the polling period. An interrupt restores the thread flag and
                // stops the download.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                this.stop();
            }
        }
        // shutdown does not wait for running tasks. The result below reflects the table at this
        // moment.
        executorService.shutdown();
        if (this.getPercent() == this.getFileSize()) {
            logger.debug("下载ok," + String.format("url=%s,destPath=%s", this.url, this.destPath));
            return true;
        } else {
            return false;
        }
    }


    @Override
    public long getFileSize() {
        return this.fileSize;
    }


    @Override
    public long getPercent() {
        // Returns a byte count: the sum of each row's bytes-read column, read while tasks may
        // still be updating it.
        long sum = 0;
        for (int i = 0; i < this.block.length; i++) {
            sum += block[i][percent];
        }

        return sum;
    }


    @Override
    public void stop() {
        this.run = false;
    }

    /**
     * Synchronized because several pool threads can increment at once, and ++ on a volatile field
     * alone is not atomic.
     */
    private synchronized void addFailCount() {
        this.failCount++;
    }

    /**
     * 功能说明:内部使用的下载线程类
     */
    class Download implements Runnable {
        /**
         * Row of the block table that this task owns and updates.
         */
        int index;
        Logger logger = LoggerFactory.getLogger(Download.class);

        Download(int index) {
            this.index = index;
        }

        @Override
        public String toString() {
            return String.format("Download[index=%s,startPos=%s,endPos=%s,percent=%s]", index, block[index][startPos], block[index][endPos], block[index][MultiThreadDownloader.percent]);
        }

        @Override
        public void run() {
            RandomAccessFile randOut = null;
            int length = -1;
            HttpURLConnection conn = null;
            InputStream is = null;
            byte[] buf = new byte[131072];
            try {
                randOut = new RandomAccessFile(destPath, "rwd");
                URL url = new URL(urlEncoder(MultiThreadDownloader.this.url));
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                // The request resumes from the bytes already read. For example, for block
                // 0..10485759 with 4096 bytes done, it asks for bytes=4096-10485759.
                conn.setRequestProperty("Range", "bytes=" + (block[index][startPos] + block[index][percent]) + "-" + block[index][endPos]);//设置获取实体数据的范围
                int code = conn.getResponseCode();
                // Codes outside 200..206, and 200 for a range not starting at 0, count toward the
                // fail limit and leave the block unfinished for the next rescan.
                if (!(code >= 200 && code <= 206) || (code == 200 && block[index][startPos] + block[index][percent] > 0)) {
                    MultiThreadDownloader.this.addFailCount();
                    logger.debug("ResponseCode不在200~206之间,ResponseCode为" + code + ",无法下载");
                    conn.disconnect();
                    return;
                } else {
                    if (MultiThreadDownloader.this.run) {
                        logger.debug("开始下载," + this.toString());
                    }
                    // Seeks to the same offset that was requested, so the response bytes land in
                    // place.
                    randOut.seek(block[index][startPos] + block[index][percent]);
                    is = new BufferedInputStream(conn.getInputStream());
                    long total = (block[index][endPos] - block[index][startPos]) + 1;
                    while (MultiThreadDownloader.this.run) {
                        length = is.read(buf);
                        if (length == -1) {
                            logger.debug("下载ok," + this.toString());
                            break;
                        }
                        // run is checked again after the blocking read, so a stop during the read
                        // does not write that buffer.
                        if (!MultiThreadDownloader.this.run) {
                            break;
                        }
                        randOut.write(buf, 0, length);
                        // Progress is raised only after the write succeeds, so the table and the
                        // resume point match the bytes written to disk.
                        block[index][percent] = block[index][percent] + length;
                        if (block[index][percent] >= total) {
                            logger.debug("下载ok," + this.toString());
                            break;
                        }
                    }
                    if (!MultiThreadDownloader.this.run) {
                        logger.debug("停止下载," + this.toString());
                    }
                }
            } catch (MalformedURLException e) {
                MultiThreadDownloader.this.addFailCount();
                logger.debug("下载失败,url错误," + this.toString());
                e.printStackTrace();
            } catch (IOException e) {
                MultiThreadDownloader.this.addFailCount();
                logger.debug("下载失败,io异常," + this.toString());
                e.printStackTrace();
            } finally {
                // Runs on every path, including the early return, closing the file, the stream and
                // the connection.
                IO.close(randOut);
                IO.close(is);
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    /**
     * Rebuilds the URL with the multi-argument URI constructor, which quotes illegal characters in
     * the path and query, and toASCIIString escapes non-ASCII characters. The fragment is dropped.
     * On a parse error the input is returned unchanged, and null or empty input gives an empty
     * string.
     */
    private static String urlEncoder(String url) {
        String result;
        if (url == null || "".equals(url)) {
            result = "";
        } else {
            result = url;
            try {
                URL tUrl = new URL(url);
                URI uri = new URI(tUrl.getProtocol(), tUrl.getAuthority(), tUrl.getPath(), tUrl.getQuery(), null);
                result = uri.toASCIIString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Serializable form of one block row, used to seed the table and to save progress between
     * runs.
     */
    public static class BlockInfo {
        public long startPos;  //用来标记开始字节位置
        public long endPos;    //用来标记结束字节位置
        public long percent; //用来标记已经读取的字节

        @Override
        public String toString() {
            return String.format("startPos=%s,endPos=%s,percent=%s", startPos, endPos, percent);
        }

        /**
         * 取得指定文件件大小
         * @param url
         * @return
         * @throws IOException
         */
        public static long getFileSize(String url) throws IOException {
            // Uses the same probe as download(), but exceptions reach the caller. It returns -1
            // when the length is unknown.
            URL u = new URL(urlEncoder(url));
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            long fileSize = conn.getContentLength();//根据响应获取文件大小
            conn.disconnect();
            return fileSize;
        }

        /**
         * 生成下载信息
         *
         * @param fileSize 下载文件的大小
         * @return
         */
        public static List<BlockInfo> generate(long fileSize) {
            // Ceiling division into 10 MiB blocks, with the last block trimmed to the file end.
            // For example, 26214400 bytes gives 2 full blocks plus a remainder, so 3 blocks; block
            // 2 spans 20971520..26214399. A length of 0 or -1 gives an empty list.
            long blockSize = 1024 * 1024 * 10;//每一份下载10M
            long size = fileSize / blockSize;
            if (fileSize % blockSize > 0) {
                size += 1;
            }
            List<BlockInfo> list = new ArrayList<BlockInfo>();
            for (int i = 0; i < size; i++) {
                BlockInfo info = new BlockInfo();
                info.startPos = i * blockSize;
                info.endPos = i * blockSize + blockSize - 1;
                info.percent = 0;
                if(i == size - 1) info.endPos = fileSize - 1;
                list.add(info);
            }

            return list;
        }
    }
}
