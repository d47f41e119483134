package com.selnevo.solappen;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.selnevo.solappen.activities.MainActivity;
import com.selnevo.solappen.activities.classes.AppMenu;

import org.junit.Test;

public class StartScreenTest extends AppTest {

    @Test
    public void startListShowsTheServersMenu() {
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
    }
}
