package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * Stand-in for Firebase instance ids: it issues one push token per install and sender, kept in the
 * app's preferences like the real cache. No messaging service stands behind the tokens.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** The token for the sender, made on first request. */
    public synchronized String getToken(String senderId, String scope) throws IOException {
        Context context = FirebaseApp.context();
        // Firebase instead throws IllegalStateException from getInstance when no app is
        // initialized.
        if (context == null) {
            throw new IOException("FirebaseApp is not initialized");
        }
        SharedPreferences tokens = context.getSharedPreferences("com.google.firebase.iid.tokens", Context.MODE_PRIVATE);
        String key = senderId + "|" + scope;
        String token = tokens.getString(key, null);
        if (token == null) {
            // The token is made locally from random bytes, where Firebase fetches tokens from its
            // servers.
            byte[] bytes = new byte[96];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
            tokens.edit().putString(key, token).apply();
        }
        return token;
    }

    /** Refreshes the token cache; the tokens here are kept until the app's data is cleared. */
    public void c() {
    }
}
