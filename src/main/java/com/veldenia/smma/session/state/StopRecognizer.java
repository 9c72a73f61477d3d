/*
 * Does no work of its own and exits with the reason it received, so that reason reaches the states
 * after it unchanged.
 */
package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;

/** Passes the reason the session stopped with on to the last states. */
public class StopRecognizer<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>> extends RecognizerSessionState<T, P, C> {

    public StopRecognizer(C recognitionSession) {
        super(recognitionSession);
    }

    @Override
    protected void entered() {
        exit(_lastExitReason);
    }
}
