/*
 * Renders category spinner rows, both the closed view and the dropdown, from two parallel sources:
 * the String array of labels given to the ArrayAdapter, and a CategoryHolder list whose id is
 * stored as each label's tag. A boolean array sized to the label count marks which rows are drawn
 * in the highlight color with the checkmark visible. Callers flip entries through the array
 * returned by getItemSelectedStatesValues and clear them all with resetItemsStatesValues.
 * topCategory is only stored here for callers and is not read by the adapter.
 */
package com.valvanex.android.ui.phone.spinners.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvanex.android.ValvanexApplication;
import com.valvanex.android.R;
import com.valvanex.android.ui.phone.models.CategoryHolder;

import java.util.List;

/**
 * Used in the dropdown category spinners to show all possibilities
 */
public class CustomSpinnerAdapter extends ArrayAdapter<String> {
    //list of items in the spinner
    private List<CategoryHolder> categories;

    // per each item state (selected or not), if true draw the item name
    // in the selected color and show the checkmark icon
    private boolean[] itemSelectedStatesValues;

    //hold the current selected category id
    private String topCategory;

    public String getTopCategory() {
        return topCategory;
    }

    public void setTopCategory(String topCategory) {
        this.topCategory = topCategory;
    }

    public boolean[] getItemSelectedStatesValues() {
        return itemSelectedStatesValues;
    }

    private String[] itemOptions;

    /**
     * The states array is sized from values once, and categories must hold at least as many
     * entries as values, because getCustomView indexes both by the same position.
     */
    public CustomSpinnerAdapter(Context ctx, int txtViewResourceId, List<CategoryHolder> objects, String[] values) {
        super(ctx, txtViewResourceId, values);
        itemSelectedStatesValues = new boolean[values.length];
        categories = objects;
        itemOptions = values;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call and convertView is ignored, so no row carries an
        // earlier highlight and the unselected case needs no reset.
        View itemView = LayoutInflater.from(ValvanexApplication.getAppContext()).inflate(R.layout.custom_spinner_item, parent, false);
        ImageView imageSelector = (ImageView) itemView.findViewById(R.id.spinnerItemImage);
        TextView spinnerItemText = (TextView) itemView.findViewById(R.id.spinerItemText);
        spinnerItemText.setText(itemOptions[position]);
        //set category id into text field
        spinnerItemText.setTag(categories.get(position).id);

        if (itemSelectedStatesValues[position]) {
            imageSelector.setVisibility(View.VISIBLE);
            spinnerItemText.setTextColor(0xFF0A84D0);
        }

        return itemView;

    }

    public void setItemOptions(String[] itemOptions) {
        this.itemOptions = itemOptions;
    }

    public void resetItemsStatesValues() {
        for (int i = 0; i < itemSelectedStatesValues.length; i++)
            itemSelectedStatesValues[i] = false;
    }

}
