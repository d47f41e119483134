/*
 * Shows a wash receipt listing the purchased products and, when started with a positive
 * statistical event id, asks the server over HTTP whether to offer a follow-up scan dialog.
 * onCreate reads intent extras and the private preferences file, then starts
 * AsyncCheckAbmAndEntryIwashRequest. An OK reply opens a dialog whose scan button launches
 * ScanQRCode for a result. onActivityResult then either opens DisplayUrl for a scanned URL or
 * sends a startreader request whose JSON reply is shown in a dialog. The prefs, mobile and hexcode
 * fields are filled in onCreate and must be set before any of these callbacks run.
 */
package com.selnevo.solappen.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.selnevo.solappen.R;
import com.selnevo.solappen.activities.classes.InputStreamToString;
import com.selnevo.solappen.activities.classes.TestInternetConnection;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request is a plain query string against the stored site preference, falling back to the
 * siteUrl resource when that preference is empty. Each request uses a new AsyncTask instance
 * because an AsyncTask can be executed only once.
 */
public class WashReceipt extends AppCompatActivity{
    /**
     * Request code passed to startActivityForResult when opening ScanQRCode; onActivityResult acts
     * only on results that carry this code.
     */
    private static final int SCAN_REQUEST = 1;
    private SharedPreferences prefs;
    /**
     * Preferences file name, built in onCreate from the packageName resource plus a .save suffix;
     * it stays null until then.
     */
    private String filename = null;
    /**
     * Stored phone number read in onCreate; it becomes the mobile query parameter of the
     * startreader request when no hexcode is stored.
     */
    private String mobile = null;
    /**
     * Stored hexcode read in onCreate; when non-empty it takes precedence over mobile in the
     * startreader request.
     */
    private String hexcode = null;
    private TextView tvWashProgram;
    /**
     * Taken from the statisticalEvent extra, defaulting to 0; only a value above 0 triggers the
     * server check in onCreate.
     */
    private int statisticalEventID;

    /**
     * Starts MainActivity in place of the default back handling; super is not called, so this
     * method does not finish the activity.
     */
    @Override
    public void onBackPressed(){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wash_receipt);

