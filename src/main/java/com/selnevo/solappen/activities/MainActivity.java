/*
 * Runs the app's start screen: each time it comes to the front it reads saved settings from
 * SharedPreferences, stores a Firebase messaging token, and asks the site's mobile API for start
 * information, whose JSON reply themes the action bar, saves settings and builds a start menu
 * (list or five-button grid) plus a swipe-in side menu. Every menu tap goes through menuAction,
 * which opens another activity, a web page or a dialog chosen by the item's name. The
 * "start_with_gps" item starts a location chain: getLastLocation checks providers and permission,
 * getLastKnownLocation tries the cached fix, createLocationRequest asks for a fresh one, and each
 * position is sent to AsyncFindReadergroupsNearby, which picks a facility and offers a QR scan or
 * a reader list. Nearly every step also sends a fire-and-forget logging request. The location
 * fields, the progress dialog, prefs, siteUrl and mobile are shared state that these callbacks
 * read and write in turn.
 */
package com.selnevo.solappen.activities;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.selnevo.solappen.R;
import com.selnevo.solappen.activities.adapters.MenuAdapter;
import com.selnevo.solappen.activities.adapters.SlideMenuAdapter;
import com.selnevo.solappen.activities.classes.AppMenu;
import com.selnevo.solappen.activities.classes.ImageDownloaderTask;
import com.selnevo.solappen.activities.classes.InputStreamToString;
import com.selnevo.solappen.activities.classes.NearStudio;
import com.selnevo.solappen.activities.classes.ScrollTextView;
import com.selnevo.solappen.activities.classes.Supplier;
import com.selnevo.solappen.activities.classes.TestInternetConnection;
import com.selnevo.solappen.activities.classes.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All three AsyncTask subclasses below are inner classes, so their onPostExecute runs on the main
 * thread and reads and writes this activity's fields directly; the location callbacks are also
 * delivered on the main looper, so the location chain's state changes happen on one thread.
 */
public class MainActivity extends AppCompatActivity {

	/**
	 * Assigned in onResume, not onCreate, so anything that reads it (the Firebase token callback,
	 * menu actions, the reply handlers) depends on onResume having run at least once.
	 */
	private SharedPreferences prefs;
	/**
	 * Request code for the ScanQRCode activity; its result is handled in onActivityResult. The
	 * permission request uses 1000 and the settings resolution uses 1001, so this value must stay
	 * different from both.
	 */
	private static final int SCAN_REQUEST = 1;
	/**
	 * Rebuilt from the reply's "startMenu" array with disabled entries left out; in the list
	 * layout a tapped position indexes straight into this list, so its order must match what the
	 * adapter shows.
	 */
	private ArrayList<AppMenu> startAppMenuList;
	/**
	 * Built from the reply's "sideMenu" array; a null or empty list keeps both the toolbar button
	 * and the swipe gesture from opening the side menu.
	 */
	private ArrayList<AppMenu> sideAppMenuList;
	private MenuAdapter startMenuAdpt;
	private SlideMenuAdapter slideMenuAdpt;
	/**
	 * SharedPreferences file name, formed as the packageName string resource followed by ".save".
	 */
	private String filename;
	/**
	 * The item last passed to menuAction; the reader-list page opened after a facility is found
	 * takes its title from here.
	 */
	private AppMenu selectedMenuItem;
	/**
	 * Suppliers parsed from the start-information reply; the "agabm" action reads element 0, which
	 * it only does when exactly one supplier was parsed.
	 */
	private ArrayList<Supplier> supplierList;
	private ListView startMenuList;
	private ListView slideMenuList;
	/**
	 * These color fields hold color strings from the server, read with Color.parseColor; an empty
	 * or null value means no server color, and callers check the length before parsing.
	 */
	private String appButtonColor;
	private String appButtonBorderColor;
	private String appButtonClickColor;
	private String appButtonDisabledColor;
	private String appTextColor;
	private String appOutlineTextColor;
	private String appTopBarColor;
	private String appSpecialButtonColor;
	private String appSpecialButtonBorderColor;
	private String appSpecialButtonClickColor;
	private String appMarqueeColor;
	private RelativeLayout slideMenuLayout;
	private ScrollTextView stvMarquee;
	/**
	 * Start and end X of a touch gesture, in pixels, compared in onTouchEvent to detect a swipe.
	 */
	private float x1;
	private float x2;
	private View greyView;
	private String mobile;
	/**
	 * Number of suppliers from the last reply; it stays 0 until one arrives, and several actions
	 * branch on whether it is 1 or greater than 1.
	 */
	private int supplierCount;
	/**
	 * Start-menu style from the reply: 1 for the list, 2 for the five-button grid; any other value
	 * leaves the empty view from onResume on screen.
	 */
	private int startMenuLayout;
	private ImageView ivIcon1;
	private ImageView ivIcon2;
	private ImageView ivIcon3;
	private ImageView ivIcon4;
	private ImageView ivIcon5;
	private LinearLayout llButton1;
	private LinearLayout llButton2;
	private LinearLayout llButton3;
	private LinearLayout llButton4;
	private LinearLayout llButton5;
	private TextView tvButtonText1;
	private TextView tvButtonText2;
	private TextView tvButtonText3;
	private TextView tvButtonText4;
	private TextView tvButtonText5;
	/**
	 * URL of the "start_with_gps" menu item; when non-empty it is the base of the reader-list
	 * address opened after a facility is found.
	 */
	private String startWithGpsUrl;
	/**
	 * Server flag; when true and the fresh-location attempt ended without a position, the nearest
	 * or the customer's preferred facility is accepted without the distance check.
	 */
	private boolean bypassStartWithGPS;
	private FusedLocationProviderClient fusedLocationClient;
	/**
	 * Position from the fresh-location callback; null means no fresh fix yet, or the attempt
	 * produced none.
	 */
	private Location currentLocation;
	private Location lastKnownLocation;
	/**
	 * Becomes true once the fresh-location callback has fired. AsyncFindReadergroupsNearby uses it
	 * to choose between retrying with a fresh fix (false) and giving up (true). onResume and the
	 * "start_with_gps" action reset it to false.
	 */
	private boolean hasTriedCurrentLocation;
	/**
	 * Compared with the raw horizontal distance between touch down and touch up, in either
	 * direction: down at x 40 and up at x 200 gives 160, which is over 150 and opens the menu.
	 */
	static final int MIN_DISTANCE = 150; // This is the X px movement required to show the slidemenu
	/**
	 * Non-null only while the progress dialog is shown; showProgressDialog only builds a new one
	 * when this is null, so repeated calls during the location chain never stack dialogs.
	 */
	private AlertDialog selnevoProgressDialog;
	/**
	 * Created once in onCreate; the same instance is passed to both requestLocationUpdates and
	 * removeLocationUpdates, which is what lets stopLocationUpdates cancel the request.
	 */
	private LocationCallback locationCallback;
	private LocationRequest locationRequest;
	private String siteUrl;
	/**
	 * Facility chosen by the last nearby lookup; the confirmation dialog's button reads its start
	 * method and readergroup id.
	 */
	private NearStudio closestFacility;

