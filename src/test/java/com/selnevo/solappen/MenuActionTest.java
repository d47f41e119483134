/*
 * Drives MainActivity's side menu through Robolectric. Each test starts the activity from a server
 * start answer built with startInformation, whose second argument lists the side menu entries in
 * position order. It then taps an entry with choose and uses next to check which screen was
 * started and with which extras. Some entries first raise a dialog, which tap answers before the
 * started screen is checked. Requests the app sends are read back from the local test server, and
 * waitFor covers those that arrive after the tap returns.
 */
package com.selnevo.solappen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.selnevo.solappen.activities.*;

import org.junit.Test;

import java.util.Map;

public class MenuActionTest extends AppTest {
    private static final String LOGIN = "'LoginUrl':'/login/'";

    @Test
    public void sideMenuOpensClosesAndRunsItsEntries() {
        // With no side menu entries, the menu button does nothing and the layout stays hidden.
        MainActivity empty = startMain(startInformation("", "", "", ""));
        shadowOf(empty).clickMenuItem(R.id.slideMenuButton);
        assertEquals(View.GONE, empty.findViewById(R.id.slideMenuLayout).getVisibility());

        MainActivity main = startMain(startInformation("", entry("Balance", "balance", "", 1, ""), supplier(1, "Sun", ""), ""));
        View menu = main.findViewById(R.id.slideMenuLayout);
        View grey = main.findViewById(R.id.gradientViewWhenSideMenu);
        // The menu button toggles: the first press shows the menu and the grey overlay behind it,
        // and the second press hides both.
        shadowOf(main).clickMenuItem(R.id.slideMenuButton);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(View.VISIBLE, grey.getVisibility());
        shadowOf(main).clickMenuItem(R.id.slideMenuButton);
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(View.GONE, grey.getVisibility());

        // A swipe of exactly 150, from x 10 to x 160, leaves the menu closed while 151 opens it,
        // so the distance must exceed the threshold, not merely reach it.
        swipe(main, 150); // MIN_DISTANCE
        assertEquals(View.GONE, menu.getVisibility());
        swipe(main, 151);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // Tapping the grey overlay closes the menu again.
        grey.performClick();
        assertEquals(View.GONE, menu.getVisibility());

        shadowOf(main).clickMenuItem(R.id.slideMenuButton);
        // Choosing an entry closes the menu and reports the click to simplelogging, with the
        // entry's name inside the message.
        choose(main, 0);
        next(main, Balance.class);
        assertEquals(View.GONE, menu.getVisibility());
        waitFor(() -> server.last("simplelogging") != null);
        assertEquals("Klickade på 'Balance'.", server.last("simplelogging").get("message"));

        // Without suppliers, Balance still gets supplierCount, and it is 0 rather than absent,
        // since absence would read as the default -1.
        MainActivity noSuppliers = startMain(startInformation("", entry("Balance", "balance", "", 1, ""), "", ""));
        choose(noSuppliers, 0);
        assertEquals(0, next(noSuppliers, Balance.class).getIntExtra("supplierCount", -1));
    }

