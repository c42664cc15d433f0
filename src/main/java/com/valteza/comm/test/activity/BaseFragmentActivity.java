/*
 * Activity base class that answers four extra names in getSystemService. It returns the shared
 * sync task helper, or audio, recording and camera objects created once per activity on first
 * request. Camera results go through onActivityResult before the default handling, and any
 * playback is stopped when the activity is destroyed.
 */
package com.valteza.comm.test.activity;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.valteza.comm.test.activity.i.AudioPlay;
import com.valteza.comm.test.activity.imp.AudioCaptureManagerImp;
import com.valteza.comm.test.activity.imp.AudioPlayImp;
import com.valteza.comm.test.activity.imp.CameraImp;
import com.valteza.comm.test.activity.imp.SyncTaskHelperImp;

/**
 * 基础 Activity，通过 getSystemService 提供同步任务、音频播放、录音和拍照服务
 */
public class BaseFragmentActivity extends FragmentActivity {
    public static final String SYNCTASK_SERVICE = "synctask_service";
    public static final String AUDIOPLAY_SERVICE = "audioplay_service";
    public static final String AUDIOCAPTURE_SERVICE = "audiocapture_service";
    public static final String CAMERA_SERVICE = "camera_service";

    private AudioPlay audioPlay;
    private AudioCaptureManagerImp audioCaptureManager;
    private CameraImp camera;

    @Override
    public Object getSystemService(String name) {
        if (SYNCTASK_SERVICE.equals(name)) {
            // Not cached here; each request goes to getInstance.
            return SyncTaskHelperImp.getInstance(this);
        } else if (AUDIOPLAY_SERVICE.equals(name)) {
            if (audioPlay == null) {
                audioPlay = new AudioPlayImp();
            }
            return audioPlay;
        } else if (AUDIOCAPTURE_SERVICE.equals(name)) {
            if (audioCaptureManager == null) {
                audioCaptureManager = new AudioCaptureManagerImp();
            }
            return audioCaptureManager;
        } else if (CAMERA_SERVICE.equals(name)) {
            if (camera == null) {
                // CameraImp is built with this activity, so each activity gets its own on first
                // request.
                camera = new CameraImp(this);
            }
            return camera;
        }
        // Any other name falls through to the standard system services.
        return super.getSystemService(name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result goes to the default handling when no camera was ever requested or the camera
        // did not consume it.
        if (camera == null || !camera.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (audioPlay != null) {
            // A null path stops whatever is playing.
            audioPlay.stop(null);
        }
        super.onDestroy();
    }
}
