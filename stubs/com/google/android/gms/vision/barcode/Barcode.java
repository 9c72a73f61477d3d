package com.google.android.gms.vision.barcode;

/** Stand-in for Play services vision's barcode: its format and its text. */
public class Barcode {

    public static final int QR_CODE = 256;

    public int format;
    public String rawValue;

    public Barcode(int format, String rawValue) {
        this.format = format;
        this.rawValue = rawValue;
    }
}