    /**
     * Sends a down event and then an up event on the same row, distance to the right, straight to
     * the activity's touch handler.
     */
    private static void swipe(MainActivity main, float distance) {
        main.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        main.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10 + distance, 100, 0));
    }

    @Test
    public void eachEntryOpensItsScreen() {
        // A stored number lets account and ctrlremote open their screens directly instead of
        // asking the user to log in.
        prefs.edit().putString("number", "0701").commit();
        // Each case holds an entry code, the screen it must open, and whether that screen receives
        // the entry's name as its title extra.
        Object[][] cases = {{"washprograms", WashPrograms.class, true}, {"washprogramsrollover", WashPrograms.class, true},
                {"default", DefaultEvent.class, true}, {"find", NearMe.class, true}, {"available", RegularSuppliersAvailableBeds.class, false},
                {"balance", Balance.class, true}, {"abm", RegularSuppliersAbm.class, false}, {"info", RegularSuppliersInfo.class, false},
                {"selectbay", SelectBay.class, false}, {"receipthack", Receipt.class, false}, {"changesite", ChangeSite.class, true},
                {"changeuser", ChangeUser.class, true}, {"account", MyAccount.class, true}, {"ctrlremote", CtrlRemote.class, true},
                {"login", DisplayUrl.class, true}, {"start", ScanQRCode.class, false}};
        // Position 0 is a URL entry, so each case sits one position after its index in cases.
        StringBuilder side = new StringBuilder(entry("Prices", "prices", "http://prices", 1, ""));
        for (Object[] c : cases) {
            side.append(",").append(entry("Open " + c[0], (String) c[0], "", 1, ""));
        }
        MainActivity main = startMain(startInformation("", side.toString(), supplier(1, "Sun", "") + "," + supplier(2, "Moon", ""), LOGIN));

        choose(main, 0);
        Intent page = next(main, DisplayUrl.class);
        // An entry with a URL opens it in DisplayUrl, titled with the entry's name.
        assertEquals("http://prices", page.getStringExtra("url"));
        assertEquals("Prices", page.getStringExtra("title"));
        for (int i = 0; i < cases.length; i++) {
            choose(main, i + 1);
            Intent opened = next(main, (Class<?>) cases[i][1]);
            // Where the third column is false, the title extra must be missing, so null is
            // expected.
            assertEquals(cases[i][2].equals(true) ? "Open " + cases[i][0] : null, opened.getStringExtra("title"));
        }
        // Position 4 is cases[3], find, which opens NearMe with skip set.
        choose(main, 4);
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("skip", false));
        // Position 6 is cases[5], balance, which passes supplierCount 2 for the two suppliers Sun
        // and Moon.
        choose(main, 6);
        assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra("supplierCount", 0));
        // Position 15 is cases[14], login, whose URL joins the test server's site with the path
        // from LOGIN.
        choose(main, 15);
        assertEquals("http://" + server.site() + "/login/", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void oneSupplierChangesAvailableAndOpensAgAbm() {
        // With one supplier, available goes to SupplierStudios, and agabm ignores its own URL: url
        // and backUrl end in supplier id 3 instead.
        MainActivity main = startMain(startInformation("",
                entry("Available", "available", "", 1, "") + "," + entry("Autopay", "agabm", "http://ignored", 2, ""),
                supplier(3, "Sun", ""), ""));
        choose(main, 0);
        next(main, SupplierStudios.class);
        choose(main, 1);
        Intent abm = next(main, DisplayUrl.class);
        assertEquals("http://abm/3", abm.getStringExtra("url"));
        assertEquals("http://ag/3", abm.getStringExtra("backUrl"));
        assertEquals("Sun", abm.getStringExtra("title"));
        assertEquals(3, abm.getIntExtra("supplierId", 0));
        assertEquals("Sun", abm.getStringExtra("supplierName"));
        assertEquals(1, abm.getIntExtra("showVat", 0));
        assertEquals(921, abm.getIntExtra("balanceEvent", 0));
        assertEquals(1.25f, abm.getFloatExtra("vat", 0), 0);
        assertEquals(0f, abm.getFloatExtra("price", -1), 0);
        assertEquals(0f, abm.getFloatExtra("discount", -1), 0);
    }

    @Test
    public void adminChoosesScanOrList() {
        String twoSuppliers = supplier(1, "Sun", "") + "," + supplier(2, "Moon", "");
        // With Admin true, start asks whether to scan or list. Positive opens the scanner;
        // negative opens the supplier list while there are two suppliers and no AdminSupplier.
        MainActivity main = startMain(startInformation("", entry("Start", "start", "", 1, ""), twoSuppliers, "'Admin':true"));
        choose(main, 0);
        assertEquals(app.getString(R.string.youAdmin), shadowOf(dialog()).getTitle());
        tap(DialogInterface.BUTTON_POSITIVE);
        next(main, ScanQRCode.class);
        choose(main, 0);
        tap(DialogInterface.BUTTON_NEGATIVE);
        next(main, SunbedSupplierList.class);

        // With AdminSupplier '2' and two suppliers, negative goes straight to the studios of
        // supplier 2.
        main = startMain(startInformation("", entry("Start", "start", "", 1, ""), twoSuppliers, "'Admin':true,'AdminSupplier':'2'"));
        choose(main, 0);
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, next(main, SunbedStudioList.class).getIntExtra("supplier", 0));

        // With only one supplier, AdminSupplier is not passed on, so the studio list gets no
        // supplier extra.
        main = startMain(startInformation("", entry("Start", "start", "", 1, ""), supplier(1, "Sun", ""), "'Admin':true,'AdminSupplier':'2'"));
        choose(main, 0);
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(next(main, SunbedStudioList.class).hasExtra("supplier"));
    }

    @Test
    public void withoutNumberAccountAndCtrlremoteOfferCreateAccountOrLogin() {
        // No number is stored, so both account and ctrlremote ask the user to create an account or
        // log in.
        MainActivity main = startMain(startInformation("",
                entry("Account", "account", "", 1, "") + "," + entry("Remote", "ctrlremote", "", 2, ""), "", LOGIN));
        for (int position = 0; position < 2; position++) {
            choose(main, position);
            assertEquals(app.getString(R.string.not_logged_in), shadowOf(dialog()).getTitle());
            // Positive opens the login URL titled create_account; negative, further down, opens
            // the same kind of page titled login.
            tap(DialogInterface.BUTTON_POSITIVE);
            Intent create = next(main, DisplayUrl.class);
            assertEquals("http://" + server.site() + "/login/", create.getStringExtra("url"));
            assertEquals(app.getString(R.string.create_account), create.getStringExtra("title"));
            choose(main, position);
            tap(DialogInterface.BUTTON_NEGATIVE);
            assertEquals(app.getString(R.string.login), next(main, DisplayUrl.class).getStringExtra("title"));
        }
    }

    @Test
    public void findWithLocationOffOffersTheSettings() {
        // With both GPS and network providers off, find shows the disabled-positions dialog
        // instead of opening NearMe.
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity main = startMain(startInformation("", entry("Find", "find", "", 1, ""), "", ""));
        choose(main, 0);
        assertEquals(app.getString(R.string.PositionsDisabled), shadowOf(dialog()).getMessage());
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void logoutAndDeleteAccountClearTheAccountAndRecreate() {
        // A stored number, country code and pin mark a logged-in user; logout sets number and pin
        // to empty strings rather than removing them.
        prefs.edit().putString("number", "0701").putString("countryCode", "46").putString("pin", "1").commit();
        MainActivity main = startMain(startInformation("",
                entry("Log out", "logout", "", 1, "") + "," + entry("Close", "deleteaccount", "", 2, ""), "", ""));
        choose(main, 0);
        assertEquals("", prefs.getString("number", null));
        assertEquals("", prefs.getString("pin", null));
        // A second startinformation request shows that the start screen reloads after logout.
        waitFor(() -> server.all("startinformation").size() == 2);

        prefs.edit().putString("number", "0701").putString("countryCode", "46").commit();
        main = startMain(startInformation("",
                entry("Log out", "logout", "", 1, "") + "," + entry("Close", "deleteaccount", "", 2, ""), "", ""));
        choose(main, 1);
        // deleteaccount asks for confirmation first, and the values are cleared only after
        // positive.
        assertEquals(app.getString(R.string.close_account), shadowOf(dialog()).getTitle());
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", prefs.getString("countryCode", null));
        assertEquals("", prefs.getString("number", null));
        // Four startinformation requests: one for each startMain and one reload after each of
        // logout and delete. The deleteaccount request still carries the country code and number
        // that were stored before clearing.
        waitFor(() -> server.last("deleteaccount") != null && server.all("startinformation").size() == 4);
        Map<String, String> delete = server.last("deleteaccount");
        assertEquals("46", delete.get("countrycode"));
        assertEquals("0701", delete.get("mobile"));
    }
}
