/*
 * Tests DisplayUrl, the web page screen. It shows a page with the saved bar and text colours and a
 * loading panel until the page finishes. With no url or no network it sends the user back to the
 * start screen through a dialog. Every link the page opens passes through its WebViewClient, which
 * either starts another activity or intent or loads the link in place. Back goes to PaymentOptions
 * when a backUrl was given, else to MainActivity.
 */
package com.selnevo.solappen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selnevo.solappen.activities.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class DisplayUrlTest extends AppTest {

    /**
     * Builds DisplayUrl with the given extras and takes it through setup, which loads the page or
     * shows a dialog.
     */
    private static DisplayUrl open(Intent intent) {
        return Robolectric.buildActivity(DisplayUrl.class, intent).setup().get();
    }

    @Test
    public void showsThePageWithTitleAndColours() {
        // Colours are read from the same preferences file as "site", so they are saved before the
        // screen opens.
        prefs.edit().putString("AppTopBarColor", "#112233").putString("AppTextColor", "#FF0000").commit();
        DisplayUrl page = open(new Intent().putExtra("url", "http://shop/page").putExtra("title", "Shop"));
        Spanned title = (Spanned) page.getSupportActionBar().getTitle();
        assertEquals("Shop", title.toString());
        // The title text carries a ForegroundColorSpan in the text colour: "#FF0000" is Color.RED.
        assertEquals(Color.RED, title.getSpans(0, 4, ForegroundColorSpan.class)[0].getForegroundColor());
        // The bar colour is only readable from the action bar container's private mBackground
        // field. "#112233" has no alpha part, so it parses to opaque 0xFF112233.
        ColorDrawable bar = ReflectionHelpers.getField(page.findViewById(androidx.appcompat.R.id.action_bar_container), "mBackground");
        assertEquals(0xFF112233, bar.getColor());
        WebView web = page.findViewById(R.id.wvInformation);
        assertEquals("http://shop/page", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.findViewById(R.id.loadingPanel).getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://shop/page");
        // Finishing the page is what hides the loading panel.
        assertEquals(View.GONE, page.findViewById(R.id.loadingPanel).getVisibility());
    }

    @Test
    public void noUrlOrNoConnectionReturnsToTheStartScreen() {
        // With no "url" extra the dialog title says internet access is required; its positive
        // button returns to the start screen.
        DisplayUrl page = open(new Intent());
        assertEquals(app.getString(R.string.internetAccessRequired), shadowOf(dialog()).getTitle());
        tap(DialogInterface.BUTTON_POSITIVE);
        next(page, MainActivity.class);

        // With no active network the app reports no connection, and this case shows a different
        // message.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        page = open(new Intent().putExtra("url", "http://shop/page"));
        assertEquals(app.getString(R.string.internetAccessRequiredForTask), shadowOf(dialog()).getMessage());
        tap(DialogInterface.BUTTON_POSITIVE);
        next(page, MainActivity.class);
    }

    /**
     * Turns a started intent into one line for comparison. An explicit intent gives the simple
     * class name and its url and title extras, printing "null" when they are missing. A send
     * intent gives the first mail recipient, and anything else gives its action and data.
     */
    private static String describe(Intent started) {
        if (started.getComponent() != null) {
            String name = started.getComponent().getClassName();
            return name.substring(name.lastIndexOf('.') + 1) + " " + started.getStringExtra("url") + " " + started.getStringExtra("title");
        }
        if (Intent.ACTION_SEND.equals(started.getAction())) {
            return "mail to " + started.getStringArrayExtra(Intent.EXTRA_EMAIL)[0];
        }
        return started.getAction() + " " + started.getData();
    }

    @Test
    public void linksGoWhereTheyBelong() throws Exception {
        prefs.edit().putString("LoginUrl", "/login/").commit();
        DisplayUrl page = open(new Intent().putExtra("url", "http://shop/page"));
        WebView web = page.findViewById(R.id.wvInformation);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String view = Intent.ACTION_VIEW + " ";
        // Each pair is a link and the one start it must cause. A payment scheme opens a view
        // intent as it is, and a store link becomes a market link without its jump parameter. A
        // mail link opens a send intent, and a receipt opens a document viewer with the address
        // url-encoded. Jump markers are stripped from both the path and the query, and a payment
        // host passes unchanged. BackToApp returns to the start screen, Login and CreateAccount
        // open DisplayUrl titled to match, and BuyBalance opens Balance. RegisterMobile also
        // stores the number before it follows its redirect.
        String[][] cases = {
                {"swish://paymentrequest?token=1", view + "swish://paymentrequest?token=1"},
                {"https://play.google.com/store/apps/details?id=com.x&jump=true", view + "market://details?id=com.x"},
                {"mailto:info@example.com", "mail to info@example.com"},
                {"http://shop/receipt/12", view + "http://docs.google.com/viewer?url=http%3A%2F%2Fshop%2Freceipt%2F12"},
                {"http://shop/pay/jump/true/", view + "http://shop/pay"},
                {"http://shop/pay?a=1&jump=true", view + "http://shop/pay?a=1"},
                {"https://epayment.nets.eu/t?x=1", view + "https://epayment.nets.eu/t?x=1"},
                {"http://shop/BackToApp/", "MainActivity null null"},
                {"http://shop/Login/", "DisplayUrl http://" + server.site() + "/login/ " + app.getString(R.string.login)},
                {"http://shop/CreateAccount/", "DisplayUrl http://" + server.site() + "/login/ " + app.getString(R.string.create_account)},
                {"http://shop/BuyBalance/", "Balance null null"},
                {"http://shop/app/RegisterMobile/0701234567/Redirect/BackToApp", "MainActivity null null"}};
        // Each link must start exactly one activity; the first assertion argument names the
        // failing link.
        for (String[] c : cases) {
            client.shouldOverrideUrlLoading(web, c[0]);
            assertEquals(c[0], c[1], describe(shadowOf(page).getNextStartedActivity()));
        }
        // The RegisterMobile link saved the number from its path under "number".
        assertEquals("0701234567", prefs.getString("number", ""));

        // A link no rule matches is loaded in the web view instead of starting anything.
        client.shouldOverrideUrlLoading(web, "http://shop/other");
        assertEquals("http://shop/other", shadowOf(web).getLastLoadedUrl());
        // A link without a scheme is loaded as it is.
        client.shouldOverrideUrlLoading(web, "shop/plain");
        assertEquals("shop/plain", shadowOf(web).getLastLoadedUrl());
        String app = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;S.browser_fallback_url=http%3A%2F%2Ffallback%2F;end";
        client.shouldOverrideUrlLoading(web, app);
        // No installed app handles the intent URI, so its url-encoded browser_fallback_url is
        // decoded and loaded in the page.
        assertEquals("http://fallback/", shadowOf(web).getLastLoadedUrl());
        // Registers an app for exactly that intent, with the browsable category added, so the same
        // link now resolves.
        Intent resolvable = Intent.parseUri(app, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.example.scanner";
        scanner.activityInfo.name = "Scanner";
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(resolvable, scanner);
        client.shouldOverrideUrlLoading(web, app);
        // With a handler present, the intent URI starts a view intent on its own scheme instead of
        // loading the fallback.
        assertEquals(view + "zxing://scan/", describe(shadowOf(page).getNextStartedActivity()));
    }

    @Test
    public void backGoesToPaymentOptionsWithBackUrlElseToTheStartScreen() {
        // A page opened with a backUrl and the payment details that go with it.
        DisplayUrl page = open(new Intent().putExtra("url", "http://abm").putExtra("backUrl", "http://ag").putExtra("showVat", 1)
                .putExtra("balanceEvent", 921).putExtra("price", 10f).putExtra("vat", 1.25f).putExtra("discount", 2f)
                .putExtra("supplierId", 3).putExtra("supplierName", "Sun"));
        page.onBackPressed();
        // Back passes every payment extra on to PaymentOptions unchanged.
        Intent options = next(page, PaymentOptions.class);
        assertEquals("http://ag", options.getStringExtra("backUrl"));
        assertEquals(1, options.getIntExtra("showVat", 0));
        assertEquals(921, options.getIntExtra("balanceEvent", 0));
        assertEquals(10f, options.getFloatExtra("price", 0), 0);
        assertEquals(1.25f, options.getFloatExtra("vat", 0), 0);
        assertEquals(2f, options.getFloatExtra("discount", 0), 0);
        assertEquals(3, options.getIntExtra("supplierId", 0));
        assertEquals("Sun", options.getStringExtra("supplierName"));
        // agAbm is checked against a default of true, so a missing extra would also fail.
        assertEquals(false, options.getBooleanExtra("agAbm", true));

        // Without a backUrl, back goes to the start screen.
        page = open(new Intent().putExtra("url", "http://shop/page"));
        page.onBackPressed();
        next(page, MainActivity.class);
    }
}
