/*
 * Keeps one encrypted biometric template file per user id and derives from it the hash that token
 * messages carry. File paths and the encryptor both come from the current application, so no
 * method needs a Context argument. The encryptor's key is generated on first use and reused
 * afterwards. saveEnrollment and loadEnrollment are the only code that writes and reads the files;
 * isUserEnrolled, getBiometricHash and deleteUser build on them. The liveness flag is process-wide
 * static state that authentication reads.
 */
package com.telrinia.ezbio.android.sdk;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.veldenia.encryptor.Encryptor;
import com.veldenia.encryptor.KeystoreAesEncryptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * Face and voice enrollment and authentication. Each user's enrollment template is kept
 * encrypted (AES-GCM under a key of the AndroidKeyStore) in
 * getDir("trulysecure")/enrollments/&lt;user id&gt;.enr; enrolling and authenticating run in
 * {@link com.telrinia.ezbio.android.sdk.activity.EnrollmentActivity} and
 * {@link com.telrinia.ezbio.android.sdk.activity.AuthenticationActivity}.
 */
public class EzBioSDK {

    private static final String KEY_ALIAS = "ezbio_enrollments";
    /**
     * Static, so it stays set for every later authentication until changed, and it is false again
     * after the process restarts.
     */
    private static boolean useLiveness;

    public interface DeleteUICallback {
        /** Null on success, else the reason the profile could not be deleted. */
        void updateUI(Exception error);
    }

    private static Context context() {
        // Obtains the application through the framework's current activity thread, so callers need
        // not pass a Context.
        return ActivityThread.currentApplication();
    }

    private static File enrollmentFile(String userBioId) {
        // Every user's template is stored in the same enrollments directory, under the id followed
        // by .enr.
        return new File(new File(context().getDir("trulysecure", Context.MODE_PRIVATE), "enrollments"), userBioId + ".enr");
    }

    private static Encryptor encryptor() throws GeneralSecurityException, IOException {
        Encryptor encryptor = new KeystoreAesEncryptor(KEY_ALIAS, context().getDir("trulysecure", Context.MODE_PRIVATE));
        // The key is created only once and reused afterwards, so templates written earlier remain
        // decryptable.
        if (!encryptor.hasKey()) {
            encryptor.generateKey(context());
        }
        return encryptor;
    }

    public static boolean isUserEnrolled(String userBioId, int enrollmentType) {
        // Only the presence of the file decides; enrollmentType does not affect the answer.
        return enrollmentFile(userBioId).isFile();
    }

    /** Stores the user's template, replacing any earlier one. */
    public static void saveEnrollment(String userBioId, byte[] template) throws GeneralSecurityException, IOException {
        File file = enrollmentFile(userBioId);
        // Creates the enrollments directory on the first save. The result is ignored because
        // mkdirs also returns false when the directory already exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(encryptor().encrypt(template));
        }
    }

    /** The user's template; throws when the user is not enrolled. */
    public static byte[] loadEnrollment(String userBioId) throws GeneralSecurityException, IOException {
        File file = enrollmentFile(userBioId);
        // The whole file is read into an array of its length. A missing file makes FileInputStream
        // throw, which is how "not enrolled" shows up to callers.
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            // A single read may return fewer bytes than requested; in that case this throws rather
            // than decrypting a partial template.
            if (in.read(data) != data.length) {
                throw new IOException("short read of " + file);
            }
        }
        return encryptor().decrypt(data);
    }

    /** SHA-256 of the user's template, Base64; throws when the user is not enrolled. */
    public static String getBiometricHash(String userBioId, int enrollmentType) throws GeneralSecurityException, IOException {
        // The digest is taken over the decrypted template, so the hash depends only on the
        // template and not on how the stored ciphertext was produced.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(loadEnrollment(userBioId));
        return Base64.encodeToString(digest, Base64.NO_WRAP);
    }

    /** Whether the next authentication checks liveness. */
    public static void setUseLiveness(boolean enabled) {
        useLiveness = enabled;
    }

    public static boolean getUseLiveness() {
        return useLiveness;
    }

    /** Deletes the user's template and reports on the main thread. */
    public static void deleteUser(String userBioId, int enrollmentType, final DeleteUICallback callback) {
        File file = enrollmentFile(userBioId);
        // A missing file counts as success; only an existing file that cannot be deleted produces
        // an error.
        final Exception error = file.exists() && !file.delete() ? new IOException("cannot delete " + file) : null;
        // Posting to the main looper means the callback runs after deleteUser returns, even when
        // deleteUser is called on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.updateUI(error);
            }
        });
    }

    /**
     * The secsavetkbinddata payload: Base64 (in lines) of {"app", "pushId", "snos", "status",
     * "hash"}; status FV binds the hash to the tokens, N unbinds it.
     */
    public static String getBiometricDataPayload(String appName, String pushId, String[] serials, String status,
                                                 String bioHash) throws JSONException, UnsupportedEncodingException {
        // The snos array is filled after it is added, which works because the object holds that
        // same array instance.
        JSONObject payload = new JSONObject().put("app", appName).put("pushId", pushId).put("status", status)
                .put("hash", bioHash).put("snos", new JSONArray());
        for (String serial : serials) {
            payload.getJSONArray("snos").put(serial);
        }
        return Base64.encodeToString(payload.toString().getBytes("UTF-8"), Base64.DEFAULT);
    }
}
