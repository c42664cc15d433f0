/*
 * Plays one audio file at a time. play() stops the current playback, prepares the new file
 * synchronously, and keeps the player, path and listener until stop() or completion releases them
 * and calls that listener.
 */
package com.valteza.comm.test.activity.imp;

import android.media.MediaPlayer;

import com.valteza.comm.test.activity.i.AudioPlay;

import java.io.IOException;

/**
 * 用 MediaPlayer 播放音频，同一时间只播放一个
 */
public class AudioPlayImp implements AudioPlay {
    private MediaPlayer mediaPlayer;
    private String playingPath;
    private StopListener stopListener;

    @Override
    public void play(String path, StopListener listener) {
        // A null path stops any playback and fires its listener before the new file is prepared.
        stop(null);
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            player.release();
            if (listener != null) {
                listener.stop();
            }
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop(null);
            }
        });
        mediaPlayer = player;
        playingPath = path;
        stopListener = listener;
        player.start();
    }

    @Override
    public void stop(String path) {
        // A non-null path must match the playing one, so a stale request cannot stop newer
        // playback.
        if (mediaPlayer == null || (path != null && !path.equals(playingPath))) {
            return;
        }
        mediaPlayer.release();
        mediaPlayer = null;
        playingPath = null;
        // Clearing the field first lets the listener call play() without its new listener being
        // overwritten here.
        StopListener listener = stopListener;
        stopListener = null;
        if (listener != null) {
            listener.stop();
        }
    }

    @Override
    public long getDuration(String path) {
        if (path == null) {
            return 0;
        }
        // Returns milliseconds, or 0 on a null path or failure; the temporary player is released
        // either way and the playing one is never touched.
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            return player.getDuration();
        } catch (IOException | RuntimeException e) {
            return 0;
        } finally {
            player.release();
        }
    }
}
