/*
 * Exposes one shared OverlayDetector that passes detection, for either an Activity or a single
 * View, to a class named a that it loads and calls by reflection. A caller must register an
 * OverlayDetectorCallback first, or both entry points throw. The Activity run replaces the public
 * overlayViews list before its reflective call, and stopOverlayDetection empties it again.
 * Reflection failures are unwrapped so the caller sees the underlying cause.
 */
package com.telrinia.ezrasp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class OverlayDetector {


    /**
     * Replaced by a fresh empty list at the start of each Activity run and by
     * stopOverlayDetection; the View run leaves it as it is.
     */
    public ArrayList<View> overlayViews;
    /* This class is implemented as a thread-safe singleton */
    private OverlayDetector(){}

    public static OverlayDetector getInstance(){
        // The JVM creates the enum constant once, on first use of the holder, so every call
        // returns the same object without explicit locking.
        return SingletonHolder.SingletonEnum.INSTANCE.getInstance();
    }

    @Override
    protected Object clone() {
        // Returns the shared instance instead of making a copy.
        return SingletonHolder.SingletonEnum.INSTANCE.getInstance();
    }

    /**
     * Returns the shared instance in place of any deserialized object.
     */
    protected Object readResolve(){
        return SingletonHolder.SingletonEnum.INSTANCE.getInstance();
    }

    /* This enum holds a singleton instance of this class */

    private static class SingletonHolder {
        private enum SingletonEnum{
            INSTANCE;
            private final OverlayDetector instance;

            SingletonEnum(){
                instance = new OverlayDetector();
            }

            private OverlayDetector getInstance(){
                return instance;
            }
        }
    }

    /* Listener, callback and delegate declarations */

    public static interface OverlayDetectorCallback{
        public void onOverlayDetected();
    }

    /**
     * Package-private and null until set. A later call to the setter replaces the earlier
     * callback.
     */
    OverlayDetectorCallback callback;
    public void setOverlayDetectorCallback(OverlayDetectorCallback callback){
        this.callback = callback;
    }

    /* Public API */

    public void startOverlayDetection(Activity activity) throws Throwable{
        runDetection(activity);
    }

     //--------------------------------------------------------

    private void runDetection(Activity activity) throws Throwable{

        // The callback is checked before the activity, so when both are missing the caller gets
        // IllegalStateException.
        if(callback == null){
            throw new IllegalStateException("OverlayDetector delegate/callback not set. Set a delegate/callback before calling this method.");
        }
        if(activity == null){
            throw new IllegalArgumentException("Activity parameter is null.");
        }

        // A new empty list is passed on each run, and this method keeps no reference to it after
        // returning.
        ArrayList<View> disabledViews = new ArrayList<View>();

        overlayViews = new ArrayList<View>();

        Object object = null;
        try {
            // Reflection wraps failures; for example, an exception thrown inside the constructor
            // or method arrives as the cause of an InvocationTargetException, so getCause is
            // rethrown to expose it.
            object = Class.forName("com.telrinia.ezrasp.a").getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            throw t.getCause();
        }

        try {
            Method method = Class.forName("com.telrinia.ezrasp.a").getDeclaredMethod("a", OverlayDetector.class, Activity.class, ViewGroup.class, ArrayList.class);
            // The ViewGroup argument is passed as null.
            method.invoke(object, this, activity, null, disabledViews);
        } catch (Throwable t) {
            throw t.getCause();
        }

    }


    public void startCordovaOverlayDetection(View cordovaView) throws Throwable{
        runViewDetection(cordovaView);
    }

    private void runViewDetection(View view) throws Throwable{

        String testString = "startOverlayDetection enters...";
        System.out.println("::"+testString);

        // As in the Activity run, the callback is checked before the argument.
        if(callback == null){
            throw new IllegalStateException("OverlayDetector delegate/callback not set. Set a delegate/callback before calling this method.");
        }

        if(view == null){
            throw new IllegalArgumentException("View parameter is null.");
        }

        Object object = null;
        try {
            object = Class.forName("com.telrinia.ezrasp.a").getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            throw t.getCause();
        }

        try {
            // The View overload of a takes only the detector and the view, with no disabled-views
            // list.
            Method method = Class.forName("com.telrinia.ezrasp.a").getDeclaredMethod("a", OverlayDetector.class, View.class);
            method.invoke(object, this, view);
        } catch (Throwable t) {
            throw t.getCause();
        }

    }

    //--------------------------------------------------------

    public void stopOverlayDetection(Activity activity){
        // Drops the views found so far, as a new run does.
        overlayViews = new ArrayList<View>();
    }



}
