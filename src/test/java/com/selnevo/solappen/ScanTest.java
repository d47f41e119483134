/*
 * Checks the QR scan path end to end. scan builds the result intent the scanner returns, and
 * answer feeds that result back to whichever activity started ScanQRCode for a result. The tests
 * then check what each caller does with a URL, plain text or empty text. The callers are the start
 * menu entry, the web page's app link and the wash receipt, which sends scanned text to the server
 * to start a reader.
 */
package com.selnevo.solappen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.selnevo.solappen.activities.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class ScanTest extends AppTest {

    @Test
    public void scannerAnswersUrlTextOrEmptyText() throws Exception {
        // A URL answers Type 8 with the same text in Url, UrlDisplayValue and UrlRawValue and an
        // empty Url_Title; any other text, even empty, answers Type 7 with a Text extra.
        Intent url = scan("http://example.com/bed/7");
        assertEquals(8, url.getIntExtra("Type", 0));
        assertEquals("http://example.com/bed/7", url.getStringExtra("Url"));
        assertEquals("http://example.com/bed/7", url.getStringExtra("UrlDisplayValue"));
        assertEquals("http://example.com/bed/7", url.getStringExtra("UrlRawValue"));
        assertEquals("", url.getStringExtra("Url_Title"));
        Intent text = scan("BED-7");
        assertEquals(7, text.getIntExtra("Type", 0));
        assertEquals("BED-7", text.getStringExtra("Text"));
        Intent none = scan("");
        assertEquals(7, none.getIntExtra("Type", 0));
        assertEquals("", none.getStringExtra("Text"));

        // ScanQRCode itself starts another activity for a result, and a cancel from it is passed
        // back as ScanQRCode's own cancel.
        ScanQRCode scanner = Robolectric.buildActivity(ScanQRCode.class).setup().get();
        shadowOf(scanner).receiveResult(shadowOf(scanner).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
    }

    /** Hands what the scanner answered to the activity that started it for a result. */
    private static void answer(Activity caller, Intent result) {
        // Fails unless the pending request targets ScanQRCode, so a wrong launch is caught before
        // any result is delivered.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(ScanQRCode.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(caller).receiveResult(started.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void startScreenOpensThePageOrProductOrSaysInvalid() throws Exception {
        MainActivity main = startMain(startInformation("", entry("Start", "start", "", 1, ""), "", ""));
        choose(main, 0);
        answer(main, scan("http://example.com/p"));
        assertEquals("http://example.com/p", next(main, DisplayUrl.class).getStringExtra("url"));
        choose(main, 0);
        answer(main, new Intent().putExtra("Type", 8).putExtra("Url", "").putExtra("UrlDisplayValue", "")
                .putExtra("UrlRawValue", "http://raw").putExtra("Url_Title", "Raw"));
        Intent raw = next(main, DisplayUrl.class);
        assertEquals("http://raw", raw.getStringExtra("url"));
        assertEquals("Raw", raw.getStringExtra("title"));
        choose(main, 0);
        // Plain text opens Products with the text as its ID.
        answer(main, scan("BED-7"));
        assertEquals("BED-7", next(main, Products.class).getStringExtra("ID"));
        choose(main, 0);
        // Empty text shows the invalid-QR dialog and logs the missing text to the server.
        answer(main, scan(""));
        assertEquals(app.getString(R.string.invalidQR), shadowOf(dialog()).getTitle());
        waitFor(() -> server.last("simplelogging") != null
                && "Skanning klar, resultat saknar text.".equals(server.last("simplelogging").get("message")));
    }

    @Test
    public void pageScanOpensTheUrlOrLoadsTheScannedText() throws Exception {
        DisplayUrl page = Robolectric.buildActivity(DisplayUrl.class, new Intent().putExtra("url", "http://shop/start")).setup().get();
        WebView web = page.findViewById(R.id.wvInformation);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "APP:///ScanQR/");
        answer(page, scan("http://example.com/q"));
        // A scanned URL opens a new DisplayUrl instead of loading in this page.
        assertEquals("http://example.com/q", next(page, DisplayUrl.class).getStringExtra("url"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "APP:///ScanQR/");
        answer(page, scan("BED-7"));
        assertEquals("http://shop/start/scanned/BED-7", shadowOf(web).getLastLoadedUrl());
    }

    /** A wash receipt whose server offers tag or QR, where the user chose QR. */
    private WashReceipt receiptScanning() {
        // Builds a fresh receipt on each call, so one test can run several scans in a row.
        WashReceipt receipt = Robolectric.buildActivity(WashReceipt.class,
                new Intent().putExtra("products", new String[]{"Basic"}).putExtra("statisticalEvent", 5)).setup().get();
        // Waits because the choice dialog appears only after the server has answered.
        waitFor(() -> app.getString(R.string.washreceipt_message).equals(message()));
        tap(DialogInterface.BUTTON_NEGATIVE);
        return receipt;
    }

    @Test
    public void washReceiptOpensTheUrlOrStartsTheReader() throws Exception {
        // checkabmandentryiwash answers OK so that the receipt offers the choice, and startreader
        // answers with the title and message shown after a start.
        server.answer("checkabmandentryiwash", "checkabmandentryiwash~OK")
                .answer("startreader", json("{'Title':'Started','Message':'Bay 1 is started.'}"));
        prefs.edit().putString("number", "0701").putString("hexcode", "A1B2").commit();
        WashReceipt receipt = receiptScanning();
        // Picking QR logs an entry to simplelogging before the scan result arrives.
        waitFor(() -> server.last("simplelogging") != null && "Ska_skanna_QR-kod".equals(server.last("simplelogging").get("message")));
        answer(receipt, scan("http://example.com/r"));
        assertEquals("http://example.com/r", next(receipt, DisplayUrl.class).getStringExtra("url"));

        receipt = receiptScanning();
        // Non-URL text starts a reader: the request sends the scanned text as device along with
        // the stored hexcode, and the answer's message is shown.
        answer(receipt, scan("BAY-1"));
        waitFor(() -> "Bay 1 is started.".equals(message()));
        assertEquals("A1B2", server.last("startreader").get("hexcode"));
        assertEquals("BAY-1", server.last("startreader").get("device"));
        // Dismissing that message returns to MainActivity.
        tap(DialogInterface.BUTTON_POSITIVE);
        next(receipt, MainActivity.class);

        // With an empty hexcode, the request still carries the stored mobile number.
        prefs.edit().putString("hexcode", "").commit();
        receipt = receiptScanning();
        answer(receipt, scan("BAY-2"));
        waitFor(() -> server.last("startreader") != null && "BAY-2".equals(server.last("startreader").get("device")));
        assertEquals("0701", server.last("startreader").get("mobile"));

        // A reply that is not JSON ends in the generic error message.
        server.answer("startreader", "not json");
        receipt = receiptScanning();
        answer(receipt, scan("BAY-3"));
        waitFor(() -> app.getString(R.string.somethingWrong).equals(message()));
    }
}
