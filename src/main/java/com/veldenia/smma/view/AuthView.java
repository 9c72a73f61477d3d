/*
 * The SurfaceView the camera preview draws on. AuthParams takes its holder for the camera provider
 * and uses the static activity for the session.
 */
package com.veldenia.smma.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** Shows the camera preview during authentication. */
public class AuthView extends SurfaceView {

    /** The activity of the authentication screen now showing; its sessions run in it. */
    public static Activity ctx;

    public AuthView(Context context) {
        super(context);
    }

    public AuthView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
