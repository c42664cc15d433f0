// Stand-in for iFlytek MSC SpeechSynthesizer: no sound is made; startSpeaking reports begin,
// progress and completion to the listener on the main thread, and pause/resume/stop hold,
// continue or drop the pending completion.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechSynthesizer {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SynthesizerListener mListener;
    private Runnable mCompletion;
    private boolean mSpeaking;
    private boolean mPaused;

    public static SpeechSynthesizer createSynthesizer(Context context, Object initListener) {
        return new SpeechSynthesizer();
    }

    /**
     * Parameters such as voice and speed are ignored here.
     */
    public void setParameter(String key, String value) {
    }

    public void startSpeaking(final String text, final SynthesizerListener listener) {
        stopSpeaking();
        mListener = listener;
        mSpeaking = true;
        // onBufferProgress is never called here, unlike the SDK, which reports buffering as it
        // synthesizes audio.
        mCompletion = new Runnable() {
            @Override
            public void run() {
                mSpeaking = false;
                listener.onSpeakProgress(100, 0, text.length());
                listener.onCompleted(null);
            }
        };
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSpeakBegin();
                listener.onSpeakProgress(0, 0, 0);
            }
        });
        mHandler.post(mCompletion);
    }

    public void pauseSpeaking() {
        if (mSpeaking && !mPaused) {
            mPaused = true;
            mHandler.removeCallbacks(mCompletion);
            mListener.onSpeakPaused();
        }
    }

    public void resumeSpeaking() {
        if (mPaused) {
            mPaused = false;
            mListener.onSpeakResumed();
            mHandler.post(mCompletion);
        }
    }

    public void stopSpeaking() {
        mHandler.removeCallbacksAndMessages(null);
        mSpeaking = false;
        mPaused = false;
    }

    public void destroy() {
        stopSpeaking();
    }

    public boolean isSpeaking() {
        return mSpeaking;
    }
}
