/*
 * Inherits all row logic from MenuAdapter and only passes its constructor through, so a change
 * there changes both menus.
 */
package com.selnevo.solappen.activities.adapters;

import android.content.Context;

import com.selnevo.solappen.activities.classes.AppMenu;

import java.util.ArrayList;

/** The side menu's rows: the same as the start menu's. */
public class SlideMenuAdapter extends MenuAdapter {

    public SlideMenuAdapter(ArrayList<AppMenu> itemList, Context context) {
        super(itemList, context);
    }
}
