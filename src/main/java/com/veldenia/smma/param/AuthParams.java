/*
 * Builds what an authentication needs from its params. It creates a MultiAuthenticator from the
 * user id, the stored enrollment bytes, the mode and the liveness flag. It also creates an
 * AuthSession whose data providers follow the mode, with a fixed 30-second timeout. The public
 * constructor writes the enrollment into the store that SmmaParams creates, while the parcel
 * constructor restores every field through that class's JSON form.
 */
package com.veldenia.smma.param;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.session.AuthSession;
import com.veldenia.smma.session.dataprovider.CameraDataProvider;
import com.veldenia.smma.session.dataprovider.MicrophoneDataProvider;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;
import com.veldenia.smma.session.time.TimeoutProvider;
import com.veldenia.smma.view.AuthView;
import com.veldenia.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Authentication of a user against the template in the enrollment store. Auth modes: 12289 face
 * or voice, 12290 face and voice, 12291 face, 12292 voice.
 */
public class AuthParams extends SmmaParams<MultiAuthenticator> {

    /** How long an authentication may take. */
    public static final long TIMEOUT_MS = 30000;

    public AuthParams(String userId, int authMode, boolean useLiveness, byte[] enrollment) {
        this.userId = userId;
        this.mode = authMode;
        this.useLiveness = useLiveness;
        this.enrollmentStore.setBytes(enrollment);
    }

    protected AuthParams(Parcel in) {
        super(in);
    }

    @Override
    public MultiAuthenticator makeRecognizer() {
        return newRecognizer();
    }

    @Override
    public MultiAuthenticator newRecognizer() {
        // The enrollment bytes are read from the store at call time, so any change made to the
        // store after construction is picked up.
        return new MultiAuthenticator(userId, enrollmentStore.getBytes(), mode, useLiveness);
    }

    /** A session over the camera (shown in the view) and the microphone, as the mode needs them. */
    public AuthSession makeRecognitionSession(AuthView view) {
        List<RecognizerDataProvider> providers = new ArrayList<>();
        // Only 12292 (voice) drops the camera and only 12291 (face) drops the microphone, so 12289
        // and 12290 get both providers; for example, 12291 yields the camera alone.
        if (mode != 12292) {
            // A null view gives the camera provider a null holder.
            providers.add(new CameraDataProvider(view == null ? null : view.getHolder()));
        }
        if (mode != 12291) {
            providers.add(new MicrophoneDataProvider());
        }
        // The session is tied to the activity held statically in AuthView, which must be set
        // before this is called.
        return new AuthSession(AuthView.ctx, this, providers, new TimeoutProvider(TIMEOUT_MS));
    }

    /** The icon of an alternative authenticator; this app offers none. */
    public String getAltAuthIcon() {
        return null;
    }

    public Drawable getIconDrawable(Context context, String icon) {
        // The drawable is looked up by name in the app's own package; an unknown name gives id 0,
        // which getDrawable rejects with Resources.NotFoundException.
        return context.getResources().getDrawable(ResourceUtil.getResourceID(context.getResources(), context.getPackageName(), icon, "drawable"), null);
    }

    /**
     * Rebuilds the params from the JSON string that SmmaParams.writeToParcel wrote.
     */
    public static final Parcelable.Creator<AuthParams> CREATOR = new Parcelable.Creator<AuthParams>() {
        @Override
        public AuthParams createFromParcel(Parcel source) {
            return new AuthParams(source);
        }

        @Override
        public AuthParams[] newArray(int size) {
            return new AuthParams[size];
        }
    };
}
