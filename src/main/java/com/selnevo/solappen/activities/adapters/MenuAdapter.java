/*
 * Feeds a ListView with AppMenu entries, one platform simple_list_item_1 row per entry, whose text
 * is the entry's display name. setItemList replaces the list in place. As with any BaseAdapter,
 * the ListView redraws only after notifyDataSetChanged().
 */
package com.selnevo.solappen.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selnevo.solappen.activities.classes.AppMenu;

import java.util.ArrayList;

/** Rows of menu entries, each showing the entry's display name; a null list has no rows. */
public class MenuAdapter extends BaseAdapter {
    private ArrayList<AppMenu> itemList;
    private final Context context;

    public MenuAdapter(ArrayList<AppMenu> itemList, Context context) {
        this.itemList = itemList;
        this.context = context;
    }

    public void setItemList(ArrayList<AppMenu> itemList) {
        this.itemList = itemList;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the ListView never calls getItem, which would throw
        // on null.
        return itemList == null ? 0 : itemList.size();
    }

    @Override
    public AppMenu getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids follow the order of the current list and change when
        // it is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. A new one is inflated against the parent for its
        // layout params but not attached, because the ListView attaches it itself.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).getDisplayName());
        return row;
    }
}
