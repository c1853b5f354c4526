/*
 * Holds one navigation drawer entry: a name, two icon resource ids, a checked flag that picks
 * which icon getResource returns, and a count that the constructor and refresh both set through
 * countItems.
 */
package com.valvanex.android.ui.phone.models;

public class NavDrawerItem {

    private String name;
    private int resourceBasic;
    private int resourceSelected;
    private int count;
    private boolean checked;

    public NavDrawerItem(String name, int resBasic, int resSel) {
        this.name = name;
        this.resourceBasic = resBasic;
        this.resourceSelected = resSel;
        this.count = countItems();
        this.checked = false;
    }

    private int countItems() {
        return 0;
    }

    public void refresh() {
        count = countItems();
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the selected icon while checked, and the basic one otherwise.
     */
    public int getResource() {
        return (checked) ? resourceSelected : resourceBasic;
    }

    public int getCount() {
        return count;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }
}
