package com.valteza.comm.test.activity.i;

/**
 * 音频播放，通过 getSystemService("audioplay_service") 取得
 */
public interface AudioPlay {
    void play(String path, StopListener listener);

    /**
     * 停止播放 path，path 为 null 时停止当前播放
     */
    void stop(String path);

    /**
     * 时长（毫秒），失败时为 0
     */
    long getDuration(String path);

    interface StopListener {
        void stop();
    }
}
