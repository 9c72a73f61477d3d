/*
 * Supplies the enroller for an enrollment session and can rewrite a stored template. The user id
 * and enrollment type are kept for the session, and the template lives in the inherited store.
 */
package com.veldenia.smma.param;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.veldenia.smma.MultiEnroller;

/** Enrollment of a user; enrollment type 8961 enrolls face and voice. */
public class EnrollParams extends SmmaParams<MultiEnroller> {

    /**
     * Leaves user id and type at their defaults (null and 0); the context is not used.
     */
    public EnrollParams(Context context) {
    }

    public EnrollParams(Context context, String userId, int enrollmentType) {
        this.userId = userId;
        this.mode = enrollmentType;
    }

    protected EnrollParams(Parcel in) {
        super(in);
    }

    @Override
    public MultiEnroller makeRecognizer() {
        return newRecognizer();
    }

    @Override
    public MultiEnroller newRecognizer() {
        // The enrollment type held in mode is not passed on; the enroller is always built with
        // both flags true.
        return new MultiEnroller(true, true);
    }

    /** The stored enrollment rewritten for the current engine. */
    public byte[] regenerate() {
        // Uses the current store bytes and returns the rewritten template without writing it back
        // to the store.
        return MultiEnroller.regenerate(enrollmentStore.getBytes());
    }

    public static final Parcelable.Creator<EnrollParams> CREATOR = new Parcelable.Creator<EnrollParams>() {
        @Override
        public EnrollParams createFromParcel(Parcel source) {
            return new EnrollParams(source);
        }

        @Override
        public EnrollParams[] newArray(int size) {
            return new EnrollParams[size];
        }
    };
}
