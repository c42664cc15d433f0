/*
 * Parameter for a resumable file download, and the task that runs it. The task downloads into
 * destPath.temp with a MultiThreadDownloader and saves the downloader's block list as JSON in
 * destPath.config on each progress report, so a later run can resume. On success it replaces
 * destPath with the temp file and removes the config. stop halts the downloader. delete either
 * stops a running download and lets call remove the files afterwards, or removes them at once.
 */
package com.valteza.comm.sync.imp.synctask.paramBean;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.valteza.comm.net.Downloader;
import com.valteza.comm.net.imp.MultiThreadDownloader;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.imp.synctask.ParamBean;
import com.valteza.comm.sync.imp.synctask.SimpleSyncTask;
import com.valteza.comm.util.FileUtils;
import com.valteza.comm.util.IO;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

/**
 * 下载文件的参数：先下载到 destPath.temp，块信息存于 destPath.config 以便续传，完成后改名为 destPath
 */
public class DownloadParamBean extends ParamBean {
    private static final String URL = "url";
    private static final String DESTPATH = "destPath";

    /**
     * Used when a stored task is rebuilt through parse.
     */
    public DownloadParamBean() {
    }

    public DownloadParamBean(String url, String destPath) {
        param.put(URL, url);
        param.put(DESTPATH, destPath);
    }

    public String getURL() {
        return param.get(URL);
    }

    public String getDestPath() {
        return param.get(DESTPATH);
    }

    @Override
    public SyncTask<?> getSyncTask() {
        return new SimpleSyncTask<Boolean>(new MySimpleCallable());
    }

    class MySimpleCallable extends SimpleSyncTask.SimpleCallable<Boolean> {
        private final Gson gson = new Gson();
        private volatile MultiThreadDownloader downloader;
        private volatile boolean isStop = false;
        private volatile boolean isDelete = false;
        private volatile boolean run = false;

        @Override
        public Boolean call() throws Exception {
            run = true;
            // Already stopped, or url or path missing: returns false without touching files, and
            // run is cleared so delete removes files at once.
            if (isStop || getURL() == null || getDestPath() == null) {
                run = false;
                return false;
            }
            final String tempPath = getDestPath() + ".temp";
            final String configPath = getDestPath() + ".config";
            boolean isOk;
            // The final file exists and there is no temp file, so the download is treated as
            // already complete and no request is made.
            if (!new File(tempPath).isFile() && new File(getDestPath()).isFile()) {
                isOk = true;
            } else {
                // A temp file without its config, or a config without its temp file, cannot be
                // resumed, so both are removed and the download starts fresh.
                if (!new File(tempPath).isFile() || !new File(configPath).isFile()) {
                    FileUtils.deleteFile(tempPath);
                    FileUtils.deleteFile(configPath);
                }
                downloader = new MultiThreadDownloader(getURL(), tempPath, 1, read(configPath));
                isOk = downloader.download(new Downloader.StatePrinter() {
                    @Override
                    public void print(long percent, long fileSize) {
                        if (fileSize > 0) {
                            save(configPath);
                            // Scaled to 99 so that 100 is reported only after the rename; for
                            // example 500 of 1000 bytes gives 500*99/1000 = 49.
                            stateChange(SyncTask.State.START, (int) (percent * 99 / fileSize));
                        }
                    }
                });
                // Saved once more after the download returns, so a stopped download keeps its
                // final block state for resuming.
                if (downloader.getFileSize() > 0) {
                    save(configPath);
                }
                if (isOk) {
                    // renameTo can fail when the target exists on some platforms, so any old file
                    // is removed first.
                    FileUtils.deleteFile(getDestPath());
                    isOk = new File(tempPath).renameTo(new File(getDestPath()));
                    FileUtils.deleteFile(configPath);
                }
            }
            run = false;
            // delete was called while downloading; the files are removed now that the downloader
            // has returned.
            if (isDelete) {
                _delete();
            } else if (isOk) {
                stateChange(SyncTask.State.STOP, 100);
            }
            return isOk;
        }

        /**
         * Returns the saved blocks, or new blocks built from the size reported for the URL when
         * the config is missing, not valid JSON, or empty.
         */
        private List<MultiThreadDownloader.BlockInfo> read(String configPath) throws IOException {
            List<MultiThreadDownloader.BlockInfo> list = null;
            if (new File(configPath).isFile()) {
                Reader reader = new FileReader(configPath);
                try {
                    list = gson.fromJson(reader, new TypeToken<List<MultiThreadDownloader.BlockInfo>>() {
                    }.getType());
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } finally {
                    IO.close(reader);
                }
            }
            if (list == null || list.isEmpty()) {
                list = MultiThreadDownloader.BlockInfo.generate(MultiThreadDownloader.BlockInfo.getFileSize(getURL()));
            }
            return list;
        }

        /**
         * Write errors are printed and ignored, so the download continues without resume data.
         */
        private void save(String configPath) {
            Writer writer = null;
            try {
                writer = new FileWriter(configPath);
                gson.toJson(downloader.getBlockInfos(), writer);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IO.close(writer);
            }
        }

        @Override
        public void stop() {
            isStop = true;
            MultiThreadDownloader d = downloader;
            if (d != null) {
                d.stop();
            }
        }

        @Override
        public void delete() {
            // Set before run is checked, so call sees it if it finishes in between.
            isDelete = true;
            // While call is running the files are in use, so it is stopped and call removes them;
            // otherwise they are removed here.
            if (run) {
                stop();
            } else {
                _delete();
            }
        }

        private void _delete() {
            if (getDestPath() != null) {
                FileUtils.deleteFile(getDestPath() + ".temp");
                FileUtils.deleteFile(getDestPath() + ".config");
                FileUtils.deleteFile(getDestPath());
            }
            // Reported after the files are gone, with progress 0.
            stateChange(SyncTask.State.INVALID, 0);
        }
    }
}
