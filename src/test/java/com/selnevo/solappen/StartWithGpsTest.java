/*
 * Checks the start_with_gps entry, which looks up nearby facilities before starting. start places
 * the user at a last known position, nearby sets the server's answer, and each test taps an entry
 * and waits for the resulting dialog text. The nearby request carries the position and whether it
 * is a fresh one, so tests read gpslat and currentlocation back from the server. Cases covered are
 * a close facility, too far then a fresh position, a bypass, no facilities, location off and a
 * denied permission.
 */
package com.selnevo.solappen;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.selnevo.solappen.activities.DisplayUrl;
import com.selnevo.solappen.activities.MainActivity;
import com.selnevo.solappen.activities.ScanQRCode;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StartWithGpsTest extends AppTest {
    /**
     * Set by start, then used by each test to change providers or tap entries.
     */
    private LocationManager lm;
    private MainActivity main;

    /**
     * A GPS location at the given coordinates, stamped with the current time.
     */
    private static Location at(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * One facility for the nearby answer, with its distance in km; its CloseToMessage reads At
     * plus the id, which is the text the tests wait for.
     */
    private static String facility(int id, double km, int startMethod) {
        return "{'ReadergroupID':" + id + ",'ReadergroupName':'F" + id + "','Distance':" + km + ",'GpsLat':59.3,'GpsLong':18.0,"
                + "'StartMethod':" + startMethod + ",'CloseToMessage':'At " + id + "','MaxDistance':200}";
    }

    private void nearby(String facilities, String extra) {
        // extra is appended after the Facilities array, so it must begin with a comma.
        server.answer("nearby", json("{'MaxDistance':500,'ErrorNotCloseEnough':'Too far','Facilities':[" + facilities + "]" + extra + "}"));
    }

    /** The start screen with "start_with_gps" entries without and with a Url, location on, and a last known position. */
    private void start(boolean permitted, String extra) {
        if (permitted) {
            shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        }
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(59.33, 18.07));
        main = startMain(startInformation("", entry("GPS", "start_with_gps", "", 1, "") + ","
                + entry("GPS list", "start_with_gps", "http://list", 2, ""), "", extra));
    }

    /** Taps an entry and waits for the dialog that answers it. */
    private void chooseAndWait(int entry, String expected) {
        choose(main, entry);
        waitFor(() -> expected.equals(message()));
    }

    @Test
    public void closeFacilityScansOrOpensTheReaderList() {
        start(true, "");
        nearby(json(facility(11, 0.1, 0)), "");
        chooseAndWait(0, "At 11");
        // The first request sends the last known latitude, 59.33, with currentlocation 0.
        assertEquals("59.33", server.last("nearby").get("gpslat"));
        assertEquals("0", server.last("nearby").get("currentlocation"));
        tap(DialogInterface.BUTTON_POSITIVE);
        // StartMethod 0 opens the scanner once the user confirms.
        next(main, ScanQRCode.class);

        nearby(json(facility(12, 0.1, 1)), "");
        chooseAndWait(0, "At 12");
        tap(DialogInterface.BUTTON_POSITIVE);
        // StartMethod 1 opens the reader list for readergroup 12 on the test server's site.
        assertEquals("http://" + server.site() + "/mobile-page/reader-list/readergroup/12/mobile//locked/1/",
                next(main, DisplayUrl.class).getStringExtra("url"));
        chooseAndWait(1, "At 12");
        tap(DialogInterface.BUTTON_POSITIVE);
        // With an entry Url, the list URL is that Url plus /readergroup/ and the id.
        assertEquals("http://list/readergroup/12", next(main, DisplayUrl.class).getStringExtra("url"));
    }

    /** Taps the first entry: the last known position is too far, so the app asks for location updates. */
    private void tooFarAtFirst() {
        // Both facilities are 5 and 6 away, and the answer's own ReadergroupID 12 is the one the
        // bypass later opens.
        nearby(json(facility(11, 5, 0) + "," + facility(12, 6, 1)), ",'ReadergroupID':12");
        choose(main, 0);
        waitFor(() -> server.last("nearby") != null);
        waitForAsyncTasks();
    }

    @Test
    public void tooFarTriesTheCurrentPositionThenGivesUp() {
        start(true, "");
        shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, true);
        tooFarAtFirst();
        // A fresh position brings a second request with currentlocation 1; it is still too far, so
        // Too far is shown.
        shadowOf(lm).simulateLocation(at(59.4, 18.1));
        waitFor(() -> "Too far".equals(message()));
        waitForAsyncTasks();
        List<Map<String, String>> requests = server.all("nearby");
        assertEquals(2, requests.size());
        assertEquals("59.4", requests.get(1).get("gpslat"));
        assertEquals("1", requests.get(1).get("currentlocation"));
        // Exactly one dialog remains open after giving up.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()).count());
    }

    @Test
    public void bypassWithoutCurrentPositionLetsTheUserIntoTheOwnFacility() {
        start(true, "'BypassStartWithGPS':true");
        tooFarAtFirst();
        LocationCallback callback = ReflectionHelpers.getField(main, "locationCallback");
        // Delivers a location result containing no locations straight to the activity's callback.
        callback.onLocationResult(LocationResult.create(new ArrayList<>()));
        // With bypass on, a request without a position follows, and the user gets readergroup 12,
        // shown as At 12.
        waitFor(() -> "At 12".equals(message()));
        assertEquals("", server.last("nearby").get("gpslat"));
    }

    @Test
    public void noFacilitiesOrNoAnswer() {
        start(true, "");
        // The ErrorNoFacilitiesFound text is shown as given, and a reply that is not JSON gives
        // NoPlacesFound.
        server.answer("nearby", json("{'ErrorNoFacilitiesFound':'None here'}"));
        chooseAndWait(0, "None here");
        server.answer("nearby", "not json");
        chooseAndWait(0, app.getString(R.string.NoPlacesFound));
    }

    @Test
    public void locationOffOffersTheSettings() {
        start(true, "");
        // Turning GPS and network off after start makes the tap offer the location settings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        chooseAndWait(0, app.getString(R.string.PositionsDisabled));
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutPermissionItAsksAndARefusalIsShown() {
        start(false, "");
        choose(main, 0);
        // Without permission, the tap requests it with code 1000, and a denial under that code
        // shows positionsDisabledForever.
        assertEquals(1000, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(1000, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.positionsDisabledForever), message());
    }
}
