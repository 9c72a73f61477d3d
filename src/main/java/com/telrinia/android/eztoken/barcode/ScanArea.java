/*
 * Computes a centered square scan rectangle whose side is 65% of the shorter dimension;
 * computeDefaultFrame returns it as is, while computeFrame enlarges it and stores it and the
 * dimensions in shared static fields.
 */
package com.telrinia.android.eztoken.barcode;

import android.graphics.Rect;

import com.google.android.gms.common.images.Size;

public class ScanArea {

    private static int width;
    private static int height;
    private static Size size;
    private static Rect frame;

    public static Rect computeFrame(int width, int height) {
        int area = (int)(Math.min(width, height) * 0.65f);
        // Each edge moves out by 3% of the side. For 1080x1920, area 702 and padding 21 give the
        // rectangle (168, 588, 912, 1332).
        int addToArea = (int) (0.03f * area);
        frame = new Rect((width - area) / 2-addToArea,
                (height - area) / 2-addToArea,
                (width + area) / 2+addToArea,
                (height + area) / 2+addToArea);
        ScanArea.width = width;
        ScanArea.height = height;
        return frame;
    }

    public static Rect computeDefaultFrame(int width, int height) {
        int area = (int)(Math.min(width, height) * 0.65f);
        Rect rc = new Rect((width - area) / 2,
                (height - area) / 2,
                (width + area) / 2,
                (height + area) / 2);
        return rc;
    }

    public static void setSize(Size size) {
        ScanArea.size = size;

    }


}
