/*
 * Checks how MainActivity builds its start screen from the server's start answer. This covers the
 * start menu as a list or as a button grid, the side menu, colours and banner, and the settings it
 * stores. It also covers the cases that end the app: no network, an outdated version and back.
 * startInformation takes start entries, side entries, suppliers and extra fields, in that order,
 * and the assertions read views and the shared preferences the activity writes.
 */
package com.selnevo.solappen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selnevo.solappen.activities.MainActivity;
import com.selnevo.solappen.activities.WashPrograms;
import com.selnevo.solappen.activities.classes.AppMenu;
import com.selnevo.solappen.activities.classes.ScrollTextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Base64;

public class StartScreenTest extends AppTest {

    @Test
    public void startListShowsTheServersMenu() {
        // StartMenuLayout 1 shows the start entries as a list, and the colour and hexcode fields
        // are saved to preferences.
        MainActivity main = startMain(startInformation(
                entry("Wash", "washprograms", "", 1, "") + "," + entry("Find us", "find", "", 2, ""),
                entry("Log in", "login", "", 1, ""), supplier(1, "Sun", "Welcome"),
                "'AppTopBarColor':'#123456','AppTextColor':'#FFFFFF','bannerText':'Hello','hexcode':'AB12','StartMenuLayout':1"));

        ListView start = main.findViewById(R.id.startMenuList);
        assertEquals(2, start.getAdapter().getCount());
        assertEquals("Wash", ((AppMenu) start.getAdapter().getItem(0)).getDisplayName());
        assertEquals("Find us", ((AppMenu) start.getAdapter().getItem(1)).getDisplayName());
        ListView side = main.findViewById(R.id.slideMenuList);
        assertEquals(1, side.getAdapter().getCount());
        assertEquals("Log in", ((AppMenu) side.getAdapter().getItem(0)).getDisplayName());
        assertEquals("#123456", prefs.getString("AppTopBarColor", ""));
        assertEquals("AB12", prefs.getString("hexcode", ""));
        // one supplier: its banner text replaces bannerText
        assertEquals("Welcome", ((TextView) main.findViewById(R.id.stvMarquee)).getText().toString());
    }

    @Test
    public void gridFillsButtonsByPriorityWithIconsColoursAndScrollingBanner() {
        // The icon path is served by the local test server, so the grid's icon download succeeds.
        server.answer("/icon.png", Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="));
        String icon = "http://" + server.site() + "/icon.png";
        // The entries are given with priority 2 first, yet the grid puts priority 1 in the first
        // button: buttons fill in ascending priority.
        MainActivity main = startMain(startInformation(
                entry("Second", "balance", "", 2, icon) + "," + entry("First", "washprograms", "", 1, icon), "",
                supplier(1, "Sun", "One") + "," + supplier(2, "Moon", "Two"),
                "'StartMenuLayout':2,'AppTopBarColor':'#112233','AppTextColor':'#FF0000','AppOutlineTextColor':'#00FF00',"
                        + "'AppMarqueeColor':'#0000FF','bannerText':'Big news'"));

        TextView first = main.findViewById(R.id.tvButtonText1);
        assertEquals("First", first.getText().toString());
        assertEquals("Second", ((TextView) main.findViewById(R.id.tvButtonText2)).getText().toString());
        // AppTextColor #FF0000 becomes the text colour, and AppOutlineTextColor #00FF00 becomes
        // the text's shadow colour.
        assertEquals(Color.RED, first.getCurrentTextColor());
        assertEquals(Color.GREEN, first.getShadowColor());
        ColorDrawable bar = ReflectionHelpers.getField(main.findViewById(androidx.appcompat.R.id.action_bar_container), "mBackground");
        // Top bar colour #112233 arrives fully opaque, as 0xFF112233.
        assertEquals(0xFF112233, bar.getColor());
        final ImageView icon1 = main.findViewById(R.id.ivIcon1);
        // Icons load after startMain returns, so the test waits for the drawable.
        waitFor(() -> icon1.getDrawable() != null);

        ScrollTextView banner = main.findViewById(R.id.stvMarquee);
        // With two suppliers, neither supplier banner is used, so bannerText is shown.
        assertEquals("Big news", banner.getText().toString());
        assertEquals(Color.BLUE, banner.getCurrentTextColor());
        banner.computeScroll();
        int before = banner.getScrollX();
        // Advancing the main looper by 300 ms must move the banner's horizontal scroll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        banner.computeScroll();
        assertNotEquals(before, banner.getScrollX());

        main.findViewById(R.id.llButton1).performClick();
        assertEquals("First", next(main, WashPrograms.class).getStringExtra("title"));
    }

    @Test
    public void cardholderAndAdminSettings() {
        prefs.edit().putString("number", "0701").putString("pin", "1234").commit();
        // CardholderFound '0' empties number and pin and sets aclgroup 1, and AdminSupplier 7 is
        // stored as supplier.
        startMain(startInformation("", "", "", "'CardholderFound':'0','Admin':true,'AdminSupplier':'7'"));
        assertEquals("", prefs.getString("number", null));
        assertEquals("", prefs.getString("pin", null));
        assertEquals("1", prefs.getString("aclgroup", ""));
        assertEquals("7", prefs.getString("supplier", ""));

        // CardholderFound '1' gives aclgroup 4 instead.
        startMain(startInformation("", "", "", "'CardholderFound':'1'"));
        assertEquals("4", prefs.getString("aclgroup", ""));
    }

    @Test
    public void noConnectionClosesTheApp() {
        // With no active network, the activity shows the needs-internet dialog and never sends the
        // start request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getString(R.string.applicationRequiresInternet), shadowOf(dialog()).getTitle());
        tap(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        assertNull(server.last("startinformation"));
    }

    @Test
    public void newerVersionAsksForTheUpdateAndNoEndsTheApp() {
        MainActivity main = startMain(startInformation("", "", "",
                "'LatestAndroid':'2.0','LatestVersionErrorTitle':'Update','LatestVersionErrorMessage':'Get 2.0'"));
        assertEquals("Update", shadowOf(dialog()).getTitle());
        assertEquals("Get 2.0", shadowOf(dialog()).getMessage());
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void versionsCompareByPart() {
        // Installed version 1.10 against 1.9.2: compared part by part, 10 is greater than 9, so no
        // dialog appears, although a plain string comparison would rank 1.10 lower.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.10";
        startMain(startInformation("", "", "", "'LatestAndroid':'1.9.2'"));
        assertNull(dialog());
        // 2.0 beats 1.10 at the first part, and without a server title the built-in title is
        // shown.
        startMain(startInformation("", "", "", "'LatestAndroid':'2.0'"));
        assertEquals("There is a required update for the app", shadowOf(dialog()).getTitle());
    }

    @Test
    public void pushTokenIsStoredAndSentAtTheNextStart() {
        // The first start stores a push token, and the next start request sends it as apptoken.
        startMain(startInformation("", "", "", ""));
        String token = prefs.getString("FireBaseToken", "");
        assertNotEquals("", token);
        startMain(startInformation("", "", "", ""));
        assertEquals(token, server.last("startinformation").get("apptoken"));
    }

    @Test
    public void backEndsTheApp() {
        MainActivity main = startMain(startInformation("", "", "", ""));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
