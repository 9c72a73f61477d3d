package com.veldenia.smma;

/**
 * Stand-in authenticator of the recognition engine: it compares each sample it is fed with the
 * user's template. A mode is verified after three samples in a row match (for the face, with
 * liveness on, only once the frames have shown life). The auth mode decides which modes are
 * needed: 12289 face or voice, 12290 face and voice, 12291 face, 12292 voice.
 */
public class MultiAuthenticator extends MultiRecognizer {

    static final int MATCHES_NEEDED = 3;

    private final String userId;
    private final byte[] template;
    private final boolean needBoth;
    private int faceMatches;
    private int voiceMatches;
    private final AuthenticationResult result = new AuthenticationResult();

    public MultiAuthenticator(String userId, byte[] template, int authMode, boolean useLiveness) {
        super(authMode != 12292, authMode != 12291, useLiveness);
        this.userId = userId;
        this.template = template;
        this.needBoth = authMode == 12290;
    }

    @Override
    public void start() {
        super.start();
        faceMatches = 0;
        voiceMatches = 0;
        result.user = "";
    }

    @Override
    protected synchronized void accept(int mode, float[] features) {
        float[] reference = templateVector(template, mode);
        boolean match = reference != null && distance(features, reference) < MATCH_DISTANCE;
        if (mode == FACE) {
            faceMatches = match ? faceMatches + 1 : 0;
        } else {
            voiceMatches = match ? voiceMatches + 1 : 0;
        }
        boolean face = usesFace && faceMatches >= MATCHES_NEEDED
                && (!faceState.getUseLiveness() || faceState.getSessionLivenessResult() == 1);
        boolean voice = usesVoice && voiceMatches >= MATCHES_NEEDED;
        if (needBoth ? face && voice : face || voice) {
            result.user = userId;
        }
    }

    public AuthenticationResult getAuthenticationResult() {
        return result;
    }

    public static class AuthenticationResult {
        private volatile String user = "";

        /** The authenticated user, empty until a match. */
        public String getUser() {
            return user;
        }
    }
}
