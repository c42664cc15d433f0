/*
 * Describes one resumable download whose settings (url, destination path, file size, progress)
 * live as strings in the inherited param map, so the task can be stored and rebuilt. getSyncTask
 * wraps a fresh MySimpleCallable. Its call drives a MultiThreadDownloader into a temporary file
 * and saves block progress as JSON beside it for resuming. It then optimizes the finished epub and
 * either encrypts it or renames it into the destination. Progress and state go out through
 * paramChange and stateChange, and delete and stop coordinate with a running call through shared
 * flags.
 */
package com.valteza.fzdianda.bean.paramBean;

import android.os.SystemClock;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.valteza.comm.net.DownloadManager;
import com.valteza.comm.net.Downloader;
import com.valteza.comm.net.imp.MultiThreadDownloader;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.imp.synctask.ParamBean;
import com.valteza.comm.sync.imp.synctask.SimpleSyncTask;
import com.valteza.comm.util.FileUtils;
import com.valteza.epub3reader.utils.HelperUtils;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 加密的epub的同步参数bean
 */
public class EncryptionDownloadParamBean extends ParamBean {
    /**
     * Keys into the param map; each getter and setter below reads or writes the string stored
     * under one of them.
     */
    private static String URL = "url";
    private static String DESTPATH = "destPath";
    private static String FILESIZE = "fileSize";
    private static String PERCENT = "percent";

    ClientApi service = ClientApiProvider.getInstance().getClientApi();

    public EncryptionDownloadParamBean() {
    }

    /**
     * Writes both required keys; call refuses to run unless URL and DESTPATH are present.
     */
    public EncryptionDownloadParamBean(String url, String destPath) {
        param.put(URL, url);
        param.put(DESTPATH, destPath);
    }

    public void setURL(String url) {
        param.put(URL, url);
    }

    public String getURL() {
        return param.get(URL);
    }

    public void setDestPath(String destPath) {
        param.put(DESTPATH, destPath);
    }

    public String getDestPath() {
        return param.get(DESTPATH);
    }

    /**
     * Numbers are stored as decimal strings, so getFileSize and getPercent return strings, or null
     * before the first progress report.
     */
    public void setFileSize(long fileSize) {
        param.put(FILESIZE, String.valueOf(fileSize));
    }

    public String getFileSize() {
        return param.get(FILESIZE);
    }

    public void setPercent(long percent) {
        param.put(PERCENT, String.valueOf(percent));
    }

    public String getPercent() {
        return param.get(PERCENT);
    }

    @Override
    public SyncTask<?> getSyncTask() {
        return new SimpleSyncTask<>(new MySimpleCallable());
    }

    /**
     * Per-task worker holding run state in its fields, so each getSyncTask call starts with
     * cleared flags and no downloader.
     */
    class MySimpleCallable extends SimpleSyncTask.SimpleCallable<Boolean> {
        /**
         * Companion files are named from the destination: for /d/book.epub the block record is
         * /d/book.epub.config and the partial data /d/book.epub.temp.
         */
        private String configSuffix = ".config";
        private String suffix = ".temp";
        /**
         * Byte threshold for isSend: 200 * 1024 = 204800 bytes of progress between sends.
         */
        private int interval = 200 * 1024;

        /**
         * lastSend is kept per url:destPath pair, while lastSendTime is one timestamp that isPrint
         * shares across all calls on this worker.
         */
        private Map<String, Long> lastSend = new HashMap<>();
        long lastSendTime = 0;
        long time = 0;


        /**
         * 是否要发送，该发送会有延时机制
         */
        private boolean isSend(DownloadManager.DownloadState state, long percent, long fileSize, String url, String destPath) {
            // The first call for a key records 0 and returns true. Later calls return true and
            // record percent only at completion, on STOP or PAUSE, or when progress grew past
            // interval, e.g. last 0 and percent 300000 gives 300000 > 204800.
            String key = url + ":" + destPath;
            if (!lastSend.containsKey(key)) {
                lastSend.put(key, 0L);
                return true;
            }
            // 已经发送后时长超过容忍范围或下载结束或进入暂停死停止
            if (percent - lastSend.get(url + ":" + destPath) > interval ||
                    percent == fileSize ||
                    state == DownloadManager.DownloadState.STOP ||
                    state == DownloadManager.DownloadState.PAUSE) {
                lastSend.put(key, percent);
                return true;
            }
            return false;
        }


