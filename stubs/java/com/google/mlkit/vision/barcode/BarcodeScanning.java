// Stand-in for ML Kit barcode scanning (com.google.mlkit:barcode-scanning, native code that does
// not run here). Decoding is handed on to zxing core.
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options.getFormats());
    }

    public static BarcodeScanner getClient() {
        return new BarcodeScanner(0);
    }
}
