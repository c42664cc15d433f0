/*
 * Builds recorders that write microphone audio to a fixed path as AMR-NB in a 3GPP container. Each
 * capture holds at most one MediaRecorder between start and stop. stop releases it and deletes the
 * file if stopping failed.
 */
package com.valteza.comm.test.activity.imp;

import android.media.MediaRecorder;

import com.valteza.comm.test.activity.i.AudioCaptureManager;

import java.io.File;
import java.io.IOException;

/**
 * 用 MediaRecorder 录制 3gp（AMR-NB）音频
 */
public class AudioCaptureManagerImp implements AudioCaptureManager {

    @Override
    public AudioCapture getAudioCapture(final String savePath) {
        return new AudioCapture() {
            private MediaRecorder recorder;

            @Override
            public void start() throws IOException {
                File file = new File(savePath);
                if (file.getParentFile() != null) {
                    // Missing parent folders are created so the recorder can open the output path.
                    file.getParentFile().mkdirs();
                }
                recorder = new MediaRecorder();
                // MediaRecorder needs source, format, encoder and output set in this order before
                // prepare.
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setOutputFile(savePath);
                try {
                    recorder.prepare();
                    recorder.start();
                } catch (IOException | RuntimeException e) {
                    // Released and cleared before the exception is rethrown, so a failed start
                    // holds no recorder and a later stop returns null.
                    recorder.release();
                    recorder = null;
                    throw e;
                }
            }

            @Override
            public String stop() {
                // stop without a successful start returns null.
                if (recorder == null) {
                    return null;
                }
                boolean ok = true;
                try {
                    recorder.stop();
                } catch (RuntimeException e) {
                    // 录音过短时 stop() 会失败
                    ok = false;
                }
                // Released in both cases; a MediaRecorder cannot be reused after this.
                recorder.release();
                recorder = null;
                if (!ok) {
                    // The file from a failed stop cannot be used, so it is removed.
                    new File(savePath).delete();
                    return null;
                }
                return savePath;
            }
        };
    }
}