        /**
         * 是否要打印,该打印会有延时机制
         */
        private boolean isPrint(DownloadManager.DownloadState state, long percent, long fileSize, String url, String destPath) {
            boolean isPrint = false;
            // STOP, PAUSE or the very first call (lastSendTime still 0) always print; otherwise a
            // call prints only when more than 1000 ms of monotonic elapsedRealtime passed, e.g.
            // calls at 5000 and 5600 ms print only the first.
            time = SystemClock.elapsedRealtime();

            // 已经发送后时长超过容忍范围或下载结束或进入暂停死停止
            if (state == DownloadManager.DownloadState.STOP ||
                    state == DownloadManager.DownloadState.PAUSE ||
                    lastSendTime == 0) {
                isPrint = true;
                lastSendTime = time;
            } else if (time - lastSendTime > 1000) {
                isPrint = true;
                lastSendTime = time;
            }

            return isPrint;
        }

        /**
         * 存储下载信息到配置信息
         *
         * @param list     块信息的集合
         * @param filePath 下载路径
         */
        public void save(List<MultiThreadDownloader.BlockInfo> list, String filePath) {
            try {
                File file = new File(filePath);
                // The old record is deleted and recreated so the JSON fully replaces it; an
                // IOException is only logged, not rethrown.
                FileUtils.deleteFile(file.getPath());

                FileUtils.createFile(file.getPath(), true);
                FileWriter fw = new FileWriter(file);
                try {
                    gson.toJson(list, fw);
                    fw.flush();
                } finally {
                    fw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * 读取下载记录
         *
         * @return list 块信息的集合
         * @throws IOException
         */
        public List<MultiThreadDownloader.BlockInfo> read(String filePath) throws IOException {
            // A missing file, I/O errors and malformed JSON all leave result null, which falls
            // through to fresh block info built from the remote file size, so the download
            // restarts instead of failing.
            List<MultiThreadDownloader.BlockInfo> result = null;
            try {
                if (new File(filePath).isFile()) {
                    InputStreamReader isr = new InputStreamReader(new FileInputStream(filePath));
                    try {
                        result = gson.fromJson(isr, new TypeToken<List<MultiThreadDownloader.BlockInfo>>() {
                        }.getType());
                    } finally {
                        isr.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JsonIOException e) {
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }

            // 如果下载配置信息不存在则重新生成块信息
            if (result == null) {
                result = MultiThreadDownloader.BlockInfo.generate(MultiThreadDownloader.BlockInfo.getFileSize(EncryptionDownloadParamBean.this.getURL()));
            }

            return result;
        }

        /**
         * simpleDownloader is set in call and used by stop, so a stop before call has no
         * downloader to halt.
         */
        Gson gson = new Gson();
        MultiThreadDownloader simpleDownloader;


        /**
         * run marks an active call and isDelete defers cleanup to its end; isStop is never cleared
         * on this worker, so once stopped every later call returns false at once.
         */
        boolean run = false;
        boolean isDelete = false;
        boolean isStop = false;

        @Override
        public Boolean call() throws Exception {
            if (isStop) return false;
            run = true;
            boolean isOk = false;

            // Without both keys no paths can be derived, so the task fails immediately and clears
            // run.
            if (!param.containsKey(URL) || !param.containsKey(DESTPATH)) {// 参数不对
                run = false;
                return false;
            }

            String configPath = getDestPath() + configSuffix;
            String tempPath = getDestPath() + suffix;

            File destFile = new File(configPath);

            File destFile1 = new File(tempPath);

            // A record without its data file, or data without its record, cannot be resumed, so
            // both are removed and the download starts over.
            if (!destFile.isFile() || !destFile1.isFile()) {
                FileUtils.deleteFile(configPath);
                FileUtils.deleteFile(tempPath);
            }


            // Downloads when partial data exists or the destination is absent; a finished
            // destination with no partial file is reported complete without any download.
            if (FileUtils.checkFileExists(tempPath) || !FileUtils.checkFileExists(getDestPath())) {
                try {
                    // The block list from read lets the downloader continue from the last saved
                    // record.
                    simpleDownloader = new MultiThreadDownloader(getURL(), tempPath, 4, read(configPath));  // 自定义下载器
                    isOk = simpleDownloader.download(new Downloader.StatePrinter() {
                        @Override
                        public void print(long percent, long fileSize) {
                            // isPrint throttles reports to about once per second before the stored
                            // size and progress are updated and listeners notified.
                            if (isPrint(DownloadManager.DownloadState.DOWNLOAD, percent, fileSize, getURL(), getDestPath())) {
                                setFileSize(fileSize);
                                setPercent(percent);
                                paramChange(EncryptionDownloadParamBean.this);

                                if (fileSize != 0) {
                                    // The fileSize guard avoids division by zero; progress is
                                    // scaled to 0-99 so 100 comes only after optimization, e.g.
                                    // 500 of 1000 bytes gives 500 * 99 / 1000 = 49. The record is
                                    // re-saved when p is a multiple of 10.
                                    int p = (int) (percent * 99 / fileSize);
                                    stateChange(SyncTask.State.START, p);

                                    if (p % 10 == 0) {
                                        save(simpleDownloader.getBlockInfos(), configPath);
                                    }
                                }
                            }
                        }
                    });
                    // Saved again after download returns, including after a stop, so the record
                    // matches the final block state.
                    save(simpleDownloader.getBlockInfos(), configPath);

                    // Finalizes only a successful, unstopped download whose received count reached
                    // a positive file size.
                    if (isOk &&
                            !isStop
                            && simpleDownloader != null
                            && simpleDownloader.getPercent() >= simpleDownloader.getFileSize()
                            && simpleDownloader.getFileSize() > 0) {
                        Log.d("EncryptionDownloadParamBean", "开始优化压缩包");
                        stateChange(SyncTask.State.START, 99);
                        // Old outputs are removed first; the optimized copy is written to tempPath
                        // plus the suffix again, i.e. destPath.temp.temp.
                        HelperUtils.deleteOptimizedEpub(getDestPath());// 先删除
                        FileUtils.deleteFile(getDestPath());// 先删除目标文件

                        boolean optimizeOK = HelperUtils.optimizeEpub(tempPath, tempPath + suffix);// 将数据生成优化压缩包
                        if (optimizeOK) {
                            // Destinations ending in .valteza2 get an encrypted copy of the
                            // optimized file, which is then deleted; others get it renamed into
                            // place. The raw download is deleted only after optimization
                            // succeeded.
                            if (EncryptionDownloadParamBean.this.getDestPath().endsWith(".valteza2")) {
                                com.valteza.epub3reader.Setting.getInstance().getClient().encrypt(tempPath + suffix, EncryptionDownloadParamBean.this.getDestPath());
                                FileUtils.deleteFile(tempPath + suffix);
                            } else {
                                new File(tempPath + suffix).renameTo(new File(EncryptionDownloadParamBean.this.getDestPath()));
                            }
                            FileUtils.deleteFile(tempPath);

                        }

                        // A failed optimization reports ERROR at 99 and leaves the raw temp file
                        // in place.
                        if (optimizeOK) {
                            stateChange(SyncTask.State.STOP, 100);
                        } else {
                            stateChange(SyncTask.State.ERROR, 99);
                        }
                    }

                } catch (IOException e) {
                    // An IOException from read or the downloader is only logged, leaving isOk
                    // false.
                    e.printStackTrace();
                }

                if (!isOk && !isStop) {

                }
            } else {
                stateChange(SyncTask.State.STOP, 100);
                isOk = true;
            }


            // A delete requested while running is carried out here, after the download has
            // returned.
            run = false;
            if (isDelete) _delete();
            return isOk;
        }

        /**
         * While running, stop first and let call perform the cleanup through isDelete; otherwise
         * delete at once.
         */
        @Override
        public void delete() {
            isDelete = true;
            if (run) {
                stop();
            } else {
                _delete();
            }
        }

        /**
         * Removes the record, partial data, optimized copy and destination, then reports INVALID
         * even when keys were missing and nothing was deleted.
         */
        private void _delete() {
            if (!param.containsKey(URL) || !param.containsKey(DESTPATH)) {// 参数不对
            } else {
                FileUtils.deleteFile(getDestPath() + configSuffix);
                FileUtils.deleteFile(getDestPath() + suffix);
                HelperUtils.deleteOptimizedEpub(getDestPath());// 删除优化压缩包
                FileUtils.deleteFile(getDestPath());// 删除目标文件
            }
            stateChange(SyncTask.State.INVALID, 0);
        }

        /**
         * Sets isStop so a pending call returns false and a running one skips finalization, and
         * halts the downloader if one exists.
         */
        @Override
        public void stop() {
            isStop = true;
            if (simpleDownloader != null)
                simpleDownloader.stop();
        }
    }
}
