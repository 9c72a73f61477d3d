/*
 * The start state runs the recognizer only when earlier states exited with None. Any other reason
 * passes through untouched, and None without a recognizer becomes Error.
 */
package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;

/** Starts the loaded recognizer on a new session; without one the session ends in error. */
public class StartRecognizer<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>> extends RecognizerSessionState<T, P, C> {

    public StartRecognizer(C recognitionSession) {
        super(recognitionSession);
    }

    @Override
    protected void entered() {
        // A missing recognizer with no earlier failure is turned into Error here, instead of
        // failing on the start call below.
        if (_lastExitReason == ExitReason.None && _recognitionSession.getRecognizer() == null) {
            exit(ExitReason.Error);
            return;
        }
        if (_lastExitReason == ExitReason.None) {
            // A session that was already aborted or failed never starts its recognizer.
            _recognitionSession.getRecognizer().start();
        }
        exit(_lastExitReason);
    }
}
