/*
 * Downloads one URL with a single HTTP GET and streams the body into the destination file, keeping
 * a volatile byte count that another thread may read. stop clears a flag that is checked before
 * each read; this ends the loop and makes download return false. Success needs a 200 response and
 * a byte count equal to the reported length, or to the bytes read when no length was sent.
 */
package com.valteza.comm.net.imp;

import com.valteza.comm.net.Downloader;
import com.valteza.comm.util.IO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * <code>SimpleDownloader</code>
 * 单线程下载，一次 GET 写入目标文件
 */
public class SimpleDownloader implements Downloader {

    private final String url;
    private final String destPath;
    /**
     * Stays -1 until a response arrives; getContentLength also gives -1 when the server sends no
     * length.
     */
    private volatile long fileSize = -1;
    /**
     * Count of bytes written to the file so far.
     */
    private volatile long percent = 0;
    private volatile boolean run = true;

    public SimpleDownloader(String url, String destPath) {
        this.url = url;
        this.destPath = destPath;
    }

    @Override
    public boolean download() {
        return download(null);
    }

    @Override
    public boolean download(StatePrinter printer) {
        HttpURLConnection conn = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // Any status other than 200 returns false before the destination file is created or
            // truncated.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            fileSize = conn.getContentLength();
            File file = new File(destPath);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            is = conn.getInputStream();
            // FileOutputStream truncates an existing file, so each call writes from the start.
            os = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            long lastPrint = 0;
            int len;
            while (run && (len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
                percent += len;
                long now = System.currentTimeMillis();
                // Progress is reported at most once every 200 ms, and only when the total length
                // is known.
                if (printer != null && fileSize > 0 && now - lastPrint >= 200) {
                    lastPrint = now;
                    printer.print(percent, fileSize);
                }
            }
            // Stopped part way: the partial file stays on disk and the result is false.
            if (!run) {
                return false;
            }
            // 长度未知时以实际读到的字节数为文件大小
            if (fileSize < 0) {
                fileSize = percent;
            }
            if (printer != null && fileSize > 0) {
                printer.print(percent, fileSize);
            }
            // Example: length 1000 and 1000 bytes read gives true; a connection that ends after
            // 800 bytes gives false.
            return percent == fileSize;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every return path, including the early false returns and IOException.
            IO.close(os);
            IO.close(is);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    public long getFileSize() {
        return fileSize;
    }

    @Override
    public long getPercent() {
        return percent;
    }

    @Override
    public void stop() {
        run = false;
    }
}
