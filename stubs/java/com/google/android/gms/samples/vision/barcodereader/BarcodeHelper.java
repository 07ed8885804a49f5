// Stand-in for the Google Mobile Vision "barcode-reader" sample helper (com.google.android.gms.samples.vision.barcodereader.BarcodeHelper),
// which is not served. It starts a scan through the common scanner intent and reads the scanned text from the result.
package com.google.android.gms.samples.vision.barcodereader;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.Fragment;

/**
 * Builder gathers the fragment and flags into a BarcodeHelper, whose startBarCodeForResult
 * launches the scan from that fragment under RC_BARCODE_CAPTURE and only logs a warning when no
 * activity handles the intent. The fragment's activity result then goes to handleResult, which
 * reports unhandled for other request codes and a null barcode when the text extra is absent.
 */
public class BarcodeHelper {

    public static final int RC_BARCODE_CAPTURE = 9001;
    public static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    public static final String EXTRA_RESULT = "SCAN_RESULT";

    public final Fragment fragment;
    public final boolean autoFocus;
    public final boolean qrOnly;
    public final String info;

    public BarcodeHelper(Fragment fragment, boolean autoFocus, boolean qrOnly, String info) {
        this.fragment = fragment;
        this.autoFocus = autoFocus;
        this.qrOnly = qrOnly;
        this.info = info;
    }

    public void startBarCodeForResult() {
        Intent intent = new Intent(ACTION_SCAN);
        if (qrOnly) {
            intent.putExtra("SCAN_FORMATS", "QR_CODE");
        }
        intent.putExtra("PROMPT_MESSAGE", info);
        try {
            fragment.startActivityForResult(intent, RC_BARCODE_CAPTURE);
        } catch (ActivityNotFoundException e) {
            Log.w("BarcodeHelper", "no barcode scanner", e);
        }
    }

    /** Handled when the result answers the scan request; the barcode is the result's text extra. */
    public static BarcodeWrapper handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_BARCODE_CAPTURE) {
            return new BarcodeWrapper(false, null);
        }
        String text = data != null ? data.getStringExtra(EXTRA_RESULT) : null;
        return new BarcodeWrapper(true, text != null ? new Barcode(text) : null);
    }

    public static class Barcode {
        public final String displayValue;

        public Barcode(String displayValue) {
            this.displayValue = displayValue;
        }
    }

    public static class BarcodeWrapper {
        public final boolean handled;
        public final Barcode barcode;

        public BarcodeWrapper(boolean handled, Barcode barcode) {
            this.handled = handled;
            this.barcode = barcode;
        }

        public boolean isHandled() {
            return handled;
        }

        public boolean hasBarcode() {
            return barcode != null;
        }

        public Barcode getBarcode() {
            return barcode;
        }
    }

    public static class Builder {
        public final Fragment fragment;
        public boolean autoFocus;
        public boolean qrOnly;
        public String info;

        public Builder(Fragment fragment) {
            this.fragment = fragment;
        }

        public Builder withAutoFocus(boolean autoFocus) {
            this.autoFocus = autoFocus;
            return this;
        }

        public Builder withQROnly(boolean qrOnly) {
            this.qrOnly = qrOnly;
            return this;
        }

        public Builder withInfo(String info) {
            this.info = info;
            return this;
        }

        public BarcodeHelper build() {
            return new BarcodeHelper(fragment, autoFocus, qrOnly, info);
        }
    }
}
