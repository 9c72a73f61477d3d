/*
 * Picks a preview size once, in the constructor, by briefly opening the camera. start then opens
 * the camera again, sets up an NV21 preview at that size with the chosen focus mode, and sends
 * each preview frame's cropped luminance to the detector. start, stop and autoFocus synchronize on
 * the instance and share the single camera field, which is null whenever no preview runs. start
 * does nothing while a preview is running, and autoFocus does nothing until start has run.
 * Instances come only from CameraSourceBuilder, because the constructor is private.
 */
package com.telrinia.android.eztoken.barcode;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the back camera's preview on a surface and hands the scan area of every preview frame
 * (see {@link ScanArea}) to a detector.
 */
public class CameraSource {

    /**
     * Lets callers get the focus result without depending on the Camera type; autoFocus adapts the
     * platform callback to it.
     */
    public interface AutoFocusCallback {
        void onAutoFocus(boolean success);
    }

    private final Detector<?> detector;
    private final String focusMode;
    private final List<Camera.Size> supportedPreviewSizes;
    private final Size previewSize;
    private Camera camera;

    private CameraSource(Detector<?> detector, int requestedWidth, int requestedHeight, String focusMode) {
        this.detector = detector;
        this.focusMode = focusMode;
        // The camera is opened once here to learn its preview sizes, which layout needs before
        // the preview starts.
        Camera probe = Camera.open();
        try {
            supportedPreviewSizes = probe.getParameters().getSupportedPreviewSizes();
        } finally {
            probe.release();
        }
        // Keeps the supported size whose pixel area is closest to the requested area, whatever its
        // aspect ratio. Only a strictly smaller difference replaces the current choice, so the
        // first listed size wins ties. For a 1280x720 request (921600 pixels), 1280x960 (off by
        // 307200) beats 640x480 (off by 614400).
        Camera.Size best = supportedPreviewSizes.get(0);
        // Areas are computed as long so that a large width times height cannot overflow int.
        long requestedArea = (long) requestedWidth * requestedHeight;
        for (Camera.Size size : supportedPreviewSizes) {
            if (Math.abs((long) size.width * size.height - requestedArea) < Math.abs((long) best.width * best.height - requestedArea)) {
                best = size;
            }
        }
        previewSize = new Size(best.width, best.height);
    }

    public List<Camera.Size> getSupportedPreviewSizes() {
        return supportedPreviewSizes;
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public synchronized void start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return;
        }
        camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
        parameters.setPreviewFormat(ImageFormat.NV21);
        List<String> focusModes = parameters.getSupportedFocusModes();
        // The requested focus mode is applied only when the camera lists it; otherwise the camera
        // keeps its own default mode.
        if (focusModes != null && focusModes.contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        camera.setParameters(parameters);
        camera.setPreviewDisplay(holder);
        // Every frame is cropped before the detector sees it, so the detector only ever gets the
        // scan area.
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera source) {
                detector.receiveFrame(scanAreaFrame(data));
            }
        });
        camera.startPreview();
    }

    /** The luminance of the scan area of an NV21 preview frame. */
    private Frame scanAreaFrame(byte[] nv21) {
        int width = previewSize.getWidth();
        int height = previewSize.getHeight();
        Rect area = ScanArea.computeFrame(width, height);
        // Clipping to the frame keeps the row copies below inside the array even if the computed
        // area overhangs the preview.
        area.intersect(0, 0, width, height);
        // NV21 begins with a full-resolution luminance plane of width times height bytes, so
        // copying rows of that plane alone yields a grayscale crop. Row r of the area starts at
        // (top + r) * width + left. In a 1280-wide frame with the area at left 100 and top 200,
        // row 0 starts at byte 256100.
        byte[] luminance = new byte[area.width() * area.height()];
        for (int row = 0; row < area.height(); row++) {
            System.arraycopy(nv21, (area.top + row) * width + area.left, luminance, row * area.width(), area.width());
        }
        return new Frame.Builder().setImageData(ByteBuffer.wrap(luminance), area.width(), area.height(), ImageFormat.NV21).build();
    }

    public synchronized void stop() {
        if (camera != null) {
            // The callback is cleared before stopping so that no frame reaches the detector after
            // release. The field is reset to null so start can open the camera again.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Focuses the running camera; does nothing before start. */
    public synchronized void autoFocus(final AutoFocusCallback callback) {
        if (camera == null) {
            return;
        }
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera source) {
                callback.onAutoFocus(success);
            }
        });
    }

    public static class CameraSourceBuilder {
        private final Detector<?> detector;
        /**
         * Defaults used when the caller sets no size or focus mode.
         */
        private int width = 1280;
        private int height = 720;
        private String focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;

        /**
         * The context is not kept.
         */
        public CameraSourceBuilder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public CameraSourceBuilder setRequestedPreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public CameraSourceBuilder setFocusMode(String focusMode) {
            this.focusMode = focusMode;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector, width, height, focusMode);
        }
    }
}
