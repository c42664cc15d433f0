/*
 * Downloads a font to a destination path for the sync framework, keeping the URL and destination
 * in the inherited string map under the keys below. getSyncTask wraps a fresh MySimpleCallable.
 * Its call() skips the download when the destination exists with no partial file; otherwise it
 * downloads into destPath plus ".temp", throttles progress reports through isSend, and on
 * completion copies the temp file to a ".ttf" destination. delete() and stop() may arrive while
 * call() runs: they set flags and stop the downloader, and call() reads those flags after download
 * returns to choose between deleting files, ERROR and STOP.
 */
package com.valteza.epub3reader.ParamBean;

import com.valteza.comm.net.DownloadManager;
import com.valteza.comm.net.Downloader;
import com.valteza.comm.net.imp.SimpleDownloader;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.imp.synctask.ParamBean;
import com.valteza.comm.sync.imp.synctask.SimpleSyncTask;
import com.valteza.comm.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 类说明 下载字体的组参类
 * 
 */
public class FontDownloadParamBean extends ParamBean {
	private static String URL = "url";
	private static String DESTPATH = "destPath";

	public FontDownloadParamBean() {
		super();
	}

	public FontDownloadParamBean(String url, String destPath) {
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

	@Override
	public SyncTask<?> getSyncTask() {
		return new SimpleSyncTask<Boolean>(new MySimpleCallable());
	}

	class MySimpleCallable extends SimpleSyncTask.SimpleCallable<Boolean> {
		SimpleDownloader simpleDownloader;
		private String suffix = ".temp";
		/**
		 * Progress step in bytes: 200 * 1024 = 204800.
		 */
		private int interval = 200 * 1024;

		/**
		 * Last reported byte count for each URL and destination pair, so each pair is throttled on
		 * its own.
		 */
		private Map<String, Long> lastSendTime = new HashMap<String, Long>();

		boolean isDelete = false;
		boolean isStop = false;

		/**
		 * 计算每个下载项的进度更新时机，每超过200k则发送更新，或者第一次发送，或者最后发送。
		 * 
		 * @param percent
		 * @param fileSize
		 * @return
		 */
		private boolean isSend(DownloadManager.DownloadState downloadState, long percent,
				long fileSize, String url, String destPath) {
			// The first call for a key stores 0 and reports. After that, with 0 stored, a call at
			// 300000 bytes reports (300000 - 0 > 204800) and stores 300000, while a later one at
			// 400000 does not (100000 is not over the step) unless it equals fileSize or the state
			// is STOP or PAUSE.
			String key = url + ":" + destPath;
			if (lastSendTime.containsKey(key) == false) {
				lastSendTime.put(key, 0l);
				return true;
			}

			if ((percent - lastSendTime.get(url + ":" + destPath)) > interval
					|| percent == fileSize
					|| downloadState == DownloadManager.DownloadState.STOP
					|| downloadState == DownloadManager.DownloadState.PAUSE) {
				lastSendTime.put(key, percent);
				return true;
			}
			return false;
		}

		@Override
		public Boolean call() throws Exception {
			boolean isOk = false;

			// Without both parameters nothing is downloaded, and false is returned with no state
			// change.
			if (!param.containsKey(URL) || !param.containsKey(DESTPATH))
				return isOk;

			String tempFilePath = getDestPath() + suffix;

			// A finished destination with no leftover temp file counts as already downloaded, so
			// it reports STOP at 100 and returns true.
			if (!FileUtils.checkFileExists(tempFilePath)
					&& FileUtils.checkFileExists(getDestPath())) {
				isOk = true;
				stateChange(SyncTask.State.STOP, 100); // 有目标文件访问直接报告成功
			} else {
				simpleDownloader = new SimpleDownloader(getURL(), tempFilePath);
				isOk = simpleDownloader.download(new Downloader.StatePrinter() {

					@Override
					public void print(long percent, long fileSize) {
						if (isSend(DownloadManager.DownloadState.DOWNLOAD, percent, fileSize,
								getURL(), getDestPath()))
							stateChange(SyncTask.State.START,
									(int) ((percent * 100) / fileSize)); // 进度发送
																			// ，发布成功失败统一用stop
					}
				});

				boolean error =false;
				// A failed download counts as an error only if stop() did not cause it; a stopped
				// download reports STOP instead.
				if(!isOk&&!isStop){
					error=true;
				}

				if (isDelete) {
					_delete();
				} else {
					// The download is complete only when the byte count reached a positive file
					// size. The old destination is removed first, the temp file is copied only for
					// a ".ttf" destination, and it is deleted only after that copy succeeds.
					if ((simpleDownloader.getPercent() >= simpleDownloader
							.getFileSize()) && simpleDownloader.getFileSize()>0) {//已经下载成功
						FileUtils.deleteFile(getDestPath());
						boolean isCreate = false;
						if (getDestPath().endsWith(".ttf")) {	// 修改字体，外文件修改为ttf
							if(new File(tempFilePath).isFile()) {
								isCreate = createFile(new File(tempFilePath), new File(getDestPath()));
							}
						}
						if (isCreate) {
							FileUtils.deleteFile(tempFilePath);
						}
					}
					// The positive-size check keeps the percentage from dividing by zero.
					if(  simpleDownloader.getFileSize()>0)
						stateChange(error?  SyncTask.State.ERROR: SyncTask.State.STOP,(int) ((simpleDownloader.getPercent() * 100) / simpleDownloader.getFileSize())); // 下载完之后反馈成功
						
					else {
						stateChange(error?  SyncTask.State.ERROR: SyncTask.State.STOP, 0); // 下载完之后反馈成功
					}
			      }
			}

			return isOk;
		}

		/**
		 * Returns false when the source is missing or not a file, or the target is an existing
		 * directory; otherwise returns the copy's own result.
		 */
		private boolean createFile(File in, File out) {
			if (!in.exists() || !in.isFile()) {
				return false;
			}
			if (out.exists() && out.isDirectory()) {
				return false;
			}
			return FileUtils.copyFile(in.getAbsolutePath(),
					out.getAbsolutePath());
		}

		@Override
		public void delete() {
			// While a download is running, the files are removed by call() after the downloader
			// stops, rather than underneath it.
			if (simpleDownloader != null) {
				isDelete = true;
				simpleDownloader.stop(); // 停下来后删除，有简单防bug机制
			} else {
				_delete();
			}
		}

		private void _delete() {
			if (param.containsKey(URL) && param.containsKey(DESTPATH)) {
				FileUtils.deleteFile(getDestPath());
				FileUtils.deleteFile(getDestPath() + suffix);
			}
			stateChange(SyncTask.State.INVALID, 0);
		}

		@Override
		public void stop() {
			if (simpleDownloader != null){
				isStop = true;
				simpleDownloader.stop();
			}
		}
	}

}
