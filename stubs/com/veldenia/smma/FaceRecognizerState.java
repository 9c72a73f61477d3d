package com.veldenia.smma;

import java.util.Arrays;

/**
 * Stand-in face state of the recognition engine. Liveness: -1 until two frames have been seen,
 * then 1 once a frame differed from the one before it, else 0 (a still picture).
 */
public class FaceRecognizerState {

    private final boolean useLiveness;
    private byte[] lastFrame;
    private int frames;
    private boolean changed;

    FaceRecognizerState(boolean useLiveness) {
        this.useLiveness = useLiveness;
    }

    synchronized void reset() {
        lastFrame = null;
        frames = 0;
        changed = false;
    }

    synchronized void frame(byte[] data) {
        if (lastFrame != null && !Arrays.equals(lastFrame, data)) {
            changed = true;
        }
        lastFrame = data.clone();
        frames++;
    }

    public boolean getUseLiveness() {
        return useLiveness;
    }

    public synchronized int getSessionLivenessResult() {
        return frames < 2 ? -1 : changed ? 1 : 0;
    }

    /** This engine sets no liveness challenges. */
    public boolean getUseLivenessChallenge() {
        return false;
    }

    public FaceLivenessChallengeState getFaceLivenessChallengeState() {
        return new FaceLivenessChallengeState();
    }
}
