/*
 * A session listener typed for enrollment, with an added hook that runs before the finished
 * template is written into the enrollment store.
 */
package com.veldenia.smma.session;

import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.param.EnrollParams;

public interface EnrollListener extends RecognizerSession.RecognitionSessionListener<MultiEnroller, EnrollParams> {
    /** Called just before the enrollment is stored. */
    void onSavingEnrollment(EnrollSession session);
}
