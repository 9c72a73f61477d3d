package com.veldenia.smma;

/**
 * Stand-in for the engine's liveness challenge state. The stand-in engine sets no challenges,
 * so it always reads as none.
 */
public class FaceLivenessChallengeState {

    /** 0 none, 1 running, 2 failed. */
    public int getChallengeStatus() {
        return 0;
    }

    public String getChallengeStatusString() {
        return "none";
    }

    public String getChallengeTargetString() {
        return "none";
    }

    public String getChallengeFeedbackString() {
        return "none";
    }

    public String getChallengeFailureStatusString() {
        return "none";
    }
}
