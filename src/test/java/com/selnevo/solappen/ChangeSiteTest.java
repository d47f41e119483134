/*
 * Checks that a host saved in ChangeSite is the one MainActivity loads start information from when
 * it comes back. The start screen opens ChangeSite from its side menu and is stopped. ChangeSite
 * is given a second server's host and saved, and the first screen is then restarted.
 */
package com.selnevo.solappen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.selnevo.solappen.activities.ChangeSite;
import com.selnevo.solappen.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ChangeSiteTest extends AppTest {

    @Test
    public void savedSiteIsWhereTheStartScreenLoadsFromNext() throws Exception {
        // The side menu holds one entry, so position 0 opens ChangeSite with "Change site" as its
        // title.
        server.answer("startinformation", startInformation("", entry("Change site", "changesite", "", 1, ""), "", ""));
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> start.get().findViewById(R.id.slideMenuLayout) != null);
        choose(start.get(), 0);
        Intent open = next(start.get(), ChangeSite.class);
        // Stopping first means restart() below goes through the path that reloads the start
        // screen.
        start.pause().stop();

        // A second server, so the test can tell which host the reload reaches.
        TestServer other = new TestServer().answer("startinformation", startInformation("", "", "", ""));
        try {
            ChangeSite change = Robolectric.buildActivity(ChangeSite.class, open).setup().get();
            assertEquals("Change site", change.getSupportActionBar().getTitle());
            EditText site = change.findViewById(R.id.etSite);
            // The field shows the host AppTest saved, which proves both read the same preferences
            // file.
            assertEquals(server.site(), site.getText().toString());
            site.setText(other.site());
            change.findViewById(R.id.btnSaveSite).performClick();
            assertTrue(change.isFinishing());

            // Restarting brings the start screen back, and it loads again from the saved host.
            start.restart().resume();
            waitFor(() -> other.last("startinformation") != null);
            // The first server was asked only once, at the first start, so the reload reached only
            // the new host.
            assertEquals(1, server.all("startinformation").size());
        } finally {
            // Stops the extra server even when an assertion fails, because AppTest stops only its
            // own.
            other.stop();
        }
    }
}
