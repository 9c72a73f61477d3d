package com.veldenia.smma;

/**
 * Stand-in enroller of the recognition engine: it averages the features of the samples it is fed
 * into a template. Enrollment is done once every mode it uses has had enough samples.
 */
public class MultiEnroller extends MultiRecognizer {

    static final int SAMPLES_NEEDED = 10;

    private final float[] faceSum = new float[BINS];
    private final float[] voiceSum = new float[BINS];
    private int faceSamples;
    private int voiceSamples;

    public MultiEnroller(boolean usesFace, boolean usesVoice) {
        super(usesFace, usesVoice, false);
    }

    @Override
    protected synchronized void accept(int mode, float[] features) {
        float[] sum = mode == FACE ? faceSum : voiceSum;
        for (int i = 0; i < BINS; i++) {
            sum[i] += features[i];
        }
        if (mode == FACE) {
            faceSamples++;
        } else {
            voiceSamples++;
        }
    }

    public synchronized boolean isEnrollmentDone() {
        return (!usesFace || faceSamples >= SAMPLES_NEEDED) && (!usesVoice || voiceSamples >= SAMPLES_NEEDED);
    }

    /** The template built from the samples so far. */
    public synchronized byte[] getEnrollment() {
        return encodeTemplate(usesFace ? mean(faceSum, faceSamples) : null, usesVoice ? mean(voiceSum, voiceSamples) : null);
    }

    /** Rewrites a template of an older version in the current format. */
    public static byte[] regenerate(byte[] template) {
        return encodeTemplate(templateVector(template, FACE), templateVector(template, VOICE));
    }

    private static float[] mean(float[] sum, int count) {
        float[] mean = new float[BINS];
        for (int i = 0; i < BINS && count > 0; i++) {
            mean[i] = sum[i] / count;
        }
        return mean;
    }
}
