package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;

/**
 * Stand-in for Play services vision's barcode detector, which needs Google Play services on the
 * device: it decodes QR codes from the luminance of a frame with ZXing.
 */
public class BarcodeDetector extends Detector<Barcode> {

    private final QRCodeReader reader = new QRCodeReader();

    private BarcodeDetector() {
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        ByteBuffer data = frame.getGrayscaleImageData();
        byte[] yuv = new byte[data.remaining()];
        data.duplicate().get(yuv);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, frame.getWidth(), frame.getHeight(),
                0, 0, frame.getWidth(), frame.getHeight(), false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // This gives one code per frame at most, at key 0, where Play services can report
            // several.
            found.append(0, new Barcode(Barcode.QR_CODE, result.getText()));
        } catch (ReaderException e) {
            // no QR code in this frame
        } finally {
            reader.reset();
        }
        return found;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /** Only QR codes are decoded. */
        public Builder setBarcodeFormats(int formats) {
            // The formats are ignored and only QR codes decode, where Play services decodes the
            // formats requested.
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
