/*
 * Stand-in for ML Kit's BarcodeScanning: gives a scanner that decodes with ZXing.
 */
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}
