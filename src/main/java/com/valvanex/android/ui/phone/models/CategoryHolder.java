package com.valvanex.android.ui.phone.models;

/**
 * Custom data type used in the category spinners
 */
public class CategoryHolder {
    /**
     * The category id, kept apart from the name shown in the spinner.
     */
    public String id;
    public String name;
}
