package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's app initialisation (FirebaseApp.initializeApp under its shrunk name):
 * it keeps the application context that the instance-id stand-in stores its tokens with.
 */
public class a_2 {

    static Context applicationContext;

    public static void a(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context context() {
        return applicationContext;
    }
}