	/**
	 * Back closes the whole task on API 16 and later through finishAffinity, and only this
	 * activity on older versions; the default back handling then runs as well.
	 */
	@Override
	public void onBackPressed (){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			finishAffinity();
		}
		else {
			finish();
		}
		super.onBackPressed();
	}

	/**
	 * Sets no layout and makes no requests; both happen in onResume so they repeat every time the
	 * activity returns to the front. Here the location fields are cleared and the one location
	 * callback is built.
	 */
	@Override
	protected void onCreate(Bundle savedinstancestate) {
		super.onCreate(savedinstancestate);

		currentLocation = null;
		lastKnownLocation = null;

		// The callback handles one batch and then stops updates, so each fresh-location attempt
		// produces at most one nearby lookup.
		locationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				if (locationResult == null) {
					return;
				}
				// Takes the first non-null location in the batch. If the list has entries but all
				// are null, currentLocation ends as null; an empty list leaves its earlier value
				// in place.
				for (Location location : locationResult.getLocations()) {
					currentLocation = location;
					if (currentLocation != null) {
						break;
					}
				}
				// hasTriedCurrentLocation is set before the lookup is sent, so when the reply
				// arrives onPostExecute treats this as the final attempt and shows a warning
				// rather than asking for another fix.
				dismissProgressDialog();
				hasTriedCurrentLocation = true;
				stopLocationUpdates();
				if (currentLocation != null) {
					TestInternetConnection tic = new TestInternetConnection();
					if (tic.isConnected(MainActivity.this)) {
						try {
							String urlparam = "Vi har fått tag på aktuell position. Lat: " + currentLocation.getLatitude() + " Long: " + currentLocation.getLongitude() + " Accuracy: " + currentLocation.getAccuracy();
							String encodedParam = URLEncoder.encode(urlparam, "utf-8");
							AsyncSimpleLoggingRequest asyncSimpleLoggingRequest = new AsyncSimpleLoggingRequest();
							asyncSimpleLoggingRequest.execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + encodedParam);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					// currentlocation=1 marks the coordinates as a fresh fix; the cached-position
					// lookup sends 0 instead.
					AsyncFindReadergroupsNearby asyncFindReadergroupsNearby = new AsyncFindReadergroupsNearby();
					asyncFindReadergroupsNearby.execute("http://" + siteUrl + "/api/mobile.php?resource=nearby&gpslat=" + currentLocation.getLatitude() + "&gpslong=" + currentLocation.getLongitude() + "&mobile=" + mobile + "&source=startmenu&currentlocation=1&accuracy=" + currentLocation.getAccuracy());
				}
				else {
					// With no position the lookup is still sent with empty coordinates, so the
					// server can answer with a preferred readergroup and the bypass path in
					// onPostExecute can still let the user in.
					AsyncFindReadergroupsNearby asyncFindReadergroupsNearby = new AsyncFindReadergroupsNearby();
					asyncFindReadergroupsNearby.execute("http://" + siteUrl + "/api/mobile.php?resource=nearby&gpslat=&gpslong=&mobile=" + mobile + "&source=startmenu&currentlocation=1");
				}
			}
		};
	}

	/**
	 * Runs on every return to the front: it fetches the messaging token asynchronously, clears the
	 * screen, loads settings and heading, themes the action bar, then either sends the
	 * start-information request or shows a blocking no-connection dialog.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		FirebaseApp.initializeApp(MainActivity.this);
		FirebaseMessaging.getInstance().setAutoInitEnabled(true);
		// The callback writes the token into prefs after this method has assigned prefs below. The
		// start-information request further down reads "FireBaseToken" right away, so it carries
		// the value stored by an earlier run, or "" if none was stored.
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener < InstanceIdResult > () {
			@Override
			public void onComplete(@NonNull Task < InstanceIdResult > task) {
				if (!task.isSuccessful()) {
					Log.w("NO TOKEN HERE", "getInstanceId failed", task.getException());
					return;
				}
				try {
					String token = task.getResult().getToken();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("FireBaseToken", token);
					editor.apply();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Replaces any previous menu with an empty view; the real layout is only set when the
		// start-information reply arrives in AsyncJSONRequest.onPostExecute.
		setContentView(R.layout.empty_view); // Clear current page just now
		filename = getString(R.string.packageName) + ".save";
		prefs = getSharedPreferences(filename, Context.MODE_PRIVATE);
		// A local that shadows the field of the same name; it holds the color saved from the last
		// reply so the bar can be themed before the new reply comes in.
		String appTopBarColor = prefs.getString("AppTopBarColor", "");
		ActionBar actionBar = getSupportActionBar(); // Get ActionBarBackground
		appOutlineTextColor = prefs.getString("AppOutlineTextColor", "");
		appTextColor = prefs.getString("AppTextColor", "");
		mobile = prefs.getString("number", "");
		hasTriedCurrentLocation = false;
		siteUrl = prefs.getString("site","");
		if (siteUrl.length() <= 0) {
			siteUrl = getResources().getString(R.string.siteUrl);
		}
		// Falls back to the tvAppHeadlineStart resource when the server sent no heading; the reply
		// handler removes this key when the heading is absent, which brings back the fallback.
		String appHeading = prefs.getString("StartPageHeading", getString(R.string.tvAppHeadlineStart));
		if (actionBar != null) {
			// Color.parseColor throws on a malformed string, so parsing only happens when a color
			// was saved.
			if (appTopBarColor.length() > 0) {
				ColorDrawable cd = new ColorDrawable(Color.parseColor(appTopBarColor));
				actionBar.setBackgroundDrawable(cd);
			}
			if (appTextColor.length() > 0) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// The title is colored by wrapping it in an HTML font tag; API 24 and later
					// need the two-argument fromHtml, older versions use the one-argument form.
					actionBar.setTitle(Html.fromHtml("<font color=" + appTextColor + ">" + appHeading + "</font>", Html.FROM_HTML_MODE_LEGACY));
				}
				else {
					actionBar.setTitle(Html.fromHtml("<font color=" + appTextColor + ">" + appHeading + "</font>"));
				}

			}
			else {
				// Just set the text
				actionBar.setTitle(appHeading);
			}
		}
		else {
			setTitle(appHeading);
		}

		// Stays "" if the package lookup fails, and is then sent as an empty appversion parameter.
		String appVersion = "";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appVersion = packageInfo.versionName;
		}
		catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		TestInternetConnection tic = new TestInternetConnection();
		if (tic.isConnected(this)) {
			// Falls back to the plain "Android" if encoding throws; otherwise it becomes the
			// release URL-encoded, so "Android 10" becomes "Android+10".
			String phone = "Android";
			try {
				phone = URLEncoder.encode("Android " + android.os.Build.VERSION.RELEASE, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String fireBaseToken = prefs.getString("FireBaseToken", "");
			AsyncJSONRequest asyncJSONRequest = new AsyncJSONRequest();
			// The reply carries menus, colors, suppliers, account flags and the latest app
			// version; all of it is handled in AsyncJSONRequest.onPostExecute. mobile may be ""
			// when no number is saved.
			asyncJSONRequest.execute("http://" + siteUrl + "/api/mobile.php?resource=startinformation&mobile=" + mobile + "&appversion=" + appVersion + "&extras=true&phone=" + phone + "&apptoken=" + fireBaseToken + "&language=" + getString(R.string.language));
		} else {
			// Alert no connection
			android.app.AlertDialog.Builder noInternet = new android.app.AlertDialog.Builder(this);
			// The dialog cannot be cancelled, so its OK button, which finishes the activity, is
			// the only way out.
			noInternet.setTitle(getString(R.string.applicationRequiresInternet));
			noInternet.setMessage(getString(R.string.closingApplication));
			noInternet.setCancelable(false);
			noInternet.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			android.app.AlertDialog alertIt = noInternet.create();
			alertIt.show();
		}
	}

	/**
	 * Inflates the side-menu button and tints its icon with the server text color; SRC_IN keeps
	 * the icon's shape and swaps its color. The reply handler calls invalidateOptionsMenu so this
	 * reruns with the new color.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.slide_menu, menu);
		MenuItem item = menu.findItem(R.id.slideMenuButton);
		Drawable drawable = item.getIcon();
		if (drawable != null) {
			if (appTextColor != null && appTextColor.length() > 0) {
				drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor(appTextColor), PorterDuff.Mode.SRC_IN));
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Toggles the side menu, but only when side-menu entries exist; the tap is consumed either
		// way.
		int id = item.getItemId();
		if (id == R.id.slideMenuButton) {
			if (sideAppMenuList != null && sideAppMenuList.size() > 0) {
				// slideMenuLayout and greyView are only looked up once a start layout has been
				// built, so a non-empty side-menu list is what lets this branch reach them.
				if (slideMenuLayout.getVisibility() == View.VISIBLE) {
					// Animate out
					closeSideMenu();
				}
				else {
					// Animate in
					slideMenuLayout.setVisibility(View.VISIBLE);
					// The view is made visible first and then given the slide-in animation; the
					// title switches to the menu string while the menu is open.
					Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
					slideMenuLayout.setAnimation(animation);
					greyView.setVisibility(View.VISIBLE);
					setTitle(getString(R.string.menu));
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Handles two request codes: SCAN_REQUEST, where result Type 8 carries a URL and Type 7
	 * carries product text (other types are ignored), and 1001, the result of the
	 * location-settings resolution.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == SCAN_REQUEST) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					int type = data.getIntExtra("Type", 0);
					if (type == 8) {
						String url = data.getStringExtra("Url");
						String urlDisplayValue = data.getStringExtra("UrlDisplayValue");
						String urlRawValue = data.getStringExtra("UrlRawValue");
						String urlTitle = data.getStringExtra("Url_Title");
						// Picks the first non-empty of Url, UrlDisplayValue and UrlRawValue: with
						// Url "" and UrlDisplayValue "" and UrlRawValue "abc", the page opened is
						// "abc".
						if (url.length() <= 0) {
							if (urlDisplayValue.length() > 0) {
								url = urlDisplayValue;
							}
							else if (urlRawValue.length() > 0) {
								url = urlRawValue;
							}
						}
						if (url.length() > 0) {
							Intent displayUrl = new Intent(MainActivity.this, DisplayUrl.class);
							displayUrl.putExtra("url", url);
							displayUrl.putExtra("title", urlTitle);
							startActivity(displayUrl);
						}
						else {
							// All three values were empty: the failure is logged to the server and
							// a dialog with a no-op OK button reports an invalid QR code.
							TestInternetConnection tic = new TestInternetConnection();
							if (tic.isConnected(this)) {
								try {
									String urlparam = "Skanning klar, resultat saknar URL." + url;
									String encodedParam = URLEncoder.encode(urlparam, "utf-8");
									AsyncSimpleLoggingRequest asyncSimpleLoggingRequest = new AsyncSimpleLoggingRequest();
									asyncSimpleLoggingRequest.execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + encodedParam);
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
							android.app.AlertDialog.Builder noUrl = new android.app.AlertDialog.Builder(MainActivity.this);
							noUrl.setTitle(getString(R.string.invalidQR));
							noUrl.setMessage(getString(R.string.somethingWrong));
							noUrl.setCancelable(false);
							noUrl.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

								}
							});
							android.app.AlertDialog alertIt = noUrl.create();
							alertIt.show();
						}
					}
					else if (type == 7) {
						// Type 7 passes the scanned text as the "ID" extra to Products; empty text
						// is logged and reported as an invalid code.
						String qrText = data.getStringExtra("Text");
						if (qrText.length() > 0) {
							Intent products = new Intent(MainActivity.this, Products.class);
							products.putExtra("ID", qrText);
							startActivity(products);
						}
						else {
							TestInternetConnection tic = new TestInternetConnection();
							if (tic.isConnected(this)) {
								try {
									String urlparam = "Skanning klar, resultat saknar text." + qrText;
									String encodedParam = URLEncoder.encode(urlparam, "utf-8");
									AsyncSimpleLoggingRequest asyncSimpleLoggingRequest = new AsyncSimpleLoggingRequest();
									asyncSimpleLoggingRequest.execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + encodedParam);
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
							android.app.AlertDialog.Builder noQRText = new android.app.AlertDialog.Builder(MainActivity.this);
							noQRText.setTitle(getString(R.string.invalidQR));
							noQRText.setMessage(getString(R.string.somethingWrong));
							noQRText.setCancelable(false);
							noQRText.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

								}
							});
							android.app.AlertDialog alertIt = noQRText.create();
							alertIt.show();
						}
					}
				}
				else {
					// RESULT_OK arrived with no Intent; this is handled like an invalid code, with
					// a log and an error dialog.
					TestInternetConnection tic = new TestInternetConnection();
					if (tic.isConnected(this)) {
						try {
							String urlparam = "Skanning klar, intent saknas.";
							String encodedParam = URLEncoder.encode(urlparam, "utf-8");
							AsyncSimpleLoggingRequest asyncSimpleLoggingRequest = new AsyncSimpleLoggingRequest();
							asyncSimpleLoggingRequest.execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + encodedParam);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					android.app.AlertDialog.Builder noIntent = new android.app.AlertDialog.Builder(MainActivity.this);
					noIntent.setTitle(getString(R.string.invalidQR));
					noIntent.setMessage(getString(R.string.somethingWrong));
					noIntent.setCancelable(false);
					noIntent.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							
						}
					});
					android.app.AlertDialog alertIt = noIntent.create();
					alertIt.show();
				}
			}
		}
		else if (requestCode == 1001 && resultCode == RESULT_OK) {
			getCurrentLocation();
		}
	}


	/**
	 * Logs the click and then dispatches. Any item with a non-empty URL opens it in DisplayUrl,
	 * except "agabm" and "start_with_gps", which use their URL in their own way; the rest are
	 * chosen by name, and an unknown name does nothing.
	 */
	private void menuAction(final AppMenu appMenuItem) {
		// Stored before any branch so the facility flow started by "start_with_gps" can use this
		// item's display name later.
		selectedMenuItem = appMenuItem;
		TestInternetConnection tic = new TestInternetConnection();
		if (tic.isConnected(this)) {
			try {
				String urlparam = "Klickade på '" + appMenuItem.getDisplayName() + "'.";
				String encodedParam = URLEncoder.encode(urlparam, "utf-8");
				AsyncSimpleLoggingRequest asyncSimpleLoggingRequest = new AsyncSimpleLoggingRequest();
				asyncSimpleLoggingRequest.execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + encodedParam);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		// The URL takes precedence over the name: an item named "balance" that also has a URL
		// opens that URL and never reaches the Balance branch.
		if (appMenuItem.getUrl() != null && appMenuItem.getUrl().length() > 0 && !appMenuItem.getName().equals("agabm") && !appMenuItem.getName().equals("start_with_gps")) {
			Intent intent = new Intent(MainActivity.this, DisplayUrl.class);
			intent.putExtra("url", appMenuItem.getUrl());
			intent.putExtra("title", appMenuItem.getDisplayName());
			startActivity(intent);
		}
		else {
		if (appMenuItem.getName() != null && appMenuItem.getName().length() > 0) {
			if (appMenuItem.getName().equals("washprograms") || appMenuItem.getName().equals("washprogramsrollover")) {
				Intent intent = new Intent(MainActivity.this, WashPrograms.class);
				intent.putExtra("title", appMenuItem.getDisplayName());
				startActivity(intent);
			}
			else if (appMenuItem.getName().equals("start")) {
				// "1" is written by the reply handler when Admin is true, "4" otherwise; the
				// default string only appears if no reply has ever been saved.
				String aclGroup = prefs.getString("aclgroup", "Couldn't load data");
				final String adminSupplier = prefs.getString("supplier", "Couldn't load data");
				if (aclGroup.contentEquals("1")) {
					// Show choice
					android.app.AlertDialog.Builder adminChoice = new android.app.AlertDialog.Builder(MainActivity.this);
					// Admins get a choice between scanning a code and browsing lists; everyone
					// else goes straight to the scanner.
					adminChoice.setTitle(getString(R.string.youAdmin));
					adminChoice.setMessage(getString(R.string.adminChoice));
					adminChoice.setPositiveButton(getString(R.string.scan), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							TestInternetConnection tic = new TestInternetConnection();
							if (tic.isConnected(MainActivity.this)) {
								try {
									String urlparam = "Ska skanna QR-kod";
									String encodedParam = URLEncoder.encode(urlparam, "utf-8");
									AsyncSimpleLoggingRequest asyncSimpleLoggingRequest = new AsyncSimpleLoggingRequest();
									asyncSimpleLoggingRequest.execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + encodedParam);
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
							Intent intent = new Intent(MainActivity.this, ScanQRCode.class);
							startActivityForResult(intent, SCAN_REQUEST);
						}
					});
					adminChoice.setNegativeButton(getString(R.string.list), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// With several suppliers, an admin with no usable supplier id ("0" or
							// the default string) sees all suppliers, and otherwise sees that
							// supplier's studios; with one supplier the studio list opens with no
							// filter. Integer.parseInt throws on a non-numeric supplier value.
							if (supplierCount > 1) {
								if (adminSupplier.contentEquals("Couldn't load data") || adminSupplier.contentEquals("0")) {
									Intent intent = new Intent(MainActivity.this, SunbedSupplierList.class);
									MainActivity.this.startActivity(intent);
								} else {
									Intent intent = new Intent(MainActivity.this, SunbedStudioList.class);
									if (adminSupplier.length() > 0) {
										intent.putExtra("supplier", Integer.parseInt(adminSupplier));
									}
									MainActivity.this.startActivity(intent);
								}
							} else {
								Intent intent = new Intent(MainActivity.this, SunbedStudioList.class);
								MainActivity.this.startActivity(intent);
							}
						}
					});
					android.app.AlertDialog alertIt = adminChoice.create();
					alertIt.show();
				}
				else {
					// Start scanning
					if (tic.isConnected(this)) {
						// Same scan path as the admin dialog's scan button: log the intent to
						// scan, then start ScanQRCode for a result.
						try {
							String urlparam = "Ska skanna QR-kod";
							String encodedParam = URLEncoder.encode(urlparam, "utf-8");
							AsyncSimpleLoggingRequest asyncSimpleLoggingRequest = new AsyncSimpleLoggingRequest();
							asyncSimpleLoggingRequest.execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + encodedParam);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					Intent intent = new Intent(MainActivity.this, ScanQRCode.class);
					startActivityForResult(intent, SCAN_REQUEST);
				}
			}
			else if (appMenuItem.getName().equals("default")) {
				Intent intent = new Intent(MainActivity.this, DefaultEvent.class);
				intent.putExtra("title", appMenuItem.getDisplayName());
				startActivity(intent);
			}
			else if (appMenuItem.getName().equals("find")) {
				// Needs GPS or the network provider; when both are off, the dialog only offers the
				// system location settings and does not retry once the user returns.
				LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				boolean gps_enabled = false;
				boolean network_enabled = false;

				try {
					gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
					network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

					if (!gps_enabled && !network_enabled) {
						// Ask the user to enable location services
						android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(MainActivity.this);
						dialog.setMessage(getString(R.string.PositionsDisabled));
						dialog.setCancelable(false);
						dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface paramDialogInterface, int paramInt) {
								Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								MainActivity.this.startActivity(myIntent);
							}
						});
						dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface paramDialogInterface, int paramInt) {

							}
						});
						android.app.AlertDialog alert = dialog.create();
						alert.show();
					}
					else {
						Intent intent = new Intent(MainActivity.this, NearMe.class);
						intent.putExtra("title", appMenuItem.getDisplayName());
						// NearMe is started with "skip" set to true alongside the title.
						intent.putExtra("skip", true);
						startActivity(intent);
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
			else if (appMenuItem.getName().equals("available")) {
				// Several suppliers lead to a per-supplier overview of available beds; one or zero
				// lead to the studio list.
				if (supplierCount > 1) {
					Intent intent = new Intent(MainActivity.this, RegularSuppliersAvailableBeds.class);
					startActivity(intent);
				}
				else {
					Intent intent = new Intent(MainActivity.this, SupplierStudios.class);
					startActivity(intent);
				}
			}
			else if (appMenuItem.getName().equals("balance")) {
				// Balance receives the supplier count so it can branch the same way.
				Intent intent = new Intent(MainActivity.this, Balance.class);
				intent.putExtra("supplierCount", supplierCount);
				intent.putExtra("title", appMenuItem.getDisplayName());
				startActivity(intent);
			}
			else if (appMenuItem.getName().equals("abm")) {
				Intent intent = new Intent(MainActivity.this, RegularSuppliersAbm.class);
				startActivity(intent);
			}
			else if (appMenuItem.getName().equals("info")) {
				Intent intent = new Intent(MainActivity.this, RegularSuppliersInfo.class);
				startActivity(intent);
			}
			else if (appMenuItem.getName().equals("selectbay")) {
				Intent intent = new Intent(MainActivity.this, SelectBay.class);
				startActivity(intent);
			}
			else if (appMenuItem.getName().equals("agabm")) {
				// Runs only with exactly one supplier; any other count ignores the tap. Fixed
				// extras go with supplier 0's id, name, AG URL as back URL and ABM URL as the
				// page.
				if (supplierCount == 1) {
					int showVat = 1;
					int balanceEventId = 921;
					float price = 0;
					float vatAmount = 1.25f;
					float discount = 0;
					Intent displayUrl = new Intent(MainActivity.this, DisplayUrl.class);
					displayUrl.putExtra("showVat", showVat);
					displayUrl.putExtra("balanceEvent", balanceEventId);
					displayUrl.putExtra("price", price);
					displayUrl.putExtra("vat", vatAmount);
					displayUrl.putExtra("discount", discount);
					Supplier supplier = supplierList.get(0);
					displayUrl.putExtra("supplierId", supplier.getSupplierID());
					displayUrl.putExtra("supplierName", supplier.getName());
					displayUrl.putExtra("backUrl", supplier.getAgUrl());
					displayUrl.putExtra("url", supplier.getAbmUrl());
					displayUrl.putExtra("title", supplier.getName());
					startActivity(displayUrl);
				}
			}
			else if (appMenuItem.getName().equals("account")) {
				// Needs a saved mobile number. Without one, the create-account and login buttons
				// both open the same LoginUrl page and differ only in the title they pass.
				if (mobile.length() > 0) {
					Intent intent = new Intent(MainActivity.this, MyAccount.class);
					intent.putExtra("title", appMenuItem.getDisplayName());
					startActivity(intent);
				}
				else {
					// Alert no mobile number registered
					android.app.AlertDialog.Builder noMobile = new android.app.AlertDialog.Builder(MainActivity.this);
					// The dialog cannot be cancelled by touching outside it, so its neutral button
					// is the way to close it.
					noMobile.setTitle(getString(R.string.not_logged_in));
					noMobile.setCancelable(false);
					noMobile.setPositiveButton(getString(R.string.create_account), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							String loginUrl = prefs.getString("LoginUrl", "");
							Intent intent = new Intent(MainActivity.this, DisplayUrl.class);
							intent.putExtra("url", "http://" + siteUrl + loginUrl);
							intent.putExtra("title", getString(R.string.create_account));
							startActivity(intent);
						}
					});
					noMobile.setNegativeButton(getString(R.string.login), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							String loginUrl = prefs.getString("LoginUrl", "");
							Intent intent = new Intent(MainActivity.this, DisplayUrl.class);
							intent.putExtra("url", "http://" + siteUrl + loginUrl);
							intent.putExtra("title", getString(R.string.login));
							startActivity(intent);
						}
					});
					noMobile.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							
						}
					});
					android.app.AlertDialog alertIt = noMobile.create();
					alertIt.show();
				}
			}
			else if (appMenuItem.getName().equals("ctrlremote")) {
				// Same number check and login dialog as the "account" action, with CtrlRemote as
				// the target.
				if (mobile.length() > 0) {
					Intent intent = new Intent(MainActivity.this, CtrlRemote.class);
					intent.putExtra("title", appMenuItem.getDisplayName());
					startActivity(intent);
				}
				else {
					// Alert no mobile number registered
					android.app.AlertDialog.Builder noMobile = new android.app.AlertDialog.Builder(MainActivity.this);
					noMobile.setTitle(getString(R.string.not_logged_in));
					noMobile.setCancelable(false);
					noMobile.setPositiveButton(getString(R.string.create_account), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							String loginUrl = prefs.getString("LoginUrl", "");
							Intent intent = new Intent(MainActivity.this, DisplayUrl.class);
							intent.putExtra("url", "http://" + siteUrl + loginUrl);
							intent.putExtra("title", getString(R.string.create_account));
							startActivity(intent);
						}
					});
					noMobile.setNegativeButton(getString(R.string.login), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							String loginUrl = prefs.getString("LoginUrl", "");
							Intent intent = new Intent(MainActivity.this, DisplayUrl.class);
							intent.putExtra("url", "http://" + siteUrl + loginUrl);
							intent.putExtra("title", getString(R.string.login));
							startActivity(intent);
						}
					});
					noMobile.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});
					android.app.AlertDialog alertIt = noMobile.create();
					alertIt.show();
				}
			}
			else if (appMenuItem.getName().equals("logout")) {
				// Clear the stored account data
				SharedPreferences.Editor editor = prefs.edit();
				// Clears the stored account keys and then recreates the activity, so onResume runs
				// again with an empty number and requests start information as a logged-out user.
				editor.putString("ActivationNumber", "");
				editor.putString("countryCode", "");
				editor.putString("number", "");
				editor.putString("pin", "");
				editor.putString("email", "");
				editor.putString("latestRefresh", "");
				editor.apply();
				super.recreate();
			}
			else if (appMenuItem.getName().equals("deleteaccount")) {
				android.app.AlertDialog.Builder noMobile = new android.app.AlertDialog.Builder(MainActivity.this);
				// Cannot be cancelled by touching outside; only Yes deletes.
				noMobile.setTitle(getString(R.string.close_account));
				noMobile.setMessage(getString(R.string.close_account_message));
				noMobile.setCancelable(false);
				noMobile.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						AsyncJSONRequest asyncJSONRequest = new AsyncJSONRequest();
						// The URL reads countryCode from prefs before the editor below clears it;
						// swapping these steps would send an empty country code. The reply goes
						// through the same handler as start information.
						asyncJSONRequest.execute("http://" + siteUrl + "/api/mobile.php?resource=deleteaccount&countrycode=" + prefs.getString("countryCode", "") + "&mobile=" + mobile);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("countryCode", "");
						editor.putString("number", "");
						editor.putString("pin", "");
						editor.putString("email", "");
						editor.putString("latestRefresh", "");
						editor.apply();
						// The request keeps running in the background while the activity
						// recreates; recreating triggers a new start-information request with the
						// cleared number.
						MainActivity.super.recreate();
					}
				});
				noMobile.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
				android.app.AlertDialog alertIt = noMobile.create();
				alertIt.show();
			}
			else if (appMenuItem.getName().equals("receipthack")) {
				Intent intent = new Intent(MainActivity.this, Receipt.class);
				startActivity(intent);
			}
			else if(appMenuItem.getName().equals("changesite")) {
				Intent intent = new Intent(MainActivity.this, ChangeSite.class);
				intent.putExtra("title", appMenuItem.getDisplayName());
				startActivity(intent);
			}
			else if(appMenuItem.getName().equals("changeuser")) {
				Intent intent = new Intent(MainActivity.this, ChangeUser.class);
				intent.putExtra("title", appMenuItem.getDisplayName());
				startActivity(intent);
			}
			else if (appMenuItem.getName().equals("login")) {
				String loginUrl = prefs.getString("LoginUrl", "");
				Intent intent = new Intent(MainActivity.this, DisplayUrl.class);
				intent.putExtra("url", "http://" + siteUrl + loginUrl);
				intent.putExtra("title", appMenuItem.getDisplayName());
				startActivity(intent);
			}
			else if (appMenuItem.getName().equals("start_with_gps")) {
				// Keeps the item URL for the reader-list address and resets the location state so
				// the chain starts again from the cached position.
				startWithGpsUrl = appMenuItem.getUrl();
				hasTriedCurrentLocation = false;
				currentLocation = null;
				getLastLocation();
			}
		}
		}
	}

	/**
	 * Hides the side menu with a slide-out animation and hides the grey overlay. The title goes
	 * back to the tvAppHeadlineStart resource, not to a StartPageHeading from the server.
	 */
	private void closeSideMenu() {
		setTitle(getString(R.string.tvAppHeadlineStart));
		slideMenuLayout.setVisibility(View.GONE);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
		slideMenuLayout.setAnimation(animation);
		greyView.setVisibility(View.GONE);
	}

	/**
	 * Only sees touches that no child view consumed. It records X on down and, on up, opens the
	 * side menu when the distance moved passes MIN_DISTANCE in either direction; it never closes
	 * the menu.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				x1 = event.getX();
				break;
			}
			case MotionEvent.ACTION_UP: {
				x2 = event.getX();
				if (Math.abs(x2 - x1) > MIN_DISTANCE) {
					if (sideAppMenuList != null && sideAppMenuList.size() > 0) {
						if (slideMenuLayout.getVisibility() != View.VISIBLE) {
							// Animate in
							slideMenuLayout.setVisibility(View.VISIBLE);
							Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
							slideMenuLayout.setAnimation(animation);
							greyView.setVisibility(View.VISIBLE);
							setTitle(getString(R.string.menu));
						}
					}
				}
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Handles request code 1000 from the location chain. Granted: log, make sure a client exists,
	 * and restart from getLastLocation. Denied, or an empty grantResults when the prompt was
	 * cancelled: log and show a dialog; the chain stops there.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (requestCode == 1000) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				TestInternetConnection tic = new TestInternetConnection();
				if (tic.isConnected(this)) {
					try {
						String urlparam = "BEVILJADE behörighet för att få tag på position";
						String encodedParam = URLEncoder.encode(urlparam, "utf-8");
						AsyncSimpleLoggingRequest asyncSimpleLoggingRequest = new AsyncSimpleLoggingRequest();
						asyncSimpleLoggingRequest.execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + encodedParam);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				// Normally already created by getLastLocation; the check keeps
				// getLastKnownLocation from dereferencing null.
				if (fusedLocationClient == null) {
					fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
				}
				getLastLocation();
			} else {
				TestInternetConnection tic = new TestInternetConnection();
				if (tic.isConnected(this)) {
					try {
						String urlparam = "NEKADE behörighet för att få tag på position";
						String encodedParam = URLEncoder.encode(urlparam, "utf-8");
						AsyncSimpleLoggingRequest asyncSimpleLoggingRequest = new AsyncSimpleLoggingRequest();
						asyncSimpleLoggingRequest.execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + encodedParam);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
				dialog.setMessage(getString(R.string.positionsDisabledForever));
				dialog.setCancelable(false);
				dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					}
				});
				android.app.AlertDialog alert = dialog.create();
				alert.show();
			}
		}
	}

	/**
	 * Dismisses the dialog to avoid a dialog outliving the activity, and removes location updates.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissProgressDialog();
		stopLocationUpdates();
	}

	/**
	 * Leaving the screen, for example to open the system location settings, drops any
	 * fresh-location request in progress; the user has to tap the menu item again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		dismissProgressDialog();
		stopLocationUpdates();
	}

	/**
	 * First step of the location chain. It logs, then checks that a provider is enabled and offers
	 * the settings screen if not. Otherwise it makes sure a fused client exists and, on API 23 and
	 * later, asks for fine-location permission (code 1000) if missing, continuing in
	 * onRequestPermissionsResult; with permission it moves on to getLastKnownLocation. An
	 * exception is printed and ends the chain.
	 */
	private void getLastLocation() {
		LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;

		TestInternetConnection tic = new TestInternetConnection();
		if (tic.isConnected(this)) {
			try {
				String urlparam = "Försöker hitta senast kända position";
				String encodedParam = URLEncoder.encode(urlparam, "utf-8");
				AsyncSimpleLoggingRequest asyncSimpleLoggingRequest = new AsyncSimpleLoggingRequest();
				asyncSimpleLoggingRequest.execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + encodedParam);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// With both providers off the chain ends here; the Yes button only opens the settings
			// screen and logs that choice.
			if (!gps_enabled && !network_enabled) {
				TestInternetConnection tic2 = new TestInternetConnection();
				if (tic2.isConnected(this)) {
					try {
						String urlparam = "Positioneringstjänster INTE aktiva";
						String encodedParam = URLEncoder.encode(urlparam, "utf-8");
						AsyncSimpleLoggingRequest asyncSimpleLoggingRequest = new AsyncSimpleLoggingRequest();
						asyncSimpleLoggingRequest.execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + encodedParam);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				// Ask the user to enable location services
				android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(MainActivity.this);
				dialog.setMessage(getString(R.string.PositionsDisabled));
				dialog.setCancelable(false);
				dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
						TestInternetConnection tic = new TestInternetConnection();
						if (tic.isConnected(MainActivity.this)) {
							try {
								String urlparam = "Vill aktivera positioneringstjänster";
								String encodedParam = URLEncoder.encode(urlparam, "utf-8");
								AsyncSimpleLoggingRequest asyncSimpleLoggingRequest = new AsyncSimpleLoggingRequest();
								asyncSimpleLoggingRequest.execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + encodedParam);
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
						Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						MainActivity.this.startActivity(myIntent);
					}
				});
				dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
						TestInternetConnection tic = new TestInternetConnection();
						if (tic.isConnected(MainActivity.this)) {
							try {
								String urlparam = "Vill INTE aktivera positioneringstjänster";
								String encodedParam = URLEncoder.encode(urlparam, "utf-8");
								AsyncSimpleLoggingRequest asyncSimpleLoggingRequest = new AsyncSimpleLoggingRequest();
								asyncSimpleLoggingRequest.execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + encodedParam);
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				android.app.AlertDialog alert = dialog.create();
				alert.show();
			} else {
				if (fusedLocationClient == null) {
					fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
				}
				// Before API 23 permissions are granted at install time, so the cached-position
				// step is called directly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (checkSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						TestInternetConnection tic2 = new TestInternetConnection();
						if (tic2.isConnected(this)) {
							try {
								String urlparam = "Behörighet saknas för att få position";
								String encodedParam = URLEncoder.encode(urlparam, "utf-8");
								AsyncSimpleLoggingRequest asyncSimpleLoggingRequest = new AsyncSimpleLoggingRequest();
								asyncSimpleLoggingRequest.execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + encodedParam);
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
						requestPermissions(new String[]{ACCESS_FINE_LOCATION}, 1000);
					}
					else {
						getLastKnownLocation();
					}
				}
				else {
					getLastKnownLocation();
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Asks for a fresh position: a high-accuracy request every 2000 ms, at most every 1000 ms,
	 * first checked against the device's location settings. The progress dialog appears before the
	 * check resolves. On success updates are requested and land in locationCallback; on failure
	 * the dialog is dismissed, the failure is logged, and a resolvable failure shows the system
	 * dialog with code 1001.
	 */
	private void createLocationRequest() {
		TestInternetConnection tic = new TestInternetConnection();
		if (tic.isConnected(this)) {
			try {
				String urlparam = "Försöker få tag på aktuell position";
				String encodedParam = URLEncoder.encode(urlparam, "utf-8");
				AsyncSimpleLoggingRequest asyncSimpleLoggingRequest = new AsyncSimpleLoggingRequest();
				asyncSimpleLoggingRequest.execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + encodedParam);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		locationRequest = LocationRequest.create();
		locationRequest.setInterval(2000);
		locationRequest.setFastestInterval(1000);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
		SettingsClient client = LocationServices.getSettingsClient(this);
		Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
		// Usually a no-op because the cached-position step already shows the dialog;
		// showProgressDialog only builds one when none is showing.
		showProgressDialog(getString(R.string.fetchingPosition));
		task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
			@Override
			public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
				// Request location updates
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// Permission is checked again because this can also be reached after the 1001
					// resolution; when it is missing the dialog is dismissed before the system
					// prompt appears.
					if (checkSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						dismissProgressDialog();
						requestPermissions(new String[]{ACCESS_FINE_LOCATION}, 1000);
					}
					else {
						// Delivering on the main looper lets the callback start AsyncTasks and
						// show dialogs directly.
						fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
					}
				}
				else {
					fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
				}
			}
		});

		task.addOnFailureListener(this, new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception e) {
				// Dismissed before anything else so a failed check never leaves the
				// non-cancellable dialog on screen.
				dismissProgressDialog();

				TestInternetConnection tic = new TestInternetConnection();
				if (tic.isConnected(MainActivity.this)) {
					try {
						String urlparam = "Misslyckades med aktuell position, " + e.getMessage();
						String encodedParam = URLEncoder.encode(urlparam, "utf-8");
						AsyncSimpleLoggingRequest asyncSimpleLoggingRequest = new AsyncSimpleLoggingRequest();
						asyncSimpleLoggingRequest.execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + encodedParam);
					} catch(Exception e2) {
						e2.printStackTrace();
					}
				}

				// A failure that cannot be resolved ends the chain with no message to the user,
				// since the dialog is already dismissed.
				if (e instanceof ResolvableApiException) {
					// Location settings are not satisfied, but this can be fixed
					// by showing the user a dialog.
					try {
						// Show the dialog by calling startResolutionForResult().
						ResolvableApiException resolvable = (ResolvableApiException) e;
						// The outcome arrives in onActivityResult with request code 1001.
						resolvable.startResolutionForResult(MainActivity.this,
								1001);
					} catch (IntentSender.SendIntentException sendEx) {
						// Ignore the error.
					}
				}
			}
		});
	}

	/**
	 * Thin wrapper; the fresh-location steps all start here.
	 */
	private void getCurrentLocation() {
		createLocationRequest();
	}

	/**
	 * A null client means no location request was ever made, so there is nothing to remove.
	 */
	private void stopLocationUpdates() {
		if (fusedLocationClient != null) {
			fusedLocationClient.removeLocationUpdates(locationCallback);
		}
	}

	/**
	 * Clears the field after dismissing so the next showProgressDialog call builds a new dialog.
	 */
	private void dismissProgressDialog() {
		if (selnevoProgressDialog != null){
			selnevoProgressDialog.dismiss();
			selnevoProgressDialog = null;
		}
	}

	/**
	 * Sends the nearby-facility lookup. doInBackground fetches and parses the JSON reply;
	 * onPostExecute decides whether the user is close enough, retries with a fresh fix, gives up,
	 * or shows the facility's confirmation dialog.
	 */
	private class AsyncFindReadergroupsNearby extends AsyncTask < String, Void, JSONObject > {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}

		/**
		 * Returns the parsed root object, or null when the URL is empty, the connection fails, the
		 * body cannot be read, or the body is not valid JSON.
		 */
		@Override
		protected JSONObject doInBackground(String...params) {
			if (params[0] != null && params[0].length() >= 1) {
				URL url = null;
				try {
					url = new URL(params[0]);
					URLConnection conn = url.openConnection();
					// Get the server response 
					InputStream is = new BufferedInputStream(conn.getInputStream());
					// The stream is closed in finally, so it is released even when converting it
					// to text throws.
					String s = null;
					try {
						InputStreamToString isToStr = new InputStreamToString();
						s = isToStr.convertStreamToString(is);
					} catch(Exception e) {
						e.printStackTrace();
						return null;
					} finally {
						is.close();
					}
					if (s == null) {
						return null;
					}
					// A parse error is only logged and null is returned, which makes onPostExecute
					// show the NoPlacesFound dialog.
					JSONObject root = null;
					try {
						root = new JSONObject(s);
					} catch(JSONException e) {
						Log.e("JSON Parser", "Error parsing data " + e.toString());
					}
					return root;
				} catch(MalformedURLException e) {
					e.printStackTrace();
				} catch(IOException e2) {
					e2.printStackTrace();
				}
			}
			return null;
		}

		/**
		 * Branches on the reply: null shows NoPlacesFound, an empty Facilities array shows the
		 * server's ErrorNoFacilitiesFound text, and otherwise a facility is chosen and checked
		 * against the allowed distance.
		 */
		@Override
		protected void onPostExecute(final JSONObject object) {
			super.onPostExecute(object);
			if (object != null) {
				// Get information from object
				String error = "";
				// Server texts shown to the user: error when no facilities are listed and warning
				// when none is close enough; each stays "" when its key is absent.
				String warning = "";
				JSONArray Facilities = new JSONArray();
				int preferredId = 0;
				double maxDistance;
				// Default allowed distance in metres; Distance in the reply is compared after
				// dividing this by 1000, so Distance is in kilometres.
				maxDistance = 1000;
				// Every key is optional; a type error stops the reading but keeps any values
				// already read.
				try {
					if (object.has("ErrorNoFacilitiesFound")) {
						error = object.getString("ErrorNoFacilitiesFound");
					}

					if (object.has("ErrorNotCloseEnough")) {
						warning = object.getString("ErrorNotCloseEnough");
					}

					if (object.has("Facilities")) {
						Facilities = object.getJSONArray("Facilities");
					}

					if (object.has("MaxDistance")) {
						maxDistance = object.getDouble("MaxDistance");
					}

					if (object.has("ReadergroupID")) {
						preferredId = object.getInt("ReadergroupID");
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				if (Facilities.length() > 0) {
					// Check if user is close enough
					// This is the JSONObject with the closest facility
					try {
						JSONObject closestFacilityJSONObject = new JSONObject();
						boolean foundCustomerFacility = false;
						int i;
						NearStudio nearStudio;
						// Bypass case: the server allows it, a fresh fix was tried and failed, and
						// the reply names the customer's readergroup. The loop keeps the last
						// matching entry and falls back to the first facility when none match. In
						// every other case the first entry is taken as the closest, which relies
						// on the server's ordering.
						if (bypassStartWithGPS && hasTriedCurrentLocation && (currentLocation == null) && preferredId > 0) {
							// Current position could not be found, prefer the customer's own facility if it is listed
							JSONObject facility = new JSONObject();
							for (i = 0; i < Facilities.length(); i++) {
								facility = Facilities.getJSONObject(i);
								if (facility.getInt("ReadergroupID") == preferredId) {
									foundCustomerFacility = true;
									closestFacilityJSONObject = facility;
								}
							}
							if (!foundCustomerFacility) {
								closestFacilityJSONObject = Facilities.getJSONObject(0);
							}
						}
						else {
							closestFacilityJSONObject = Facilities.getJSONObject(0);
						}
						// A per-facility MaxDistance above 0 replaces the default; a missing key
						// throws and lands in the catch block, which logs and returns without a
						// dialog.
						int maxDistanceFromJSON = closestFacilityJSONObject.getInt("MaxDistance");
						if (maxDistanceFromJSON > 0) {
							maxDistance = maxDistanceFromJSON;
						}
						// In range when Distance is within maxDistance/1000: with Distance 0.8 and
						// maxDistance 1000, 0.8 <= 1.0 passes. The bypass condition admits the
						// user regardless of distance.
						if (closestFacilityJSONObject.getDouble("Distance") <= (maxDistance / 1000) || (bypassStartWithGPS && hasTriedCurrentLocation && currentLocation == null)) {
							// User is in range, or the range check is bypassed
							nearStudio = new NearStudio(closestFacilityJSONObject.getInt("ReadergroupID"), closestFacilityJSONObject.getString("ReadergroupName"), closestFacilityJSONObject.getString("Distance") + " km", closestFacilityJSONObject.getDouble("GpsLat"), closestFacilityJSONObject.getDouble("GpsLong"), closestFacilityJSONObject.getInt("StartMethod"), closestFacilityJSONObject.getString("CloseToMessage"), closestFacilityJSONObject.getInt("MaxDistance"));
							// Only on the bypass path: the excess is logged in metres when below
							// 1000 m, otherwise in kilometres. Distance 1.25 with max 1000 gives
							// 1250 − 1000 = 250 m; Distance 3.5 gives 2500 ≥ 1000, so 3.5 − 1.0 =
							// 2.5 km.
							if (closestFacilityJSONObject.getDouble("Distance") > (maxDistance / 1000)) {
								Double distance = Double.valueOf(0);
								String units = "m";
								if (((closestFacilityJSONObject.getDouble("Distance") * 1000) - maxDistance) >= 1000) {
									distance = closestFacilityJSONObject.getDouble("Distance") - (maxDistance / 1000);
									units = "km";
								}
								else {
									distance = (closestFacilityJSONObject.getDouble("Distance") * 1000) - maxDistance;
								}
								try {
									String urlparam;
									if (foundCustomerFacility) {
										urlparam = "Kunde inte hitta aktuell position, släpper in kund till deras förvalda anläggning, trots att kunden är " + distance + " " + units + " ifrån anläggningen";
									}
									else {
										urlparam = "Kunde inte hitta aktuell position, släpper in kund till  anläggningeng deras senast kända position är närmast, trots att kunden är " + distance + " " + units + " ifrån anläggningen";
									}
									String encodedParam = URLEncoder.encode(urlparam, "utf-8");
									AsyncSimpleLoggingRequest asyncSimpleLoggingRequest = new AsyncSimpleLoggingRequest();
									asyncSimpleLoggingRequest.execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + encodedParam);
								} catch(Exception e2) {
									e2.printStackTrace();
								}
							}
							// Set this to be used where needed
							MainActivity.this.closestFacility = nearStudio;
						} else {
							// Not close enough or no readergroups anymore within the range
							if (!hasTriedCurrentLocation) {
								// Get current position and try again
								TestInternetConnection tic = new TestInternetConnection();
								if (tic.isConnected(MainActivity.this)) {
									try {
										String urlparam = "Den senast kända positionen var inte tillräckligt nära någon anläggning, ska försöka med aktuell position";
										String encodedParam = URLEncoder.encode(urlparam, "utf-8");
										AsyncSimpleLoggingRequest asyncSimpleLoggingRequest = new AsyncSimpleLoggingRequest();
										asyncSimpleLoggingRequest.execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + encodedParam);
									} catch(Exception e) {
										e.printStackTrace();
									}
								}
								// The cached position was too far, so a fresh fix is requested;
								// the progress dialog stays up because createLocationRequest
								// reuses it, and the new position comes back through this same
								// handler.
								getCurrentLocation();
							}
							else {
								// The fresh fix was also too far: the chain ends with the server's
								// warning text, which is "" if the reply had none.
								dismissProgressDialog();
								TestInternetConnection tic = new TestInternetConnection();
								if (tic.isConnected(MainActivity.this)) {
									try {
										String urlparam = "Aktuell position hittades, men var inte tillräckligt nära någon anläggning, ger upp";
										String encodedParam = URLEncoder.encode(urlparam, "utf-8");
										AsyncSimpleLoggingRequest asyncSimpleLoggingRequest = new AsyncSimpleLoggingRequest();
										asyncSimpleLoggingRequest.execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + encodedParam);
									} catch(Exception e) {
										e.printStackTrace();
									}
								}
								android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(MainActivity.this);
								dialog.setMessage(warning);
								dialog.setCancelable(false);
								dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface paramDialogInterface, int paramInt) {
									}
								});
								android.app.AlertDialog alert = dialog.create();
								alert.show();
							}
							// Returning here skips the confirmation dialog below, which is only
							// reached once closestFacility has been set.
							return;
						}
					}
					catch(Exception e) {
						// Exception
						dismissProgressDialog();
						e.printStackTrace();

						TestInternetConnection tic = new TestInternetConnection();
						if (tic.isConnected(MainActivity.this)) {
							try {
								String urlparam = "Exception vid kontroll om användaren är tillräckligt nära någon anläggning. " + e.getLocalizedMessage();
								String encodedParam = URLEncoder.encode(urlparam, "utf-8");
								AsyncSimpleLoggingRequest asyncSimpleLoggingRequest = new AsyncSimpleLoggingRequest();
								asyncSimpleLoggingRequest.execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + encodedParam);
							} catch(Exception e2) {
								e2.printStackTrace();
							}
						}
						return;
					}

					try {
						// Confirmation step: the facility's message is shown, and OK acts on its
						// start method, 0 for the QR scanner and 1 for the reader-list page; any
						// other value closes the dialog without doing anything.
						dismissProgressDialog();
						android.app.AlertDialog.Builder closeEnoughbox = new android.app.AlertDialog.Builder(MainActivity.this);
						closeEnoughbox.setMessage(closestFacility.getCloseToMessage());
						closeEnoughbox.setCancelable(false);
						closeEnoughbox.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface paramDialogInterface, int paramInt) {
								if (closestFacility.getStartMethod() == 0) {
									// QR-code
									TestInternetConnection tic = new TestInternetConnection();
									if (tic.isConnected(MainActivity.this)) {
										try {
											String urlparam = "Ska skanna QR-kod";
											String encodedParam = URLEncoder.encode(urlparam, "utf-8");
											AsyncSimpleLoggingRequest asyncSimpleLoggingRequest = new AsyncSimpleLoggingRequest();
											asyncSimpleLoggingRequest.execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + encodedParam);
										} catch(Exception e) {
											e.printStackTrace();
										}
									}
									Intent intent = new Intent(MainActivity.this, ScanQRCode.class);
									startActivityForResult(intent, SCAN_REQUEST);
								}
								else if (closestFacility.getStartMethod() == 1) {
									// Reader list
									String urlToGoTo = "";
									// With a stored item URL the page is that URL plus
									// "/readergroup/" and the id, so id 12 gives
									// ".../readergroup/12"; otherwise the site's locked
									// reader-list path with the mobile number is used.
									if (startWithGpsUrl.length() > 0) {
										urlToGoTo = startWithGpsUrl + "/readergroup/" + closestFacility.getReadergroupID();
									}
									else {
										urlToGoTo = "http://" + siteUrl + "/mobile-page/reader-list/readergroup/" + closestFacility.getReadergroupID() + "/mobile/" + mobile + "/locked/1/";
									}
									Intent displayUrl = new Intent(MainActivity.this, DisplayUrl.class);
									displayUrl.putExtra("url", urlToGoTo);
									// Assumes menuAction has run, since selectedMenuItem is set
									// there; the "start_with_gps" action always sets it before
									// this flow begins.
									displayUrl.putExtra("title", selectedMenuItem.getDisplayName());
									startActivity(displayUrl);
								}
							}
						});
						android.app.AlertDialog alert2 = closeEnoughbox.create();
						alert2.show();
					}
					catch(Exception e2) {
						// Exception
						dismissProgressDialog();
						e2.printStackTrace();
						TestInternetConnection tic = new TestInternetConnection();
						if (tic.isConnected(MainActivity.this)) {
							try {
								String urlparam = "Exception vid kontroll om användaren är tillräckligt nära någon anläggning. " + e2.getLocalizedMessage();
								String encodedParam = URLEncoder.encode(urlparam, "utf-8");
								AsyncSimpleLoggingRequest asyncSimpleLoggingRequest = new AsyncSimpleLoggingRequest();
								asyncSimpleLoggingRequest.execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + encodedParam);
							} catch(Exception e3) {
								e3.printStackTrace();
							}
						}
					}
				}
				else {
					// No facilities found
					dismissProgressDialog();
					
					// An empty Facilities array ends the chain; the message is the server's
					// ErrorNoFacilitiesFound text, or "" when absent.
					android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(MainActivity.this);
					dialog.setMessage(error);
					dialog.setCancelable(false);
					dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface paramDialogInterface, int paramInt) {
						}
					});
					android.app.AlertDialog alert = dialog.create();
					alert.show();
				}
			}
			else {
				// No information found
				dismissProgressDialog();
				
				// Reached when the lookup returned null because of a network or JSON failure.
				android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(MainActivity.this);
				dialog.setMessage(getString(R.string.NoPlacesFound));
				dialog.setCancelable(false);
				dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					}
				});
				android.app.AlertDialog alert = dialog.create();
				alert.show();
			}
		}
	}

	/**
	 * Second step of the chain, and it needs fusedLocationClient to have been created by
	 * getLastLocation or onRequestPermissionsResult. It shows the progress dialog, which stays up
	 * until a final outcome. A cached position goes to the nearby lookup with currentlocation=0; a
	 * null position or a failed task falls back to a fresh fix.
	 */
	private void getLastKnownLocation() {
		showProgressDialog(getString(R.string.fetchingPosition));
		TestInternetConnection tic = new TestInternetConnection();
		if (tic.isConnected(MainActivity.this)) {
			try {
				String urlparam = "Har behörighet för att få positionen";
				String encodedParam = URLEncoder.encode(urlparam, "utf-8");
				AsyncSimpleLoggingRequest asyncSimpleLoggingRequest = new AsyncSimpleLoggingRequest();
				asyncSimpleLoggingRequest.execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + encodedParam);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		fusedLocationClient.getLastLocation()
				.addOnSuccessListener(new OnSuccessListener < Location > () {
					@Override
					public void onSuccess(Location location) {
						// Got last known location. In some rare situations this can be null.
						lastKnownLocation = location;
						// A null cached position is not an error: the log sent to the server lists
						// the usual causes, and a fresh fix is requested instead.
						if (lastKnownLocation != null) {
							TestInternetConnection tic = new TestInternetConnection();
							if (tic.isConnected(MainActivity.this)) {
								try {
									String urlparam = "Fått tag på senast kända position. Lat: " + lastKnownLocation.getLatitude() + " Long: " + lastKnownLocation.getLongitude() + " Accuracy: " + lastKnownLocation.getAccuracy();
									String encodedParam = URLEncoder.encode(urlparam, "utf-8");
									AsyncSimpleLoggingRequest asyncSimpleLoggingRequest = new AsyncSimpleLoggingRequest();
									asyncSimpleLoggingRequest.execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + encodedParam);
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
							AsyncFindReadergroupsNearby asyncFindReadergroupsNearby = new AsyncFindReadergroupsNearby();
							asyncFindReadergroupsNearby.execute("http://" + siteUrl + "/api/mobile.php?resource=nearby&gpslat=" + lastKnownLocation.getLatitude() + "&gpslong=" + lastKnownLocation.getLongitude() + "&mobile=" + mobile + "&source=startmenu&currentlocation=0&accuracy=" + lastKnownLocation.getAccuracy());
						}
						else {
							// The fallback keeps hasTriedCurrentLocation false until the fresh
							// callback runs, so that callback's lookup is the final one.
							TestInternetConnection tic = new TestInternetConnection();
							if (tic.isConnected(MainActivity.this)) {
								try {
									String urlparam = "Vi ska ha fått tag på senast kända position, men positionen är null. Det kan t.ex. ske om positioneringstjänsterna är inaktiverade, då inaktivering av dem rensar senast kända position från cachen, om enheten aldrig registrerat en position, eller om Google Play services har startats om. Försöker få tag på aktuell position istället";
									String encodedParam = URLEncoder.encode(urlparam, "utf-8");
									AsyncSimpleLoggingRequest asyncSimpleLoggingRequest = new AsyncSimpleLoggingRequest();
									asyncSimpleLoggingRequest.execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + encodedParam);
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
							// Get current location instead
							getCurrentLocation();
						}
					}
				}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception e) {
				e.printStackTrace();
				TestInternetConnection tic = new TestInternetConnection();
				if (tic.isConnected(MainActivity.this)) {
					try {
						String urlparam = "Misslyckades med att få tag på den senast kända positionen. Försöker få tag på aktuell position istället." + e.getMessage();
						String encodedParam = URLEncoder.encode(urlparam, "utf-8");
						AsyncSimpleLoggingRequest asyncSimpleLoggingRequest = new AsyncSimpleLoggingRequest();
						asyncSimpleLoggingRequest.execute("http://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + mobile + "&message=" + encodedParam);
					} catch(Exception e2) {
						e2.printStackTrace();
					}
				}

				// Get current location instead
				getCurrentLocation();
			}
		});
	}

	/**
	 * Builds a non-cancellable dialog with the progress layout and the message as its title, but
	 * only when none is showing; it stays up until dismissProgressDialog is called from one of the
	 * chain's ending paths.
	 */
	private void showProgressDialog(String message) {
		if (selnevoProgressDialog == null) {
			selnevoProgressDialog = new AlertDialog.Builder(this)
					.setTitle(message)
					.setView(R.layout.selnevo_progress_dialog)
					.create();
			selnevoProgressDialog.setCancelable(false);
			selnevoProgressDialog.show();
		}
	}

	/**
	 * Fire-and-forget GET used to log events to the server; the response body is only written to
	 * the debug log and failures are printed. A new instance is made for every call because an
	 * AsyncTask can run only once.
	 */
	private class AsyncSimpleLoggingRequest extends AsyncTask < String, Void, String > {

		protected void onPostExecute(final String result) {
			super.onPostExecute(result);

			if (result != null) {
				Log.d("simple logging", result);
			}
		}

		/**
		 * Returns the response body, or null on an empty URL, a connection error or a read error;
		 * the stream is closed in finally either way.
		 */
		@Override
		protected String doInBackground (String... params) {
			if (params[0] != null && params[0].length() >= 1) {
				// Start background execute
				URL url = null;
				try {
					url = new URL(params[0]);
					URLConnection conn = url.openConnection();
					// Get the server response 
					InputStream is = new BufferedInputStream(conn.getInputStream());
					// Read the response body
					String s;
					try {
						InputStreamToString isToStr = new InputStreamToString();
						s = isToStr.convertStreamToString(is);
					} catch(Exception e) {
						e.printStackTrace();
						return null;
					} finally {
						is.close();
					}
					if (s == null) {
						return null;
					}
					return s;
				} catch(MalformedURLException e) {
					e.printStackTrace();
				} catch(IOException e2) {
					e2.printStackTrace();
				}
			}
			return null;
		}
	}

	/**
	 * Handles both the start-information request and the delete-account request; onPostExecute
	 * applies whichever keys the reply contains, so a reply with few keys changes little beyond
	 * the defaults it always writes.
	 */
	private class AsyncJSONRequest extends AsyncTask < String, Void, JSONObject > {

		/**
		 * Reads the keys into fields and prefs, checks the app version, builds the chosen layout
		 * and side menu, then fills the supplier list and start menu. The menus are filled after
		 * the layout exists because they bind to its views.
		 */
		protected void onPostExecute(final JSONObject result) {
			super.onPostExecute(result);

			if (result != null) {
				// Convert JSON to array
				SharedPreferences.Editor editor = prefs.edit();
				// One editor is shared by the whole handler; each apply commits all edits made so
				// far, so the repeated calls only add earlier writes.
				JSONArray startMenu = null;
				JSONArray sideMenu = null;
				JSONArray suppliers = null;
				String hexcode = null;
				String bannerText = null;
				try {
					if (result.has("startMenu")) {
						startMenu = result.getJSONArray("startMenu");
					}
					if (result.has("sideMenu")) {
						sideMenu = result.getJSONArray("sideMenu");
					}
					if (result.has("suppliers")) {
						suppliers = result.getJSONArray("suppliers");
					}
					if (result.has("hexcode")) {
						hexcode = result.getString("hexcode");
					}
					if (result.has("bannerText")) {
						bannerText = result.getString("bannerText");
					}
					// Every color is kept both in its field, for this screen, and in prefs, so the
					// next onResume and other screens can use it before a reply arrives.
					if (result.has("AppButtonColor")) {
						appButtonColor = result.getString("AppButtonColor");
						editor.putString("AppButtonColor", appButtonColor);
						editor.apply();
					}
					if (result.has("AppButtonBorderColor")) {
						appButtonBorderColor = result.getString("AppButtonBorderColor");
						editor.putString("AppButtonBorderColor", appButtonBorderColor);
						editor.apply();
					}
					if (result.has("AppButtonClickColor")) {
						appButtonClickColor = result.getString("AppButtonClickColor");
						editor.putString("AppButtonClickColor", appButtonClickColor);
						editor.apply();
					}
					if (result.has("AppButtonDisabledColor")) {
						appButtonDisabledColor = result.getString("AppButtonDisabledColor");
						editor.putString("AppButtonDisabledColor", appButtonDisabledColor);
						editor.apply();
					}
					if (result.has("AppTextColor")) {
						appTextColor = result.getString("AppTextColor");
						editor.putString("AppTextColor", appTextColor);
						editor.apply();
					}
					if (result.has("AppOutlineTextColor")) {
						appOutlineTextColor = result.getString("AppOutlineTextColor");
						editor.putString("AppOutlineTextColor", appOutlineTextColor);
						editor.apply();
					}
					// Unlike the other colors, the top bar is recolored at once.
					if (result.has("AppTopBarColor")) {
						appTopBarColor = result.getString("AppTopBarColor");
						editor.putString("AppTopBarColor", appTopBarColor);
						editor.apply();
						ActionBar actionBar = getSupportActionBar(); // Get ActionBarBackground
						if (actionBar != null && appTopBarColor.length() > 0) {
							ColorDrawable cd = new ColorDrawable(Color.parseColor(appTopBarColor));
							actionBar.setBackgroundDrawable(cd);
						}
					}
					if (result.has("AppSpecialButtonColor")) {
						appSpecialButtonColor = result.getString("AppSpecialButtonColor");
						editor.putString("AppSpecialButtonColor", appSpecialButtonColor);
						editor.apply();
					}
					if (result.has("AppSpecialButtonBorderColor")) {
						appSpecialButtonBorderColor = result.getString("AppSpecialButtonBorderColor");
						editor.putString("AppSpecialButtonBorderColor", appSpecialButtonBorderColor);
						editor.apply();
					}
					if (result.has("AppSpecialButtonClickColor")) {
						appSpecialButtonClickColor = result.getString("AppSpecialButtonClickColor");
						editor.putString("AppSpecialButtonClickColor", appSpecialButtonClickColor);
						editor.apply();
					}
					if (result.has("AppMarqueeColor")) {
						appMarqueeColor = result.getString("AppMarqueeColor");
						editor.putString("AppMarqueeColor", appMarqueeColor);
						editor.apply();
					}

					if (result.has("CardholderFound")) {
						String isCardholder = result.getString("CardholderFound");
						// "0" means the saved number is unknown to the server: number and pin are
						// cleared in prefs. The mobile field keeps its old value until the next
						// onResume reads prefs again.
						if (isCardholder.equals("0")) {
							// Not existing in the system, remove phone-number and pin code from config
							editor.putString("number", "");
							editor.putString("pin", "");
							editor.apply();
						}
					}

					if (result.has("Subscription")) {
						editor.putString("subscription", result.getString("Subscription"));
						editor.apply();
					}

					if (result.has("Admin")) {
						boolean isAdmin = result.getBoolean("Admin");
						// Admin true writes aclgroup "1" and, if present, the admin's supplier; a
						// false or missing Admin key writes "4". menuAction's "start" branch reads
						// both values.
						if (isAdmin) {
							// Administrator
							editor.putString("aclgroup", "1");
							if (result.has("AdminSupplier")) {
								String adminSupplier = result.getString("AdminSupplier");
								editor.putString("supplier", adminSupplier);
							}
							editor.apply();
						}
						else {
							editor.putString("aclgroup", "4");
							editor.apply();
						}
					}
					else {
						editor.putString("aclgroup", "4");
						editor.apply();
					}
					
					if (result.has("LatestAndroid")) {
						// Check version and ask user for update if version is too old
						PackageInfo pInfo = null;
						// Get current version number
						try {
							pInfo = MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0);
							// Dotted versions are compared numerically part by part, stopping at
							// the first difference, with missing parts counted as 0. Current "1.4"
							// against latest "1.10" gives 1−1=0, then 4−10=−6, so an update is
							// offered; current "2.0" against "1.9.9" stops at 2−1=1. A non-numeric
							// part throws, is caught below, and no dialog is shown.
							String[] currentVersion = pInfo.versionName.split("\\.");
							String[] latestVersion = result.getString("LatestAndroid").length() > 0 ? result.getString("LatestAndroid").split("\\.") : new String[0];
							int versionDifference = 0;
							for (int part = 0; versionDifference == 0 && part < Math.max(currentVersion.length, latestVersion.length); part++) {
								versionDifference = (part < currentVersion.length ? Integer.parseInt(currentVersion[part]) : 0) - (part < latestVersion.length ? Integer.parseInt(latestVersion[part]) : 0);
							}
							if (versionDifference < 0) {
								// Should update
								String title = "";
								String message = "";
								if (result.has("LatestVersionErrorTitle")) {
									title = result.getString("LatestVersionErrorTitle");
								}
								else {
									title = "There is a required update for the app";
								}
								
								if (result.has("LatestVersionErrorMessage")) {
									message = result.getString("LatestVersionErrorMessage");
								}
								else {
									message = "Would you like to update the app now?";
								}
								
								android.app.AlertDialog.Builder updateDialog = new android.app.AlertDialog.Builder(MainActivity.this);
								updateDialog.setTitle(title);
								updateDialog.setMessage(message);
								updateDialog.setCancelable(false);
								updateDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// Only open the store if the Play Store app is installed
										boolean marketExists = false;
										// The store link only opens when the "com.android.vending"
										// package is installed; otherwise Yes just closes the
										// dialog.
										try {
											MainActivity.this.getPackageManager().getApplicationInfo("com.android.vending", 0);
											marketExists = true;
										}
										catch (PackageManager.NameNotFoundException e) {
										}
										if (marketExists) {
											Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + MainActivity.this.getResources().getString(R.string.packageName)));
											MainActivity.this.startActivity(goToMarket);
										}
									}
								});
								updateDialog.setNegativeButton(MainActivity.this.getString(R.string.no), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface paramDialogInterface, int paramInt) {
										// Exit
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
											// Declining the update closes every activity in the
											// task on API 16 and later.
											finishAffinity();
										}
										else {
											finish();
										}
									}
								});
								android.app.AlertDialog alertIt = updateDialog.create();
								alertIt.show();
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					if (result.has("StartMenuLayout")) {
						// A missing key defaults to the list layout.
						startMenuLayout = result.getInt("StartMenuLayout");
					}
					else {
						// Default
						startMenuLayout = 1;
					}
					
					if (result.has("LOCATION_SERVICES_DISABLED_MESSAGE")) {
						// These texts are saved for use outside this screen; when a key is absent
						// a fixed default is written, so the stored values always reflect the
						// latest reply.
						editor.putString("LOCATION_SERVICES_DISABLED_MESSAGE", result.getString("LOCATION_SERVICES_DISABLED_MESSAGE"));
						editor.apply();
					}
					else {
						editor.putString("LOCATION_SERVICES_DISABLED_MESSAGE", getString(R.string.PositionsDisabled));
						editor.apply();
					}
					
					if (result.has("LOCATION_SERVICES_DISABLED_TITLE")) {
						editor.putString("LOCATION_SERVICES_DISABLED_TITLE", result.getString("LOCATION_SERVICES_DISABLED_TITLE"));
						editor.apply();
					}
					else {
						editor.putString("LOCATION_SERVICES_DISABLED_TITLE", "");
						editor.apply();
					}
					
					if (result.has("REQUIRED_PERMISSION_DENIED_MESSAGE")) {
						editor.putString("REQUIRED_PERMISSION_DENIED_MESSAGE", result.getString("REQUIRED_PERMISSION_DENIED_MESSAGE"));
						editor.apply();
					}
					else {
						editor.putString("REQUIRED_PERMISSION_DENIED_MESSAGE", "Appen måste ha behörigheten för att kunna utföra den begärda åtgärden. Vill du ge appen behörigheten nu?");
						editor.apply();
					}
					
					if (result.has("REQUIRED_PERMISSION_DENIED_TITLE")) {
						editor.putString("REQUIRED_PERMISSION_DENIED_TITLE", result.getString("REQUIRED_PERMISSION_DENIED_TITLE"));
						editor.apply();
					}
					else {
						editor.putString("REQUIRED_PERMISSION_DENIED_TITLE", "Obligatorisk behörighet nekad");
						editor.apply();
					}
					
					if (result.has("BypassStartWithGPS")) {
						// A missing key resets the flag to false, so a previous reply's value
						// never carries over.
						bypassStartWithGPS = result.getBoolean("BypassStartWithGPS");
					}
					else {
						bypassStartWithGPS = false;
					}
					
					if (result.has("StartPageHeading")) {
						editor.putString("StartPageHeading", result.getString("StartPageHeading"));
						editor.apply();
					}
					else {
						// Removing the key makes the next onResume fall back to the heading
						// resource.
						editor.remove("StartPageHeading");
						editor.apply();
					}

					if (result.has("LoginUrl")) {
						editor.putString("LoginUrl", result.getString("LoginUrl"));
						editor.apply();
					}

					if (result.has("StartUrl")) {
						editor.putString("StartUrl", result.getString("StartUrl"));
						editor.apply();
					}
				}
				catch(JSONException e) {
					e.printStackTrace();
				}

				if (startMenuLayout == 1) {
					// List layout: the adapter starts with the list from the previous reply, or
					// null on the first run, and the start-menu loop below hands it the new list.
					setContentView(R.layout.start_menu_list);
					startMenuList = findViewById(R.id.startMenuList);
					// Set display values
					startMenuAdpt = new MenuAdapter(startAppMenuList, MainActivity.this);
					startMenuList.setAdapter(startMenuAdpt);
				}
				else if (startMenuLayout == 2) {
					// Grid layout: five fixed slots whose icons, texts and click listeners are
					// filled by Priority 1 to 5 in the start-menu loop.
					setContentView(R.layout.start_menu_grid_like);
					
					ivIcon1 = findViewById(R.id.ivIcon1);
					ivIcon2 = findViewById(R.id.ivIcon2);
					ivIcon3 = findViewById(R.id.ivIcon3);
					ivIcon4 = findViewById(R.id.ivIcon4);
					ivIcon5 = findViewById(R.id.ivIcon5);
					llButton1 = findViewById(R.id.llButton1);
					llButton2 = findViewById(R.id.llButton2);
					llButton3 = findViewById(R.id.llButton3);
					llButton4 = findViewById(R.id.llButton4);
					llButton5 = findViewById(R.id.llButton5);
					tvButtonText1 = findViewById(R.id.tvButtonText1);
					tvButtonText2 = findViewById(R.id.tvButtonText2);
					tvButtonText3 = findViewById(R.id.tvButtonText3);
					tvButtonText4 = findViewById(R.id.tvButtonText4);
					tvButtonText5 = findViewById(R.id.tvButtonText5);
					
					if (appTextColor != null && appTextColor.length() > 0) {
						tvButtonText1.setTextColor(Color.parseColor(appTextColor));
						tvButtonText2.setTextColor(Color.parseColor(appTextColor));
						tvButtonText3.setTextColor(Color.parseColor(appTextColor));
						tvButtonText4.setTextColor(Color.parseColor(appTextColor));
						tvButtonText5.setTextColor(Color.parseColor(appTextColor));

						if (appOutlineTextColor != null && appOutlineTextColor.length() > 0) {
							// A shadow with radius 1.6 and offset 4, 4 in the outline color serves
							// as the text outline.
							tvButtonText1.setShadowLayer(1.6f, 4, 4, Color.parseColor(appOutlineTextColor));
							tvButtonText2.setShadowLayer(1.6f, 4, 4, Color.parseColor(appOutlineTextColor));
							tvButtonText3.setShadowLayer(1.6f, 4, 4, Color.parseColor(appOutlineTextColor));
							tvButtonText4.setShadowLayer(1.6f, 4, 4, Color.parseColor(appOutlineTextColor));
							tvButtonText5.setShadowLayer(1.6f, 4, 4, Color.parseColor(appOutlineTextColor));
						}
					}
				}
				
				if (hexcode != null) {
					editor.putString("hexcode", hexcode);
					editor.apply();
				}
				
				// The side-menu panel gets 60 percent of the screen width: a 1080 px wide screen
				// at density 3 is 360 dp, so the panel is 216 dp, converted back to pixels by
				// Utils.getPx.
				if (startMenuLayout == 1 || startMenuLayout == 2) {
					Display display = getWindowManager().getDefaultDisplay();
					DisplayMetrics outMetrics = new DisplayMetrics();
					display.getMetrics(outMetrics);

					float density = getResources().getDisplayMetrics().density;
					float dpWidth = outMetrics.widthPixels / density;

					slideMenuList = findViewById(R.id.slideMenuList);
					slideMenuLayout = findViewById(R.id.slideMenuLayout);
					greyView = findViewById(R.id.gradientViewWhenSideMenu);
					slideMenuLayout.setLayoutParams(new RelativeLayout.LayoutParams(Utils.getPx(getApplicationContext(), (int) (dpWidth * 60F / 100F)), RelativeLayout.LayoutParams.MATCH_PARENT));
					// The panel and the grey overlay start hidden; tapping the overlay closes the
					// menu.
					slideMenuLayout.setVisibility(View.GONE);
					greyView.setVisibility(View.GONE);
					greyView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							closeSideMenu();
						}
					});
					slideMenuList = findViewById(R.id.slideMenuList);
					slideMenuAdpt = new SlideMenuAdapter(sideAppMenuList, MainActivity.this);
					slideMenuList.setAdapter(slideMenuAdpt);
					// Marquee text is fixed at size 30, bold, in the server color or the
					// marqueeColor resource.
					stvMarquee = findViewById(R.id.stvMarquee);
					stvMarquee.setTextSize(30F);
					stvMarquee.setTypeface(null, Typeface.BOLD);
					// Setting Color, if any
					if (appMarqueeColor != null && appMarqueeColor.length() > 0) {
					   stvMarquee.setTextColor(Color.parseColor(appMarqueeColor));
					}
					else {
						stvMarquee.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.marqueeColor));
					}
					// The banner may be replaced further down by the banner of a sole supplier.
					if (bannerText != null) {
						stvMarquee.setText(bannerText);
						stvMarquee.startScroll();
					}
				}
				
				try {
					// Saves the raw side-menu JSON, skips entries with Disabled equal to 1 and
					// refreshes the adapter on each addition. A missing key throws, the rest of
					// the loop is skipped, and invalidateOptionsMenu is not called.
					if (sideMenu != null && sideMenu.length() > 0) {
						// Save to memory
						editor.putString("sideMenu", sideMenu.toString());
						editor.apply();
						sideAppMenuList = new ArrayList<AppMenu>();
						for (int i = 0; i < sideMenu.length(); i++) {
							JSONObject menuObject = sideMenu.getJSONObject(i);
							if (menuObject.getInt("Disabled") != 1) {
								AppMenu sideMenuEntry = new AppMenu(menuObject.getString("DisplayName"), menuObject.getString("Name"), menuObject.getString("Url"), menuObject.getInt("Priority"), menuObject.getInt("Disabled"), menuObject.getString("ImageURL"));
								sideAppMenuList.add(sideMenuEntry);
								slideMenuAdpt.setItemList(sideAppMenuList);
								slideMenuAdpt.notifyDataSetChanged();
							}
						}
						// Positions map directly to sideAppMenuList indices because the adapter
						// holds this same list.
						slideMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								final AppMenu appMenuItem = sideAppMenuList.get(position);

								// Perform standard actions
								menuAction(appMenuItem);

								// Close slidemenu
								closeSideMenu();
							}
						});
					}
					// Invalidate menu to force showing new menu right away
					invalidateOptionsMenu();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				
				if (suppliers != null) {
					try {
						if (suppliers.length() > 0) {
							// Save to memory
							supplierList = new ArrayList<Supplier>();
							// AgUrl is optional and becomes "" when absent; every other supplier
							// key is required, and a missing one aborts the loop through the catch
							// block.
							for (int i = 0; i < suppliers.length(); i++) {
								JSONObject supplierObject = suppliers.getJSONObject(i);
								Supplier newSupplier = null;
								if (supplierObject.has("AgUrl")) {
									newSupplier = new Supplier(supplierObject.getInt("SupplierID"), supplierObject.getString("Name"), supplierObject.getString("Logotype"), supplierObject.getString("SupportEmail"), supplierObject.getString("AppDesign"), supplierObject.getString("AbmUrl"), supplierObject.getString("BannerText"), supplierObject.getString("InformationUrl"), supplierObject.getString("Image"), supplierObject.getInt("AvailableRooms"), supplierObject.getString("AgUrl"));
								}
								else {
									newSupplier = new Supplier(supplierObject.getInt("SupplierID"), supplierObject.getString("Name"), supplierObject.getString("Logotype"), supplierObject.getString("SupportEmail"), supplierObject.getString("AppDesign"), supplierObject.getString("AbmUrl"), supplierObject.getString("BannerText"), supplierObject.getString("InformationUrl"), supplierObject.getString("Image"), supplierObject.getInt("AvailableRooms"), "");
								}
								supplierList.add(newSupplier);
							}
							// The count is kept in prefs as well as in the field.
							editor.putInt("supplierCount", supplierList.size());
							editor.apply();
							supplierCount = supplierList.size();

							// With exactly one supplier the marquee shows that supplier's banner
							// instead of the general bannerText.
							if (supplierCount == 1) {
								Supplier tmpSupplier = supplierList.get(0);
								stvMarquee.setText(tmpSupplier.getBannerText());
								stvMarquee.startScroll();
							}
						}
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
				
				if (startMenu != null) {
					try {
						if (startMenu.length() > 0) {
							startAppMenuList = new ArrayList<AppMenu>();
							for (int i = 0; i < startMenu.length(); i++) {
								JSONObject menuObject = startMenu.getJSONObject(i);
								// Check if should exist
								if (menuObject.getInt("Disabled") != 1) {
									// Entries with Disabled equal to 1 are skipped. In the list
									// layout the rest are appended in reply order; in the grid
									// they are placed by Priority.
									final AppMenu tmpStartMenu = new AppMenu(menuObject.getString("DisplayName"), menuObject.getString("Name"), menuObject.getString("Url"), menuObject.getInt("Priority"), menuObject.getInt("Disabled"), menuObject.getString("ImageURL"));
									
									if (startMenuLayout == 1) {
										startAppMenuList.add(tmpStartMenu);
										startMenuAdpt.setItemList(startAppMenuList);
										startMenuAdpt.notifyDataSetChanged();
									}
									else if (startMenuLayout == 2) {
										// Only Priorities 1 to 5 get a slot, and anything else is
										// dropped; when two entries share a priority, the later
										// one overwrites the text and the listener.
										if (tmpStartMenu.getPriority() == 1) {
											// Add as 1
											if (tmpStartMenu.getImageUrl().length() > 0) {
												// The icon is downloaded in the background into its
												// slot; an empty image URL leaves the layout's
												// default.
												new ImageDownloaderTask(ivIcon1, tmpStartMenu.getImageUrl(), MainActivity.this).execute(tmpStartMenu.getImageUrl());
											}
											tvButtonText1.setText(tmpStartMenu.getDisplayName());
											llButton1.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													menuAction(tmpStartMenu);
												}
											});
										}
										else if (tmpStartMenu.getPriority() == 2) {
											// Add as 2
											if (tmpStartMenu.getImageUrl().length() > 0) {
												new ImageDownloaderTask(ivIcon2, tmpStartMenu.getImageUrl(), MainActivity.this).execute(tmpStartMenu.getImageUrl());
											}
											tvButtonText2.setText(tmpStartMenu.getDisplayName());
											llButton2.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													menuAction(tmpStartMenu);
												}
											});
										}
										else if (tmpStartMenu.getPriority() == 3) {
											// Add as 3
											if (tmpStartMenu.getImageUrl().length() > 0) {
												new ImageDownloaderTask(ivIcon3, tmpStartMenu.getImageUrl(), MainActivity.this).execute(tmpStartMenu.getImageUrl());
											}
											tvButtonText3.setText(tmpStartMenu.getDisplayName());
											llButton3.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													menuAction(tmpStartMenu);
												}
											});
										}
										else if (tmpStartMenu.getPriority() == 4) {
											// Add as 4
											if (tmpStartMenu.getImageUrl().length() > 0) {
												new ImageDownloaderTask(ivIcon4, tmpStartMenu.getImageUrl(), MainActivity.this).execute(tmpStartMenu.getImageUrl());
											}
											tvButtonText4.setText(tmpStartMenu.getDisplayName());
											llButton4.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													menuAction(tmpStartMenu);
												}
											});
										}
										else if (tmpStartMenu.getPriority() == 5) {
											// Add as 5
											if (tmpStartMenu.getImageUrl().length() > 0) {
												new ImageDownloaderTask(ivIcon5, tmpStartMenu.getImageUrl(), MainActivity.this).execute(tmpStartMenu.getImageUrl());
											}
											tvButtonText5.setText(tmpStartMenu.getDisplayName());
											llButton5.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													menuAction(tmpStartMenu);
												}
											});
										}
									}
								}
							}
							// Set only for the list layout; the grid's buttons got their own
							// listeners in the loop above.
							if (startMenuLayout == 1) {
								startMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
										// position indexes startAppMenuList, which is the same
										// list the adapter was given.
										final AppMenu appMenuItem = startAppMenuList.get(position);

										menuAction(appMenuItem); // Perform action on the object
									}
								});
							}
						}
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Same fetch and parse as the nearby lookup: null for an empty URL, a connection or read
		 * failure, or a body that is not valid JSON; in that case onPostExecute leaves the screen
		 * empty.
		 */
		@Override
		protected JSONObject doInBackground (String... params) {
			if (params[0] != null && params[0].length() >= 1) {
				// Start background execute
				URL url = null;
				try {
					url = new URL(params[0]);
					URLConnection conn = url.openConnection();
					// Get the server response 
					InputStream is = new BufferedInputStream(conn.getInputStream());
					// Read the response body
					String s = null;
					try {
						InputStreamToString isToStr = new InputStreamToString();
						s = isToStr.convertStreamToString(is);
					} catch(Exception e) {
						e.printStackTrace();
						return null;
					} finally {
						is.close();
					}
					if (s == null) {
						return null;
					}
					JSONObject root = null;
					try {
						root = new JSONObject(s);
					} catch(JSONException e) {
						Log.e("JSON Parser", "Error parsing data " + e.toString());
					}
					return root;
				} catch(MalformedURLException e) {
					e.printStackTrace();
				} catch(IOException e2) {
					e2.printStackTrace();
				}
			}
			return null;
		}
	}

}
