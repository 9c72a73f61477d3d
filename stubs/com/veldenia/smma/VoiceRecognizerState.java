package com.veldenia.smma;

/**
 * Stand-in voice state of the recognition engine: it counts the ends of utterances (a quiet chunk
 * after a loud one) and is done after three of them.
 */
public class VoiceRecognizerState {

    static final int ENDPOINTS_NEEDED = 3;

    private long endpoints;
    private boolean speaking;

    synchronized void reset() {
        endpoints = 0;
        speaking = false;
    }

    synchronized void chunk(boolean loud) {
        if (speaking && !loud) {
            endpoints++;
        }
        speaking = loud;
    }

    public synchronized boolean isDone() {
        return endpoints >= ENDPOINTS_NEEDED;
    }

    public synchronized long getNumEndpoints() {
        return endpoints;
    }
}
