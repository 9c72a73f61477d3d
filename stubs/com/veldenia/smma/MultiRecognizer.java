package com.veldenia.smma;

import java.nio.ByteBuffer;

/**
 * Stand-in for the face and voice recognition engine: not the vendor's engine, a plain one of
 * this project. Each camera frame (mode 2) or stretch of 16-bit audio (mode 1) becomes a
 * 16-bin histogram of its values; a template holds the mean histogram of each mode, and a sample
 * matches when its L1 distance to the template is small.
 */
public abstract class MultiRecognizer {

    public static final int VOICE = 1;
    public static final int FACE = 2;
    /** Version of the template format; canLoad compares stored templates with it. */
    public static final int MODEL_VERSION = 2;

    static final int BINS = 16;
    static final float MATCH_DISTANCE = 0.25f;

    protected final boolean usesFace;
    protected final boolean usesVoice;
    protected final FaceRecognizerState faceState;
    protected final VoiceRecognizerState voiceState = new VoiceRecognizerState();

    protected MultiRecognizer(boolean usesFace, boolean usesVoice, boolean useLiveness) {
        this.usesFace = usesFace;
        this.usesVoice = usesVoice;
        this.faceState = new FaceRecognizerState(useLiveness);
    }

    public boolean usesMode(int mode) {
        return mode == FACE ? usesFace : mode == VOICE && usesVoice;
    }

    /** Begins a new recognition session. */
    public void start() {
        faceState.reset();
        voiceState.reset();
    }

    public void processData(int mode, long timeMillis, byte[] data) {
        if (!usesMode(mode) || data == null || data.length == 0) {
            return;
        }
        float[] features = mode == FACE ? faceFeatures(data) : voiceFeatures(data);
        if (mode == FACE) {
            faceState.frame(data);
        } else {
            voiceState.chunk(features[0] < 0.5f);
        }
        accept(mode, features);
    }

    protected abstract void accept(int mode, float[] features);

    public FaceRecognizerState getFaceRecognizerState() {
        return faceState;
    }

    public VoiceRecognizerState getVoiceRecognizerState() {
        return voiceState;
    }

    /** 0: the template loads as it is, 1: it needs regenerating, 2: it does not fit this engine. */
    public int canLoad(int modelVersion, byte[] template) {
        if (template == null || template.length == 0 || modelVersion != MODEL_VERSION) {
            return 2;
        }
        return template[0] == MODEL_VERSION ? 0 : template[0] < MODEL_VERSION ? 1 : 2;
    }

    /** Histogram of the luma bytes of a frame. */
    static float[] faceFeatures(byte[] frame) {
        float[] histogram = new float[BINS];
        for (byte b : frame) {
            histogram[(b & 0xff) * BINS / 256]++;
        }
        return normalize(histogram);
    }

    /** Histogram of the loudness of 16-bit little-endian samples; bin 0 is near silence. */
    static float[] voiceFeatures(byte[] pcm) {
        float[] histogram = new float[BINS];
        ByteBuffer samples = ByteBuffer.wrap(pcm).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        while (samples.remaining() >= 2) {
            int level = Math.abs((int) samples.getShort());
            histogram[Math.min(BINS - 1, level * BINS / 32768)]++;
        }
        return normalize(histogram);
    }

    private static float[] normalize(float[] histogram) {
        float total = 0;
        for (float v : histogram) {
            total += v;
        }
        for (int i = 0; i < histogram.length && total > 0; i++) {
            histogram[i] /= total;
        }
        return histogram;
    }

    static float distance(float[] a, float[] b) {
        float d = 0;
        for (int i = 0; i < a.length; i++) {
            d += Math.abs(a[i] - b[i]);
        }
        return d;
    }

    /** A template: the version byte, then for each mode its number and its 16 floats. */
    static byte[] encodeTemplate(float[] face, float[] voice) {
        ByteBuffer out = ByteBuffer.allocate(1 + 2 * (1 + 4 * BINS));
        out.put((byte) MODEL_VERSION);
        for (int mode : new int[]{FACE, VOICE}) {
            float[] vector = mode == FACE ? face : voice;
            out.put((byte) (vector == null ? 0 : mode));
            for (int i = 0; i < BINS; i++) {
                out.putFloat(vector == null ? 0 : vector[i]);
            }
        }
        return out.array();
    }

    /** The mode's vector of a template, or null when the template has none. */
    static float[] templateVector(byte[] template, int mode) {
        ByteBuffer in = ByteBuffer.wrap(template, 1, template.length - 1);
        while (in.remaining() >= 1 + 4 * BINS) {
            int stored = in.get();
            float[] vector = new float[BINS];
            for (int i = 0; i < BINS; i++) {
                vector[i] = in.getFloat();
            }
            if (stored == mode) {
                return vector;
            }
        }
        return null;
    }
}
