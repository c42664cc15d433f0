/*
 * Contract for voice recording: a capture is obtained for a save path, started, and then stopped
 * to get the file path or null.
 */
package com.valteza.comm.test.activity.i;

import java.io.IOException;

/**
 * 录音，通过 getSystemService("audiocapture_service") 取得
 */
public interface AudioCaptureManager {
    AudioCapture getAudioCapture(String savePath);

    interface AudioCapture {
        void start() throws IOException;

        /**
         * 结束录音，返回文件路径，失败时返回 null
         */
        String stop();
    }
}
