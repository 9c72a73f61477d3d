package com.veldenia.smma.session.dataprovider;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.veldenia.smma.MultiRecognizer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in camera data provider of the face/voice SDK: it opens the front camera (or the default
 * one), shows its preview on the given surface and hands every preview frame on as face data
 * (mode 2).
 */
public class CameraDataProvider implements RecognizerDataProvider {

    private final SurfaceHolder preview;
    private final List<RecognitionDataListener> listeners = new CopyOnWriteArrayList<>();
    private Camera camera;

    public CameraDataProvider(SurfaceHolder preview) {
        this.preview = preview;
    }

    @Override
    public void start() {
        try {
            camera = openFrontCamera();
            if (preview != null) {
                camera.setPreviewDisplay(preview);
            }
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera source) {
                    for (RecognitionDataListener listener : listeners) {
                        listener.onRecognitionData(data, getMode());
                    }
                }
            });
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            for (RecognitionDataListener listener : listeners) {
                listener.onDataProviderErrored(this, DataProviderError.UNAVAILABLE);
            }
            return;
        }
        for (RecognitionDataListener listener : listeners) {
            listener.onDataProviderReady(this);
        }
    }

    private static Camera openFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return Camera.open(id);
            }
        }
        return Camera.open();
    }

    @Override
    public void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        for (RecognitionDataListener listener : listeners) {
            listener.onDataProviderReleased(this);
        }
    }

    @Override
    public int getMode() {
        return MultiRecognizer.FACE;
    }

    @Override
    public void addDataListener(RecognitionDataListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeDataListener(RecognitionDataListener listener) {
        listeners.remove(listener);
    }
}
