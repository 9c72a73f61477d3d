/*
 * Holds the shared state of recognition params and handles their serialisation, while subclasses
 * build the recognizer. The fields become one JSON object, which is written to a parcel as a
 * single string and read back through fromJSON. The enrollment bytes travel inside that JSON as
 * Base64, so a parcel carries the whole template.
 */
package com.veldenia.smma.param;

import android.os.Parcel;
import android.util.Base64;
import android.os.Parcelable;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.enrollment.ByteEnrollmentStore;
import com.veldenia.smma.enrollment.EnrollmentStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a recognition session works for: the user, the enrollment type or auth mode, whether
 * liveness is checked, and the store of the user's enrollment template.
 */
public abstract class SmmaParams<T extends MultiRecognizer> implements Parcelable {

    protected String userId;
    protected int mode;
    protected boolean useLiveness;
    /**
     * Each params instance owns its own store, which fromJSON and the subclass constructors fill.
     */
    protected EnrollmentStore enrollmentStore = new ByteEnrollmentStore();

    protected SmmaParams() {
    }

    protected SmmaParams(Parcel in) {
        try {
            // A malformed string becomes an IllegalArgumentException, because a Parcelable
            // constructor cannot throw checked exceptions.
            fromJSON(new JSONObject(in.readString()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The recognizer for this session, ready to use. */
    public abstract T makeRecognizer();

    /** A recognizer that has not been prepared with the enrollment yet. */
    public abstract T newRecognizer();

    public int getModelAssets() {
        return MultiRecognizer.MODEL_VERSION;
    }

    public EnrollmentStore getEnrollmentStore() {
        return enrollmentStore;
    }

    public String getUserId() {
        return userId;
    }

    /** The params with the enrollment template (Base64). */
    public JSONObject toJSON() throws JSONException {
        // Keys must match those fromJSON reads; NO_WRAP keeps the Base64 free of line breaks.
        return new JSONObject().put("userId", userId).put("mode", mode).put("useLiveness", useLiveness)
                .put("enrollment", Base64.encodeToString(enrollmentStore.getBytes(), Base64.NO_WRAP));
    }

    public void fromJSON(JSONObject json) throws JSONException {
        userId = json.getString("userId");
        mode = json.getInt("mode");
        // useLiveness and enrollment are optional, while a missing userId or mode throws
        // JSONException.
        useLiveness = json.optBoolean("useLiveness");
        enrollmentStore.setBytes(Base64.decode(json.optString("enrollment"), Base64.NO_WRAP));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // Any JSON failure surfaces as IllegalStateException, because writeToParcel cannot
            // throw a checked exception.
            dest.writeString(toJSON().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
