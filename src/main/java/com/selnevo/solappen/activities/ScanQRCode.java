/*
 * Starts the camera once, takes the picture it returns in the "data" extra and looks for a QR code
 * in it with ZXing. The result goes back to the caller with RESULT_OK. A cancelled capture answers
 * RESULT_CANCELED with no data. The whole flow lives in onActivityResult, and decode only turns
 * pixels into a Result or null.
 */
package com.selnevo.solappen.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Asks the camera for a picture and reads the QR code in it. Answers Type 8 (Url, UrlDisplayValue,
 * UrlRawValue, Url_Title) for a code that is a URI, else Type 7 (Text, empty when there is no code).
 */
public class ScanQRCode extends AppCompatActivity {
    /**
     * Tags the capture request so onActivityResult can ignore results meant for other requests.
     */
    private static final int CAPTURE_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: when the activity is recreated the capture is already running,
        // and asking again would open a second camera.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAPTURE_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CAPTURE_REQUEST) {
            return;
        }
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // A missing intent or bitmap is treated like a picture without a code, so the caller gets
        // Type 7 with an empty Text instead of an error.
        Bitmap picture = data == null ? null : (Bitmap) data.getParcelableExtra("data");
        Result code = picture == null ? null : decode(picture);
        Intent answer = new Intent();
        // ResultParser sorts the raw text by its content. Only URI results get the Url fields, and
        // plain text or any other kind goes out as Type 7 carrying the raw text.
        ParsedResult parsed = code == null ? null : ResultParser.parseResult(code);
        if (parsed instanceof URIParsedResult) {
            URIParsedResult uri = (URIParsedResult) parsed;
            answer.putExtra("Type", 8);
            answer.putExtra("Url", uri.getURI());
            answer.putExtra("UrlDisplayValue", uri.getDisplayResult());
            answer.putExtra("UrlRawValue", code.getText());
            // A missing title becomes "" so the caller never reads null from this extra.
            answer.putExtra("Url_Title", uri.getTitle() == null ? "" : uri.getTitle());
        } else {
            answer.putExtra("Type", 7);
            answer.putExtra("Text", code == null ? "" : code.getText());
        }
        setResult(RESULT_OK, answer);
        finish();
    }

    /**
     * Copies the ARGB pixels row by row, with the stride equal to the width, into one int array,
     * so a 200 by 200 picture gives 40000 values. HybridBinarizer turns their luminance into black
     * and white. Any ReaderException, such as no code found or a failed checksum, gives null.
     */
    private static Result decode(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
        } catch (ReaderException e) {
            return null;
        }
    }
}
