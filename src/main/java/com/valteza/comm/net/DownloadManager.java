/*
 * Declares only the states a download can be in.
 */
package com.valteza.comm.net;

/**
 * 下载管理
 */
public class DownloadManager {

    public enum DownloadState {
        DOWNLOAD, STOP, PAUSE
    }
}
