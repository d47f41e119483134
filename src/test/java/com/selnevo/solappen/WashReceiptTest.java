/*
 * Robolectric tests of the WashReceipt screen, using the prefs, app, server and helpers that
 * AppTest supplies. One checks the products line, the colours, the title and the way back; the
 * other checks the server request and that no dialog is shown.
 */
package com.selnevo.solappen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.selnevo.solappen.activities.MainActivity;
import com.selnevo.solappen.activities.WashReceipt;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class WashReceiptTest extends AppTest {

    @Test
    public void showsTheProductsAndGoesBackToTheStartScreen() {
        prefs.edit().putString("AppTopBarColor", "#112233").commit();
        WashReceipt receipt = Robolectric.buildActivity(WashReceipt.class,
                new Intent().putExtra("products", new String[]{"Basic", "", "Wax"})).setup().get();
        assertEquals("You bought Basic, Wax. Enjoy!", ((TextView) receipt.findViewById(R.id.tvWashProgram)).getText().toString());
        assertEquals(app.getColor(R.color.appBackgroundcolor),
                ((ColorDrawable) receipt.findViewById(R.id.RelativeLayoutWashReceipt).getBackground()).getColor());
        assertEquals(app.getString(R.string.tvAppHeadlineWashReceipt), receipt.getSupportActionBar().getTitle());
        receipt.onBackPressed();
        next(receipt, MainActivity.class);

        // Without a products extra, the programme line is hidden (GONE) instead of shown empty.
        receipt = Robolectric.buildActivity(WashReceipt.class).setup().get();
        assertEquals(View.GONE, receipt.findViewById(R.id.tvWashProgram).getVisibility());
    }

    @Test
    public void withoutAnAbmNothingIsOffered() {
        // The answer body repeats the resource name before ~, the form this test gives the app for
        // the NOABM case.
        server.answer("checkabmandentryiwash", "checkabmandentryiwash~NOABM");
        prefs.edit().putString("number", "0701").putString("countryCode", "46").commit();
        // The request to the server is sent off the main thread, so waitForAsyncTasks() must
        // finish before the logged parameters are read.
        Robolectric.buildActivity(WashReceipt.class, new Intent().putExtra("statisticalEvent", 5)).setup();
        waitForAsyncTasks();
        // The stored countryCode and number must reach the server as countrycode and mobile.
        assertEquals("46", server.last("checkabmandentryiwash").get("countrycode"));
        assertEquals("0701", server.last("checkabmandentryiwash").get("mobile"));
        // No dialog at all shows that nothing was offered.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
