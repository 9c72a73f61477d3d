package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Stand-in for Play services vision's detector: receiveFrame detects the items of a frame and
 * hands them to the processor.
 */
public abstract class Detector<T> {

    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /**
     * With no processor set, the frame is dropped here, where Play services throws
     * IllegalStateException.
     */
    public void receiveFrame(Frame frame) {
        Processor<T> target = processor;
        if (target != null) {
            target.receiveDetections(new Detections<>(detect(frame)));
        }
    }

    public void release() {
        Processor<T> target = processor;
        processor = null;
        if (target != null) {
            target.release();
        }
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}
