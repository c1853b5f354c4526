/*
 * Supplies one row view per NavDrawerItem in the given list, in list order, for a ListView or
 * similar AdapterView. Each row is inflated from item_nav_drawer, or a recycled row is reused, and
 * filled with the item's image resource and name.
 */
package com.valvanex.android.ui.phone.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvanex.android.R;
import com.valvanex.android.ui.phone.models.NavDrawerItem;

import java.util.ArrayList;

/**
 * Rows of the phone's navigation drawer: the section's icon (its checked form when selected) and
 * name.
 */
public class NavDrawerListAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<NavDrawerItem> mItems;

    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row's position doubles as its id, so ids follow the list order and shift when items
        // are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has the item_nav_drawer views, so it is inflated only when none
        // is offered; the icon and title are still rewritten below for every position.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_nav_drawer, parent, false);
        }
        NavDrawerItem item = mItems.get(position);
        ((ImageView) convertView.findViewById(R.id.nav_icon)).setImageResource(item.getResource());
        ((TextView) convertView.findViewById(R.id.nav_title)).setText(item.getName());
        return convertView;
    }
}
