/*
 * Wraps a cloud text-to-speech synthesizer behind SpeechInterface. Construction registers the app
 * with the speech service, creates the synthesizer and sets its voice, speed, volume and cloud
 * engine. Each playback call then forwards to the synthesizer, with the listener supplied at
 * construction. If creation returns null, every method does nothing and isSpeaking reports false.
 */
package com.valteza.epub3reader.utils;

import android.content.Context;

import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;

public class OnlineSpeech implements SpeechInterface {

    private SpeechSynthesizer mTts;

    private SynthesizerListener mSynthesizerListener;

    public OnlineSpeech(Context context, SynthesizerListener listener) {
        init(context, listener);
    }

    public void init(Context context, SynthesizerListener listener) {

        mSynthesizerListener = listener;
        //初始化合成对象
        SpeechUtility.createUtility(context, "appid=" + "YOUR_APP_ID");

        mTts = SpeechSynthesizer.createSynthesizer(context, null);
        // With no synthesizer, no parameters can be set; the null field is what the guards in the
        // playback methods check.
        if (mTts == null) return;
        mTts.setParameter("voice_name", "xiaoyan");
        mTts.setParameter("speed", "50");
        mTts.setParameter("volume", "80");
        mTts.setParameter("engine_type", "cloud");    //选择在线合成

    }

    @Override
    public void start(String speech) {
        if (mTts != null) { //开始在线合成播放
            mTts.startSpeaking(speech, mSynthesizerListener);       //开始播放
        }
    }

    @Override
    public void pause() {
        if (mTts != null) {   //暂停在线合成播放
            mTts.pauseSpeaking();
        }
    }

    @Override
    public void resume() {
        if (mTts != null) {   //继续在线合成播放
            mTts.resumeSpeaking();
        }
    }

    @Override
    public void stop() {
        if (mTts != null) {     //停止在线合成播放，并且注销在线合成对象
            mTts.stopSpeaking();
            // 退出时释放连接
            mTts.destroy();
        }
    }

    @Override
    public boolean isSpeaking() {
        return mTts != null ? mTts.isSpeaking() : false;
    }
}
