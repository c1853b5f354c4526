/*
 * Array adapter over fixed strings whose item layout is given by the caller.
 */
package com.valvanex.android.ui.tablet.fragments;

import android.content.Context;
import android.widget.ArrayAdapter;

public class SimpleSpinnerAdapter extends ArrayAdapter<String> {

    public SimpleSpinnerAdapter(Context context, String objects[], int res_id) {
        super(context, res_id, objects);
    }
}
