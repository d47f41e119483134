/*
 * getPx rounds to the nearest pixel: 10 dp at density 1.5 gives 15 px, and 3 dp gives 4.5, which
 * rounds to 5.
 */
package com.selnevo.solappen.activities.classes;

import android.content.Context;

public class Utils {

    /** The pixels for dp density-independent pixels on this display. */
    public static int getPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
