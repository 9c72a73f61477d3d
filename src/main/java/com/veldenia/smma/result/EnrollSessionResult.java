/*
 * The result of an enrollment session, typed to MultiEnroller and EnrollParams. All its state and
 * parcelling come from RecognizerSessionResult, and CREATOR lets Android rebuild it from a parcel
 * through the protected constructor; newArray only sizes typed arrays.
 */
package com.veldenia.smma.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.param.EnrollParams;

public class EnrollSessionResult extends RecognizerSessionResult<MultiEnroller, EnrollParams> {

    public EnrollSessionResult(EnrollParams params) {
        super(params);
    }

    protected EnrollSessionResult(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<EnrollSessionResult> CREATOR = new Parcelable.Creator<EnrollSessionResult>() {
        @Override
        public EnrollSessionResult createFromParcel(Parcel source) {
            return new EnrollSessionResult(source);
        }

        @Override
        public EnrollSessionResult[] newArray(int size) {
            return new EnrollSessionResult[size];
        }
    };
}
