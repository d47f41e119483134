/*
 * Prints the app's live start screen as text: the bar title, each start menu entry, each side menu
 * entry and the banner, read from whichever start layout the server chose.
 */
package com.selnevo.solappen;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.selnevo.solappen.activities.MainActivity;
import com.selnevo.solappen.activities.classes.AppMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (stubs/start.sh) runs this, not the normal test run: it points the app at the
 * server given by -Dsite=host:port, launches MainActivity through the launcher intent and prints the start screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreenLauncher {

    @Test
    public void showStartScreen() {
        Context app = RuntimeEnvironment.getApplication();
        // The site is stored before launch, so the first start request goes to that host and port.
        app.getSharedPreferences("com.selnevo.solappen.save", Context.MODE_PRIVATE).edit()
                .putString("site", System.getProperty("site")).commit();
        MainActivity main = AppTest.launch();

        System.out.println("Title: " + main.getSupportActionBar().getTitle());
        ListView list = main.findViewById(R.id.startMenuList);
        int[] buttons = {R.id.tvButtonText1, R.id.tvButtonText2, R.id.tvButtonText3, R.id.tvButtonText4, R.id.tvButtonText5};
        // When there is no list layout, the five grid button labels are read instead, always all
        // five.
        for (int i = 0; i < (list != null ? list.getAdapter().getCount() : buttons.length); i++) {
            CharSequence text = list != null ? ((AppMenu) list.getAdapter().getItem(i)).getDisplayName()
                    : ((TextView) main.findViewById(buttons[i])).getText();
            System.out.println("Start menu: " + text);
        }
        // The side menu is always a list, so its adapter is read directly.
        ListView side = main.findViewById(R.id.slideMenuList);
        for (int i = 0; i < side.getAdapter().getCount(); i++) {
            System.out.println("Side menu: " + ((AppMenu) side.getAdapter().getItem(i)).getDisplayName());
        }
        System.out.println("Banner: " + ((TextView) main.findViewById(R.id.stvMarquee)).getText());
    }
}
