package com.google.android.gms.vision;

import java.nio.ByteBuffer;

/** Stand-in for Play services vision's frame: an NV21 camera image and its size. */
public class Frame {

    private ByteBuffer data;
    private int width;
    private int height;

    public ByteBuffer getGrayscaleImageData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public static class Builder {
        private final Frame frame = new Frame();

        /** The image in NV21 format, whose first width × height bytes are its luminance. */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            // Format and size go unchecked here; Play services rejects unsupported formats and
            // buffers that are too small.
            frame.data = data;
            frame.width = width;
            frame.height = height;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
