/*
 * Shows category rows from a cursor as images, dimming every row except the selected one. Column 1
 * holds the category id, column 2 the image source passed to ImageUtils, and column 3 the name.
 * newView builds the holder that bindView then fills.
 */
package com.valvanex.android.ui.tablet.fragments;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvanex.android.R;
import com.valvanex.android.utils.ImageUtils;

/**
 * Adapter for displaying categories
 */
public class CategoriesAdapter extends CursorAdapter {

    private LayoutInflater mInflater;
    /**
     * Row drawn at full opacity; it starts at 0, so the first row is selected until this is
     * changed.
     */
    private int mSelectedPosition = 0;

    public CategoriesAdapter(Context ctx) {
        // Starts with no cursor; one is supplied later through the CursorAdapter methods.
        super(ctx, null, false);
        mInflater = LayoutInflater.from(ctx);
    }


    @Override
    public Object getItem(int position) {
        // Returns the name in column 3, or null when the cursor cannot move to that position.
        return (getCursor().moveToPosition(position)?getCursor().getString(3):null);
    }

    public String getCategoryId(int position) {
        return (getCursor().moveToPosition(position)?getCursor().getString(1):null);
    }

    static public class ViewHolder {
        ImageView image;
        TextView text;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        int pos = cursor.getPosition();
        if (v.getTag() != null) {
            ViewHolder holder = (ViewHolder) v.getTag();
            holder.text.setText(cursor.getString(3));
            holder.text.setVisibility(View.GONE);
            // The selected row is drawn at alpha 1.0 and every other row at 0.3.
            holder.image.setAlpha((pos == mSelectedPosition) ? 1.0f : 0.3f);
            // Cleared first so a recycled row does not keep its previous image while the new one
            // loads.
            holder.image.setImageBitmap(null);
            ImageUtils.load(holder.image, holder.text, cursor.getString(2), 0, 0);
        }
        // The category id is stored under key_id on every bound view, whether or not it has a
        // holder.
        v.setTag(R.id.key_id, cursor.getString(1));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = mInflater.inflate(R.layout.item_cat, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.image = (ImageView) v.findViewById(R.id.thumb);
        holder.text = (TextView) v.findViewById(R.id.text);
        v.setTag(holder);
        return v;
    }

    public void setSelectedPosition(int value) {
        mSelectedPosition = value;
        // Notifying rebinds the visible rows, so their alphas follow the new selection.
        notifyDataSetChanged();
    }
}
