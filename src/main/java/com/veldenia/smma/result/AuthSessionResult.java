/*
 * The result of an authentication session, typed to MultiAuthenticator and AuthParams. All its
 * state and parcelling come from RecognizerSessionResult, and CREATOR lets Android rebuild it from
 * a parcel through the protected constructor; newArray only sizes typed arrays.
 */
package com.veldenia.smma.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.param.AuthParams;

public class AuthSessionResult extends RecognizerSessionResult<MultiAuthenticator, AuthParams> {

    public AuthSessionResult(AuthParams params) {
        super(params);
    }

    protected AuthSessionResult(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<AuthSessionResult> CREATOR = new Parcelable.Creator<AuthSessionResult>() {
        @Override
        public AuthSessionResult createFromParcel(Parcel source) {
            return new AuthSessionResult(source);
        }

        @Override
        public AuthSessionResult[] newArray(int size) {
            return new AuthSessionResult[size];
        }
    };
}
