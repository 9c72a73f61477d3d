/*
 * The entry state of the session chain. It calls the session's onInit, then exits with the reason
 * it received, unchanged, so the later states decide what follows.
 */
package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;

/** First state: tells the listeners the session is set up and passes the reason on. */
public class Inited<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>> extends RecognizerSessionState<T, P, C> {

    public Inited(C recognitionSession) {
        super(recognitionSession);
    }

    @Override
    protected void entered() {
        // onInit runs before exit, so listeners hear of the setup before the next state begins.
        _recognitionSession.onInit();
        exit(_lastExitReason);
    }
}
