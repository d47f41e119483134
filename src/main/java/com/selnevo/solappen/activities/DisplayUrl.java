/*
 * Shows a web page in a WebView and routes navigation so that special URLs start native screens or
 * outside apps instead of loading in place. onCreate reads colors and the site host from the
 * shared preferences file, keeps the optional payment extras, and passes the starting URL to
 * handleUri when a connection test succeeds. Every later link the page follows also goes through
 * handleUri by way of CustomWebViewClient. handleUri records the last plain web URL in
 * lastHandledUrl, which onActivityResult later extends with scanned text before feeding the result
 * back into handleUri. onBackPressed hands the saved payment extras back to PaymentOptions, and
 * AsyncSimpleLoggingRequest sends short log messages to the site's API off the main thread.
 */
package com.selnevo.solappen.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selnevo.solappen.R;
import com.selnevo.solappen.activities.classes.InputStreamToString;
import com.selnevo.solappen.activities.classes.TestInternetConnection;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Activity that owns one WebView; all URL decisions go through handleUri, whether they come from
 * the launching intent, the page itself or a scan result.
 */
public class DisplayUrl extends AppCompatActivity {

    public static final String TAG = "DisplayUrl";
    /**
     * Request code given to startActivityForResult for the scan screen; onActivityResult ignores
     * results carrying any other code.
     */
    private static final int SCAN_REQUEST = 2;
    private SharedPreferences prefs;
    private String filename = null;
    private WebView internetWindow;
    private RelativeLayout rlLoadingPanel;
    private String lastHandledUrl;
    private String siteUrl;
    /**
     * Non-null only when the activity was started with a "backUrl" extra; onBackPressed uses it to
     * choose between PaymentOptions and MainActivity.
     */
    private String backUrl;
    /**
     * This field and the payment fields below are read from the intent only so that onBackPressed
     * can pass them back unchanged.
     */
    private int showVat;
    private int balanceEvent;
    private float price;
    private float vat;
    private float discount;
    private int supplierId;
    private String supplierName;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.information);
        final Intent intent = getIntent();
        // Name of the preferences file that the colors, "site", "LoginUrl" and "number" keys are
        // read from or written to.
        filename = getString(R.string.packageName) + ".save";
        prefs = getSharedPreferences(filename, MODE_PRIVATE);
        // An empty string means no color was stored; any non-empty value must be a string
        // Color.parseColor accepts.
        String AppActionBarColor = prefs.getString("AppTopBarColor", "");
        //add actionBar
        final ActionBar ab = getSupportActionBar();
        String color = prefs.getString("AppTextColor", "");
        if (ab != null) {

            if (AppActionBarColor.length() > 0)
                ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor(AppActionBarColor)));

            // The title is wrapped in a font tag so the action bar shows it in the stored text
            // color.
            if (color.length() > 0) {
                // Html.fromHtml with a flags argument exists only from API 24, so older devices
                // use the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ab.setTitle(Html.fromHtml("<font color=" + color + ">" + intent.getStringExtra("title") + "</font>", Html.FROM_HTML_MODE_LEGACY));
                } else {
                    ab.setTitle(Html.fromHtml("<font color=" + color + ">" + intent.getStringExtra("title") + "</font>"));
                }
            } else
                ab.setTitle(intent.getStringExtra("title"));
        } else
            this.setTitle(intent.getStringExtra("title"));

        internetWindow = findViewById(R.id.wvInformation);
        rlLoadingPanel = findViewById(R.id.loadingPanel);

        siteUrl = prefs.getString("site", "");

        // Falls back to the string resource when no site was saved in preferences.
        if (siteUrl.length() <= 0)
            siteUrl = getResources().getString(R.string.siteUrl);

        // Payment extras are read only when "backUrl" is present; missing numeric extras become 0.
        if (intent.hasExtra("backUrl")) {
            backUrl = intent.getStringExtra("backUrl");

            showVat = intent.getIntExtra("showVat", 0);
            balanceEvent = intent.getIntExtra("balanceEvent", 0);
            price = intent.getFloatExtra("price", 0);
            supplierId = intent.getIntExtra("supplierId", 0);
            supplierName = intent.getStringExtra("supplierName");

            final float VAT = 1.25f;

            // VAT is used only as the default when the intent carries no "vat" extra.
            vat = intent.getFloatExtra("vat", VAT);
            discount = intent.getFloatExtra("discount", 0);
        }

        // Without a "url" extra the same internet-required dialog is shown as when offline, and OK
        // leads to MainActivity.
        if (intent.hasExtra("url")) {
            String pageUrl = intent.getStringExtra("url");

            Log.d(TAG, pageUrl);

            // The client and JavaScript are set before the first URL is handled, so links the page
            // follows afterwards also reach handleUri.
            if (new TestInternetConnection().isConnected(DisplayUrl.this)) {
                internetWindow.setWebViewClient(new CustomWebViewClient());
                internetWindow.getSettings().setJavaScriptEnabled(true);
                if (pageUrl != null) {
                    Uri url = Uri.parse(pageUrl);
                    // The return value is ignored here; for an ordinary URL handleUri calls
                    // loadUrl itself.
                    handleUri(url, internetWindow);
                } else {
                    Log.d(TAG, "URL is empty, going back to start");
                    //go to main activity
                    Intent startAgain = new Intent(this, MainActivity.class);
                    startActivity(startAgain);
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.internetAccessRequired));
                builder.setMessage(getString(R.string.internetAccessRequiredForTask));
                // Not cancelable, so the dialog can only be closed with OK, which always starts
                // MainActivity.
                builder.setCancelable(false);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent startAgain = new Intent(DisplayUrl.this, MainActivity.class);
                        startActivity(startAgain);
                    }
                });
                AlertDialog requestInternet = builder.create();
                requestInternet.show();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.internetAccessRequired));
            builder.setMessage(getString(R.string.internetAccessRequiredForTask));
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent startAgain = new Intent(DisplayUrl.this, MainActivity.class);
                    startActivity(startAgain);
                }
            });
            AlertDialog requestInternet = builder.create();
            requestInternet.show();
        }
    }

    /**
     * super.onBackPressed is not called, so this method never finishes the activity; it only
     * starts another screen on top.
     */
    @Override
    public void onBackPressed() {
        if (backUrl != null && backUrl.length() > 0) {
            Intent paymentOptions = new Intent(DisplayUrl.this, PaymentOptions.class);
            paymentOptions.putExtra("backUrl", backUrl);
            paymentOptions.putExtra("showVat", showVat);
            paymentOptions.putExtra("balanceEvent", balanceEvent);
            paymentOptions.putExtra("price", price);
            paymentOptions.putExtra("vat", vat);
            paymentOptions.putExtra("discount", discount);
            paymentOptions.putExtra("supplierId", supplierId);
            paymentOptions.putExtra("supplierName", supplierName);
            // "agAbm" is always false when PaymentOptions is reached from here.
            paymentOptions.putExtra("agAbm", false);

            DisplayUrl.this.startActivity(paymentOptions);
        } else {
            Intent mainactivity = new Intent(DisplayUrl.this, MainActivity.class);
            DisplayUrl.this.startActivity(mainactivity);
        }
    }

    /**
     * Builds a send intent with a single recipient; the message/rfc822 type limits the choice to
     * apps that declare mail handling.
     */
    private Intent emailIntent(Context context, String address) {
        Intent intent = new Intent(Intent.ACTION_SEND);

        String[] recipients = {address};
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);

        intent.setType("message/rfc822");

        return intent;
    }

    /**
     * Returns true when the URL was dealt with natively and the WebView should not load it, false
     * otherwise. Branches are tested in order and the first match wins, so a path holding both
     * "/receipt/" and "jump/true" goes to the PDF branch. The mailto and intent branches return
     * false after acting, and the final branch loads the URL itself before returning false.
     */
    private boolean handleUri(Uri url, WebView view) {
        String host = url.getHost();
        String path = url.getPath();
        String schema = url.getScheme();
        String query = url.getQuery();

        //if regular url --> update lastHandledUrl
        if ((schema != null) && ((schema.equalsIgnoreCase("HTTP")) || (schema.equalsIgnoreCase("HTTPS"))) && ((query == null || !query.contains("APP://")) && (path == null || !path.contains("APP://")))) {
            lastHandledUrl = url.toString();
        }

        Log.d("last handled URL", "" + lastHandledUrl);
        Log.d("host", "" + host);
        Log.d("path", "" + path);
        Log.d("schema", "" + schema);
        Log.d("query", "" + query);

        if ((path != null) && (path.contains("/RegisterMobile/"))) {
            String[] paths = path.split("/");
            Uri redirectUri = null;
            for (int i = 0; i + 1 < paths.length; i += 2) {
                if (paths[i].equalsIgnoreCase("RegisterMobile")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("number", paths[i + 1]);
                    editor.apply();
                } else if (paths[i].equalsIgnoreCase("Redirect")) {
                    if (paths[i + 1].contains("http") || paths[i + 1].contains("https")) {
                        redirectUri = Uri.parse(paths[i + 1]);
                    } else {
                        redirectUri = Uri.parse("APP:///" + paths[i + 1] + "/");
                    }
                }
            }
            if (redirectUri != null) {
                handleUri(redirectUri, internetWindow);
            }
            // True even when no redirect was found, so the WebView never loads the registration
            // URL itself.
            return true;

        } else if ((schema != null) && (schema.equals("swish") || schema.equals("bankid"))) {
            // These two schemes are handed to whichever installed app claims them, as a browsable
            // view intent.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.setData(url);
            startActivity(i);
            return true;

            //Handle google play links from browser
        } else if ((host != null) && (host.contains("play.google.com"))) {
            Log.d(TAG, "Host contains \"play.google.com\"");
            String temp = query;

            if ((query.contains("/jump/true/"))) {
                Log.d(TAG, "Host also contains \"/jump/true/\"");
                temp = query.replace("/jump/true/", "");
            }
            if ((query.contains("&jump=true"))) {
                Log.d(TAG, "Host also contains \"&jump=true\"");
                temp = query.replace("&jump=true", "");
            }
            temp = "market://details?" + temp;

            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(temp)));
            } catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW, url));
            }
            return true;

            // Handle mailto links
        } else if ((schema != null) && (schema.equals("mailto"))) {
            Log.d(TAG, "Scheme is \"mailto\"");
            // MailTo.parse needs the mailto: prefix, which the scheme check guarantees; only the
            // To field is passed on, so any subject or body in the link is dropped.
            startActivity(emailIntent(DisplayUrl.this, MailTo.parse(url.toString()).getTo()));
            view.reload();
            return false;

            // Handle intent links from browser
        } else if ((schema != null) && (schema.equals("intent"))) {
            Log.d(TAG, "Scheme is \"intent\"");
            try {
                Context context = view.getContext();
                Intent intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Loading is stopped before leaving, so the WebView does not keep trying to fetch
                // the intent URL.
                view.stopLoading();

                // if an activity can handle this intent
                if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    context.startActivity(intent);
                } else {
                    // try the fallback url
                    view.loadUrl(intent.getStringExtra("browser_fallback_url"));
                }
            } catch (URISyntaxException e) {
                // A URL that cannot be parsed is only logged and the method still returns false.
                Log.e("DisplayURL", "Can't resolve intent://", e);
            }
            return false;

            //Handle PDF and delivery_notes
        } else if ((path != null) && ((path.contains("/receipt/")) || (path.contains("delivery-note")) || (path.contains(".pdf")))) {
            // Substring tests, so ".pdf" or "/receipt/" anywhere in the path selects this branch.
            Log.d(TAG, "Path contains \"/receipt/\" OR \"delivery-note\" OR \".pdf\"");

            //If gDrive exists, use it for pdf
            if (isCallable("com.google.android.apps.docs")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(url, "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                Intent chooser = Intent.createChooser(intent, "PDF");

                try {
                    startActivity(chooser);
                    return true;
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://docs.google.com/viewer?url=" + Uri.encode(url.toString()))));
                    return true;
                }
            } else {
                //If gDrive does not exist, use google docs instead
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://docs.google.com/viewer?url=" + Uri.encode(url.toString()))));
                return true;
            }

        } else if (((path != null) && ((path.contains("jump/true")) || (path.contains("jump=true")) || (path.contains("swish-webpay")))) || ((query != null) && ((query.contains("jump/true")) || (query.contains("jump=true"))))) { //Handle external pages to open on Browser
            // Pages carrying a jump marker are opened in an outside browser after the marker is
            // stripped from the full URL string.
            Log.d(TAG, "(Path contains \"jump/true\" OR \"jump=true\" OR \"swish-webpay\") OR query contains \"jump/true\" OR \"jump=true\"");
            String temp = url.toString();

            if (((path != null) && (path.contains("jump/true"))) || ((query != null) && (query.contains("jump/true")))) {
                if (((path != null) && (path.startsWith("/jump/") && (path.length() > 11))) || ((query != null) && (query.startsWith("/jump/") && (query.length() > 11)))) {
                    temp = temp.replace("/jump/true", "");
                } else {
                    temp = temp.replace("/jump/true/", "");
                }
            }

            // Only the "&jump=true" form is removed, so ?a=1&jump=true becomes ?a=1, while a
            // leading ?jump=true is kept.
            if (((path != null) && (path.contains("&jump=true"))) || ((query != null) && (query.contains("&jump=true")))) {
                temp = temp.replace("&jump=true", "");
            }

            // A failed start is only logged; true is still returned, so the WebView never loads
            // this page.
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setData(Uri.parse(temp));
                startActivity(i);
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
            return true;

        } else if ((host != null) && (host.contains("epayment.nets.eu"))) {
            Log.d(TAG, "Host contains \"epayment.nets.eu\"");
            // Same marker stripping as the branch above for the payment host, but only the path is
            // checked.
            String temp = url.toString();

            if ((path.contains("jump/true"))) {
                if (path.startsWith("/jump/") && (path.length() > 11)) {
                    temp = temp.replace("/jump/true", "");
                } else {
                    temp = temp.replace("/jump/true/", "");
                }
            }

            if ((path.contains("&jump=true"))) {
                temp = temp.replace("&jump=true", "");
            }

            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setData(Uri.parse(temp));
                startActivity(i);
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
            return true;

            //Handle Scan from page. (Plus add url)
        } else if ((path != null) && (path.contains("/ScanQR/"))) {
            Intent newIntent = new Intent(this, ScanQRCode.class);
            // The scan outcome comes back in onActivityResult under SCAN_REQUEST.
            startActivityForResult(newIntent, SCAN_REQUEST);
            return true;

            //Return to MainActivity
        } else if ((path != null) && (path.contains("/BackToApp/"))) {
            Log.d(TAG, "Path contains \"/BackToApp/\"");
            Intent startAgain = new Intent(this, MainActivity.class);
            startActivity(startAgain);
            return true;

        } else if (((path != null) && ((path.contains("/Login/")) || (path.contains("/CreateAccount/"))))) { //Handle Create Account and Login local pages
            Log.d(TAG, "Path contains \"/Login/\" OR \"/CreateAccount/\"");
            String loginUrl = prefs.getString("LoginUrl", "");
            Intent loginRegistrationAccess = new Intent(DisplayUrl.this, DisplayUrl.class);
            loginRegistrationAccess.putExtra("url", "http://" + siteUrl + loginUrl);
            if (path.contains("/CreateAccount/")) {
                loginRegistrationAccess.putExtra("title", DisplayUrl.this.getString(R.string.create_account));
            } else {
                loginRegistrationAccess.putExtra("title", DisplayUrl.this.getString(R.string.login));
            }
            DisplayUrl.this.startActivity(loginRegistrationAccess);
            return true;

        } else if ((path != null) && (path.contains("/BuyBalance/"))) { //Handle stored value (sv) purchases
            Log.d(TAG, "Path contains \"/BuyBalance/\"");
            // Stored-value purchases go to the Balance screen instead of the web page.
            Intent i = new Intent(this, Balance.class);
            startActivity(i);
            return true;

        } else {
            Log.d(TAG, "There is nothing special about this URL");
            // Anything unmatched loads in this WebView, which also updates nothing else beyond the
            // lastHandledUrl set above.
            internetWindow.loadUrl(url.toString());
        }

        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the intent that getIntent returns; onCreate does not run again, so no new page
        // is loaded here.
        setIntent(intent);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a missing package, which ends in false;
     * otherwise the result reflects whether the app is enabled.
     */
    private boolean isCallable(String packageName) {
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            return applicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d(TAG, "onActivityResult()");
        // Only results for SCAN_REQUEST with RESULT_OK are handled; a cancelled scan does nothing.
        if (requestCode == SCAN_REQUEST) {
            if (resultCode == RESULT_OK) {
                if (intent != null) {
                    // A missing "Type" extra reads as 0 and ends in the invalid-code dialog of the
                    // final else branch.
                    int scanType = intent.getIntExtra("Type", 0);
                    Log.d("Current URL", "" + lastHandledUrl);
                    if (scanType == 8) {
                        String url = intent.getStringExtra("Url");
                        String urlDisplayValue = intent.getStringExtra("UrlDisplayValue");
                        String urlRawValue = intent.getStringExtra("UrlRawValue");
                        String urlTitle = intent.getStringExtra("Url_Title");
                        if (url.length() > 0) {
                            //Do nothing, variable already contains correct value
                        } else if (urlDisplayValue.length() > 0) {
                            url = urlDisplayValue;
                        } else if (urlRawValue.length() > 0) {
                            url = urlRawValue;
                        } else {
                            url = "";
                        }

                        if (url.length() > 0) {
                            // The scanned URL opens in a new DisplayUrl rather than in this
                            // WebView.
                            Intent myIntent = new Intent(DisplayUrl.this, DisplayUrl.class);
                            myIntent.putExtra("url", url);
                            myIntent.putExtra("title", urlTitle);
                            DisplayUrl.this.startActivity(myIntent);


                        } else {
                            if (new TestInternetConnection().isConnected(DisplayUrl.this)) {
                                try {
                                    // The message is sent only when online, to the site's simple
                                    // logging endpoint with the stored "number"; the text is
                                    // URL-encoded as UTF-8 and any failure is just printed.
                                    new AsyncSimpleLoggingRequest().execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + prefs.getString("number", "") + "&message=" + URLEncoder.encode("Skanning klar, resultat saknar URL." + url, "utf-8"));
                                } catch (Exception t) {
                                    t.printStackTrace();
                                }
                            }
                            // The dialog's OK button only dismisses it; the current page stays as
                            // it was.
                            AlertDialog.Builder builder = new AlertDialog.Builder(DisplayUrl.this);
                            builder.setTitle(getString(R.string.invalidQR));
                            builder.setMessage(getString(R.string.somethingWrong));
                            builder.setCancelable(false);
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            AlertDialog errorDialog = builder.create();
                            errorDialog.show();
                        }
                    } else if (scanType == 7) {
                        String scannedText = intent.getStringExtra("Text");
                        if (scannedText.length() > 0) {
                            Uri uri = Uri.parse(lastHandledUrl + "/scanned/" + scannedText);
                            if (new TestInternetConnection().isConnected(DisplayUrl.this)) {
                                try {
                                    new AsyncSimpleLoggingRequest().execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + prefs.getString("number", "") + "&message=" + URLEncoder.encode("uri temp: " + uri.toString(), "utf-8"));
                                } catch (Exception t) {
                                    t.printStackTrace();
                                }
                            }
                            handleUri(uri, internetWindow);
                        } else {
                            if (new TestInternetConnection().isConnected(DisplayUrl.this)) {
                                try {
                                    new AsyncSimpleLoggingRequest().execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + prefs.getString("number", "") + "&message=" + URLEncoder.encode("Skanning klar, resultat saknar text." + scannedText, "utf-8"));
                                } catch (Exception t) {
                                    t.printStackTrace();
                                }
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(DisplayUrl.this);
                            builder.setTitle(getString(R.string.invalidQR));
                            builder.setMessage(getString(R.string.somethingWrong));
                            builder.setCancelable(false);
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            AlertDialog errorDialog = builder.create();
                            errorDialog.show();
                        }
                    } else {
                        // Any scan type other than 8 or 7 is treated as an invalid code.
                        AlertDialog.Builder builder = new AlertDialog.Builder(DisplayUrl.this);
                        builder.setTitle(getString(R.string.invalidQR));
                        builder.setMessage(getString(R.string.somethingWrong));
                        builder.setCancelable(false);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        AlertDialog errorDialog = builder.create();
                        errorDialog.show();
                    }
                } else {
                    // A successful result without an intent is logged to the site and reported as
                    // an invalid code.
                    if (new TestInternetConnection().isConnected(DisplayUrl.this)) {
                        try {
                            new AsyncSimpleLoggingRequest().execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + prefs.getString("number", "") + "&message=" + URLEncoder.encode("Skanning klar, intent saknas.", "utf-8"));

                        } catch (Exception t) {
                            t.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.invalidQR));
                    builder.setMessage(getString(R.string.somethingWrong));
                    builder.setCancelable(false);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog errorDialog = builder.create();
                    errorDialog.show();
                }
            }
        }
    }

    /**
     * Routes every navigation the page starts through handleUri and hides the loading panel once a
     * page is done.
     */
    private class CustomWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            return handleUri(uri, view);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            return handleUri(url, view);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the panel after a page finishes; nothing shown here makes it visible again.
            rlLoadingPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the first argument as a URL on a background thread and logs the response body back
     * on the main thread.
     */
    private class AsyncSimpleLoggingRequest extends AsyncTask<String, Void, String> {

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null result, meaning no request or a failed read, is not logged.
            if (result != null) {

                Log.d("simple logging", result);

            }
        }

        @Override
        protected String doInBackground(String... string) {
            String result = null;

            // A null or empty URL string returns null without any network access.
            if (string[0] != null && string[0].length() >= 1) {
                try {
                    URL linkApi = new URL(string[0]);
                    URLConnection connection = linkApi.openConnection();

                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    try {
                        // Any read failure returns null; the finally block closes the stream on
                        // both paths.
                        result = new InputStreamToString().convertStreamToString(in);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    } finally {
                        in.close();
                    }
                    if (result == null) {
                        return null;
                    }
                } catch (MalformedURLException e1) {
                    // Malformed URLs and I/O errors are only printed, and result is returned as it
                    // stands, which is null unless a body was read first.
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } else {
                return null;
            }
            return result;
        }
    }
}
