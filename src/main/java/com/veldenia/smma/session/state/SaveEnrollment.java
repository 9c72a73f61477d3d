/*
 * The final enrollment step. The reserve file is deleted whatever the exit reason was. The
 * template is copied from the enroller only when the session completed, and only after listeners
 * are told through savingEnrollment.
 */
package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.session.EnrollSession;
import com.veldenia.smma.session.ExitReason;

/**
 * After a completed enrollment: releases the reserved space and stores the enroller's template
 * in the params' enrollment store.
 */
public class SaveEnrollment extends RecognizerSessionState<MultiEnroller, EnrollParams, EnrollSession> {

    public SaveEnrollment(EnrollSession recognitionSession) {
        super(recognitionSession);
    }

    @Override
    protected void entered() {
        // Deleting first frees the reserved disk space whether the enrollment completed, failed or
        // was aborted.
        ReserveEnrollmentSpace.getEnrollmentReserveFile(_recognitionSession.getContext()).delete();
        if (_lastExitReason == ExitReason.Completed) {
            // Listeners hear of the save before the store is overwritten.
            _recognitionSession.savingEnrollment();
            _recognitionSession.getParams().getEnrollmentStore().setBytes(_recognitionSession.getRecognizer().getEnrollment());
        }
        exit(_lastExitReason);
    }
}
