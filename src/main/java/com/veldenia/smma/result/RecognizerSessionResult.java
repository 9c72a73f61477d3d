/*
 * Holds the outcome of a recognition session (exit reason, parameters, log path and recognizer)
 * and moves it across Android parcels. The parcel constructor reads the fields back in exactly the
 * order writeToParcel writes them. A null log path becomes a null string and then a null File
 * again.
 */
package com.veldenia.smma.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.util.DataCache;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
public abstract class RecognizerSessionResult<T extends MultiRecognizer, P extends SmmaParams<T>> implements Parcelable {
    public static final String FIELD_NAME = RecognizerSessionResult.class.getSimpleName();

    // Instance Vars
    P params;
    File sessionLogPath;
    ExitReason exitReason;
    Logger logger = LoggerFactory.getLogger(getClass());
    T recognizer;

    // Construction
    protected RecognizerSessionResult(Parcel pc) {
        // Parcelable params are read with this class's class loader, so their concrete classes
        // must be reachable from it.
        ClassLoader loader = this.getClass().getClassLoader();
        // The read order is exitReason, params, log path string, recognizer. It must match
        // writeToParcel; reordering either side makes every later field read the wrong data.
        exitReason = (ExitReason) pc.readSerializable();
        params = pc.readParcelable(loader);
        sessionLogPath = fileFromString(pc.readString());
        // Unchecked cast: the parceled field is taken to be of the session's recognizer type T.
        recognizer = (T) DataCache.getParcelField(pc);
    }

    public RecognizerSessionResult(P params) {
        // A new result starts with ExitReason.None until the session records a real reason.
        exitReason = ExitReason.None;
        this.params = params;
    }

    // Accessors
    public void setExitReason(final ExitReason exitReason) { this.exitReason = exitReason; }

    public ExitReason getExitReason() { return exitReason; }

    public P getParams() { return params; }

    public void setParams(P params) { this.params = params; }

    public File getSessionLogPath() { return sessionLogPath; }

    public void setSessionLogPath(File sessionLogPath) { this.sessionLogPath = sessionLogPath; }

    public T getRecognizer() { return recognizer; }

    public void setRecognizer(T recognizer) { this.recognizer = recognizer; }

    // Parcelable
    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel pc, int i) {
        // The write order mirrors the parcel constructor's read order and must stay in step with
        // it.
        pc.writeSerializable(exitReason);
        pc.writeParcelable(params, i);
        pc.writeString(fileToString(sessionLogPath));
        DataCache.putParcelField(pc, recognizer);
    }

    /**
     * Null in, null out, so a missing log path survives the parcel round trip as null rather than
     * as a path string.
     */
    protected static String fileToString(File f) {
        return (f == null ? null : f.toString());
    }

    protected static File fileFromString(String s) {
        return (s == null ? null : new File(s));
    }
}
