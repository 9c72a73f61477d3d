/*
 * The terminal state: it hands the reason it received to the session's recognitionFinished, then
 * exits with the same reason.
 */
package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;

/** Last state: reports the session's end to its listeners. */
public class Stopped<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>> extends RecognizerSessionState<T, P, C> {

    public Stopped(C recognitionSession) {
        super(recognitionSession);
    }

    @Override
    protected void entered() {
        // Called for every reason, including Completed and None, so the end is reported however
        // the chain went.
        _recognitionSession.recognitionFinished(_lastExitReason);
        exit(_lastExitReason);
    }
}
