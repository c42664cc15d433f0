/*
 * Contract for a blocking download that exposes the bytes received and the total size so far, and
 * can be stopped from another thread.
 */
package com.valteza.comm.net;

/**
 * 下载器
 */
public interface Downloader {

    /**
     * 阻塞下载，文件完整时返回 true
     */
    boolean download();

    boolean download(StatePrinter printer);

    /**
     * 文件大小，未知时为 -1
     */
    long getFileSize();

    /**
     * 已下载的字节数
     */
    long getPercent();

    /**
     * 停止下载，可在其他线程调用
     */
    void stop();

    /**
     * 下载进度回调
     */
    interface StatePrinter {
        void print(long percent, long fileSize);
    }
}
