// Stand-in for ML Kit barcode scanning (com.google.mlkit:barcode-scanning, native code that does
// not run here). Decoding is handed on to zxing core.
// process() decodes every barcode of the wanted formats in the picture with zxing's
// MultiFormatReader and answers them as ML Kit barcodes (format, raw text, bounding box).
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class BarcodeScanner implements Closeable {
    private static final int[] MLKIT = {Barcode.FORMAT_CODE_128, Barcode.FORMAT_CODE_39, Barcode.FORMAT_CODE_93,
            Barcode.FORMAT_CODABAR, Barcode.FORMAT_DATA_MATRIX, Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8,
            Barcode.FORMAT_ITF, Barcode.FORMAT_QR_CODE, Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E,
            Barcode.FORMAT_PDF417, Barcode.FORMAT_AZTEC};
    private static final BarcodeFormat[] ZXING = {BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.CODABAR, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.ITF, BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
            BarcodeFormat.PDF_417, BarcodeFormat.AZTEC};

    private final int formats;

    BarcodeScanner(int formats) {
        this.formats = formats;
    }

    public Task<List<Barcode>> process(InputImage image) {
        // Decodes synchronously on the calling thread and ignores the image's rotation; ML Kit
        // detects in the background and applies the rotation.
        return Tasks.forResult(scan(image.getBitmapInternal()));
    }

    List<Barcode> scan(Bitmap bitmap) {
        EnumSet<BarcodeFormat> wanted = EnumSet.noneOf(BarcodeFormat.class);
        for (int i = 0; i < MLKIT.length; i++) {
            if (formats == Barcode.FORMAT_ALL_FORMATS || (formats & MLKIT[i]) != 0) wanted.add(ZXING[i]);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        List<Barcode> found = new ArrayList<>();
        try {
            for (Result r : new GenericMultipleBarcodeReader(reader).decodeMultiple(binary, hints)) {
                found.add(new Barcode(mlkitFormat(r.getBarcodeFormat()), r.getText(), box(r.getResultPoints())));
            }
        } catch (NotFoundException e) {
            // no barcode in this picture
        }
        return found;
    }

    private static int mlkitFormat(BarcodeFormat f) {
        for (int i = 0; i < ZXING.length; i++) if (ZXING[i] == f) return MLKIT[i];
        return Barcode.FORMAT_UNKNOWN;
    }

    /**
     * Spans only zxing's result points: finder centres for a QR code, and two points on one line
     * for a linear code. So the box is smaller than ML Kit's and can collapse to a line.
     */
    private static Rect box(ResultPoint[] points) {
        if (points == null || points.length == 0) return null;
        float l = Float.MAX_VALUE, t = Float.MAX_VALUE, r = -Float.MAX_VALUE, b = -Float.MAX_VALUE;
        for (ResultPoint p : points) {
            if (p == null) continue;
            l = Math.min(l, p.getX());
            t = Math.min(t, p.getY());
            r = Math.max(r, p.getX());
            b = Math.max(b, p.getY());
        }
        return new Rect((int) l, (int) t, (int) r, (int) b);
    }

    @Override
    public void close() {
    }
}
