/*
 * Playback contract for speech engines: start speaking text, pause, resume, stop, and query
 * whether speech is active.
 */
package com.valteza.epub3reader.utils;

public interface SpeechInterface {

    void start(String speech);

    void pause();

    void resume();

    void stop();

    boolean isSpeaking();
}
