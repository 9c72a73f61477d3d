package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's app initialisation: it keeps the application context that the
 * instance-id stand-in stores its tokens with.
 */
public class FirebaseApp {

    static Context applicationContext;

    /**
     * Returns nothing here, where Firebase returns the initialized app.
     */
    public static void initializeApp(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context context() {
        return applicationContext;
    }
}