        RelativeLayout relativeLayout = findViewById(R.id.RelativeLayoutWashReceipt);
        relativeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.appBackgroundcolor));
        // The text view is looked up before the extras are read because the products branch below
        // either fills it or hides it.
        tvWashProgram = findViewById(R.id.tvWashProgram);

        final Intent intentExtra = getIntent();
        String[] products = intentExtra.getStringArrayExtra("products");
        statisticalEventID = intentExtra.getIntExtra("statisticalEvent", 0);
        // The first product is used as is, even if empty; later entries are appended after a comma
        // only when non-null and non-empty, so {"Basic", null, "", "Wax"} gives "Basic, Wax". With
        // a null or empty array the text view is hidden instead.
        if (products != null && products.length > 0){
            String washProgramsToDisplay = products[0];
            for (int i = 1; i < products.length; i++){
                if (products[i] != null && products[i].length() >= 1){
                    washProgramsToDisplay += ", " + products[i];
                }
            }
            // part2 is appended with no separating space, so any spacing has to come from that
            // string resource.
            tvWashProgram.setText(getString(R.string.wash_receipt_part1) + " " + washProgramsToDisplay + getString(R.string.wash_receipt_part2));
        }
        else{
            tvWashProgram.setVisibility(View.GONE);
        }

        filename = getString(R.string.packageName) + ".save";
        // Every key read below defaults to an empty string when it is absent from this file.
        prefs = WashReceipt.this.getSharedPreferences(filename, MODE_PRIVATE);

        String appTopBarColorString = prefs.getString("AppTopBarColor", "");
        ActionBar actionBar = getSupportActionBar();
        String appTextColor = prefs.getString("AppTextColor", "");
        if (actionBar != null){
            // A color is applied only when one is stored; a non-empty value must be a form
            // Color.parseColor accepts, such as #RRGGBB, or that call throws
            // IllegalArgumentException.
            if (appTopBarColorString.length() > 0){
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(appTopBarColorString)));
            }
            if (appTextColor.length() > 0){
                // The title is wrapped in a font tag to color it; API 24 and later take the flags
                // overload of Html.fromHtml, while older releases only have the single-argument
                // form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    actionBar.setTitle(Html.fromHtml("<font color=" + appTextColor + ">" + getString(R.string.tvAppHeadlineWashReceipt) + "</font>", Html.FROM_HTML_MODE_LEGACY));
                }
                else{
                    actionBar.setTitle(Html.fromHtml("<font color=" + appTextColor + ">" + getString(R.string.tvAppHeadlineWashReceipt) + "</font>"));
                }
            }
            else{
                actionBar.setTitle(getString(R.string.tvAppHeadlineWashReceipt));
            }
        }
        else{
            // Without a support action bar the plain activity title is used, and no stored colors
            // apply.
            setTitle(getString(R.string.tvAppHeadlineWashReceipt));
        }

        // countryCode is used only in the check request below, while mobile and hexcode are kept
        // in fields for the scan result handling.
        String countryCode = prefs.getString("countryCode", "");
        mobile = prefs.getString("number", "");
        hexcode = prefs.getString("hexcode", "");

        // A missing extra reads as 0, so no request is sent and the scan dialog can never appear.
        if (statisticalEventID > 0){
            String siteUrl = prefs.getString("site", "");
            if (siteUrl.length() <= 0){
                siteUrl = getResources().getString(R.string.siteUrl);
            }

            // The reply to this request is a plain tilde-separated string, parsed in
            // onPostExecute, not JSON.
            String url = "http://" + siteUrl + "/api/mobile.php?resource=checkabmandentryiwash&countrycode=" + countryCode + "&mobile=" + mobile;
            new AsyncCheckAbmAndEntryIwashRequest().execute(url);
        }
    }

    /**
     * Fetches the check reply as raw text off the main thread and, on an OK reply, offers a dialog
     * to scan a QR code.
     */
    private class AsyncCheckAbmAndEntryIwashRequest extends AsyncTask<String, Void, String>{
        @Override
        protected String doInBackground(String... params){
            String parameter = params[0];

            // Any failure, whether an empty argument, a bad URL, an I/O error or a stream
            // conversion error, ends as a null result, which onPostExecute ignores.
            if ((parameter != null) && (params[0].length() >= 1)){
                try{
                    URL url = new URL(parameter);
                    URLConnection urlConnection = url.openConnection();

                    // getInputStream sends the request and throws IOException when the connection
                    // fails, which lands in the outer catch.
                    InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                    String replyString;
                    try{
                        InputStreamToString inputStreamToString = new InputStreamToString();
                        replyString = inputStreamToString.convertStreamToString(inputStream);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        return null;
                    }
                    finally{
                        // Closing in finally releases the stream on both the success path and the
                        // conversion-failure path.
                        inputStream.close();
                    }

                    if (replyString == null){
                        return null;
                    }

                    return replyString;
                }
                catch (MalformedURLException e){
                    e.printStackTrace();
                }
                catch (IOException e){
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            if (result != null){
                // The expected reply shape is resource~status. "checkabmandentryiwash~OK" splits
                // into two parts and shows the dialog, while "checkabmandentryiwash~" splits into
                // one part, because split drops trailing empty strings, so nothing happens. Both
                // parts are compared case-insensitively.
                String[] messageParts = result.split("~");
                if (messageParts.length >= 2){
                    if (messageParts[0].equalsIgnoreCase("checkabmandentryiwash")){
                        if (messageParts[1].equalsIgnoreCase("OK")){
                            final AlertDialog.Builder builder = new AlertDialog.Builder(WashReceipt.this);
                            builder.setMessage(getString(R.string.washreceipt_message));
                            // The dialog cannot be dismissed with back or an outside tap, so the
                            // user has to pick one of the two buttons.
                            builder.setCancelable(false);
                            // This button only closes the dialog and leaves the user on the
                            // receipt.
                            builder.setPositiveButton(getString(R.string.washreceipt_tag), new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which){
                                }
                            });
                            // Logs the choice when online, then opens the scanner whether or not
                            // the connection check passed; the result comes back to
                            // onActivityResult under SCAN_REQUEST.
                            builder.setNegativeButton(getString(R.string.washreceipt_qr), new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which){
                                TestInternetConnection testInternetConnection = new TestInternetConnection();
                                if (testInternetConnection.isConnected(WashReceipt.this)){
                                    String siteUrl = prefs.getString("site", "");
                                    if (siteUrl.length() <= 0) {
                                        siteUrl = getResources().getString(R.string.siteUrl);
                                    }

                                    // Reads the number preference directly rather than the mobile
                                    // field; both come from the same key, so the values match.
                                    String url = "http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + prefs.getString("number", "") + "&message=Ska_skanna_QR-kod";
                                    new AsyncSimpleLoggingRequest().execute(url);
                                }
                                    Intent intent = new Intent(WashReceipt.this, ScanQRCode.class);
                                    startActivityForResult(intent, SCAN_REQUEST);
                                }
                            });
                            final AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Only SCAN_REQUEST results with RESULT_OK are handled, so a cancelled scan does nothing.
        switch (requestCode){
            case SCAN_REQUEST:
                if (resultCode == RESULT_OK){
                    if (data != null){
                        // The Type extra selects the branch. 8 reads the URL extras and 7 reads a
                        // Text extra. Any other value, including a missing extra read as 0, is
                        // ignored without feedback.
                        int receivedIntCode = data.getIntExtra("Type", 0);
                        String Text = "";
                        String UrlDisplayValue = "";
                        String UrlRawValue = "";
                        String Url = "";
                        String Url_Title = "";
                        if (receivedIntCode == 8){
                            Url = data.getStringExtra("Url");
                            UrlDisplayValue = data.getStringExtra("UrlDisplayValue");
                            UrlRawValue = data.getStringExtra("UrlRawValue");
                            Url_Title = data.getStringExtra("Url_Title");
                            String mUrlToDisplay = "";

                            // URL fallback order is Url, then UrlDisplayValue, then UrlRawValue.
                            // For example, with Url empty and UrlDisplayValue set, the display
                            // value is opened even if UrlRawValue is also set.
                            if (Url.length() > 0){
                                mUrlToDisplay = Url;
                            }
                            else{
                                if (UrlDisplayValue.length() > 0){
                                    mUrlToDisplay = UrlDisplayValue;
                                }
                                else{
                                    if (UrlRawValue.length() > 0){
                                        mUrlToDisplay = UrlRawValue;
                                    }
                                }
                            }
                            // A non-empty URL opens DisplayUrl with the URL and title. Otherwise
                            // the failure is logged when online and an invalid QR dialog is shown.
                            if (mUrlToDisplay.length() > 0){
                                Intent intent = new Intent(WashReceipt.this, DisplayUrl.class);
                                intent.putExtra("url", mUrlToDisplay);
                                intent.putExtra("title", Url_Title);
                                startActivity(intent);
                            }
                            else{
                                TestInternetConnection testInternetConnection = new TestInternetConnection();
                                if (testInternetConnection.isConnected(WashReceipt.this)){
                                    String siteUrl = prefs.getString("site", "");
                                    if (siteUrl.length() <= 0) {
                                        siteUrl = getResources().getString(R.string.siteUrl);
                                    }

                                    // The fixed message text is followed by mUrlToDisplay, which
                                    // is always empty in this branch.
                                    String url = "http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + prefs.getString("number", "") + "&message=Skanning_klar.Resultat_saknar_url." + mUrlToDisplay;
                                    new AsyncSimpleLoggingRequest().execute(url);
                                }
                                // The error dialog has a no-op OK button and no other way to
                                // cancel it, so the user stays on this screen.
                                AlertDialog.Builder builder = new AlertDialog.Builder(WashReceipt.this);
                                builder.setTitle(getString(R.string.invalidQR));
                                builder.setMessage(getString(R.string.somethingWrong));
                                builder.setCancelable(false);
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which){
                                    }
                                });
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            }
                        }
                        else if (receivedIntCode == 7){
                            Text = data.getStringExtra("Text");
                            // A non-empty Text starts the reader request. Unlike the logging
                            // calls, this request is not gated on the connection check, so an
                            // offline attempt ends in the generic error dialog from
                            // AsyncStartReaderRequest.
                            if (Text.length() > 0){
                                String siteUrl = prefs.getString("site", "");
                                if (siteUrl.length() <= 0){
                                    siteUrl = getResources().getString(R.string.siteUrl);
                                }

                                // Scanned text is untrusted, so it is encoded before going into the query
                                if ((hexcode != null) && (hexcode.length() > 0)){
                                    // When both are stored, hexcode is used over mobile; either
                                    // way the same encoded Text goes in the device parameter.
                                    String url = "http://" + siteUrl + "/api/mobile.php?resource=startreader&hexcode=" + hexcode + "&device=" + Uri.encode(Text);
                                    new AsyncStartReaderRequest().execute(url);
                                }
                                else{
                                    String url = "http://" + siteUrl + "/api/mobile.php?resource=startreader&mobile=" + mobile + "&device=" + Uri.encode(Text);
                                    new AsyncStartReaderRequest().execute(url);
                                }
                            }
                            else{
                                TestInternetConnection testInternetConnection = new TestInternetConnection();
                                if (testInternetConnection.isConnected(WashReceipt.this)){
                                    String siteUrl = prefs.getString("site", "");
                                    if (siteUrl.length() <= 0){
                                        siteUrl = getResources().getString(R.string.siteUrl);
                                    }

                                    // Text is empty in this branch, so the logged message is just
                                    // the fixed text.
                                    String url = "http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + prefs.getString("number", "") + "&message=Skanning_klar.Resultat_saknar_text." + Text;
                                    new AsyncSimpleLoggingRequest().execute(url);
                                }
                                AlertDialog.Builder builder = new AlertDialog.Builder(WashReceipt.this);
                                builder.setTitle(getString(R.string.invalidQR));
                                builder.setMessage(getString(R.string.somethingWrong));
                                builder.setCancelable(false);
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which){
                                    }
                                });
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            }
                        }
                    }
                    else{
                        // A RESULT_OK with no data Intent counts as a failed scan: it is logged
                        // when online and reported with the invalid QR dialog.
                        TestInternetConnection testInternetConnection = new TestInternetConnection();
                        if (testInternetConnection.isConnected(WashReceipt.this)){
                            String siteUrl = prefs.getString("site", "");
                            if (siteUrl.length() <= 0){
                                siteUrl = getResources().getString(R.string.siteUrl);
                            }

                            String url = "http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + prefs.getString("number", "") + "&message=Skanning_klar.Intent_saknas";
                            new AsyncSimpleLoggingRequest().execute(url);
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(WashReceipt.this);
                        builder.setTitle(getString(R.string.invalidQR));
                        builder.setMessage(getString(R.string.somethingWrong));
                        builder.setCancelable(false);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                }
            break;
        }
    }

    /**
     * Sends the startreader request, showing a blocking progress dialog while it runs, and then
     * reports the Title and Message of the JSON reply.
     */
    private class AsyncStartReaderRequest extends AsyncTask<String, Void, JSONObject>{
        private AlertDialog selnevoProgressDialog;
        @Override
        protected JSONObject doInBackground(String... params){
            String parameter = params[0];
            JSONObject jResult = null;

            if ((parameter != null) && (params[0].length() >= 1)){
                try{
                    URL url = new URL(parameter);
                    URLConnection urlConnection = url.openConnection();

                    InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                    String jSonString;
                    try{
                        InputStreamToString inputStreamToString = new InputStreamToString();
                        jSonString = inputStreamToString.convertStreamToString(inputStream);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        return null;
                    }
                    finally{
                        inputStream.close();
                    }

                    if (jSonString == null){
                        return null;
                    }

                    // The reply must be a JSON object. A parse failure is only logged and leaves
                    // jResult null, which onPostExecute treats the same as a network failure.
                    try{
                        jResult = new JSONObject(jSonString);
                    }
                    catch (JSONException e){
                        Log.e("JSON Parser", "Error parsing data " + e.toString());
                    }
                }
                catch (MalformedURLException e){
                    e.printStackTrace();
                }
                catch (IOException e){
                    e.printStackTrace();
                }
            }
            return jResult;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so the dialog is visible
            // for the whole request; it cannot be cancelled, and only onPostExecute dismisses it.
            selnevoProgressDialog = new AlertDialog.Builder(WashReceipt.this).setTitle(getString(R.string.select_bay_start)).setView(R.layout.selnevo_progress_dialog).create();
            selnevoProgressDialog.setCancelable(false);
            selnevoProgressDialog.show();
        }

        @Override
        protected void onPostExecute(JSONObject jResult){
            super.onPostExecute(jResult);
            // Dismissed first, on both the success and failure paths, so the progress dialog never
            // stays behind the result dialog.
            selnevoProgressDialog.dismiss();

            if (jResult != null){
                // A missing or unreadable Title or Message key leaves an empty string, so a reply
                // like {"Message":"Started"} shows a dialog with no title.
                String mTitle = "";
                String mMessage = "";
                if (jResult.has("Title")){
                    try{
                        mTitle = jResult.getString("Title");
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                if (jResult.has("Message")){
                    try{
                        mMessage = jResult.getString("Message");
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(WashReceipt.this);
                builder.setTitle(mTitle);
                builder.setMessage(mMessage);
                builder.setCancelable(false);
                // OK returns to MainActivity; the dialog cannot be cancelled any other way.
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        Intent intent = new Intent(WashReceipt.this, MainActivity.class);
                        startActivity(intent);
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
            else{
                // A null result shows a generic error. This dialog can be cancelled and its button
                // has no action, so the user remains on the receipt screen.
                AlertDialog.Builder builder = new AlertDialog.Builder(WashReceipt.this);
                builder.setMessage(getString(R.string.somethingWrong));
                builder.setPositiveButton("Ok", null);
                builder.create().show();
            }
        }
    }

    /**
     * Fire-and-forget logging request: the reply is only written to the debug log and never
     * changes the UI, and failures return null and are dropped.
     */
    private class AsyncSimpleLoggingRequest extends AsyncTask<String, Void, String>{
        @Override
        protected String doInBackground(String... params){
            String parameter = params[0];

            if ((parameter != null) && (params[0].length() >= 1)){
                try{
                    URL url = new URL(parameter);
                    URLConnection urlConnection = url.openConnection();

                    InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                    String replyString;
                    try{
                        InputStreamToString inputStreamToString = new InputStreamToString();
                        replyString = inputStreamToString.convertStreamToString(inputStream);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        return null;
                    }
                    finally{
                        inputStream.close();
                    }

                    if (replyString == null){
                        return null;
                    }

                    return replyString;
                }
                catch (MalformedURLException e){
                    e.printStackTrace();
                }
                catch (IOException e){
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            if (result != null){
                // Only a non-null reply is logged, because Log.d needs a message string.
                Log.d("simple logging", result);
            }
        }
    }
}
