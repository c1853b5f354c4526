package com.valvanex.android.phone.models;

/**
 * The phone's sections, as the navigation drawer lists them.
 */
public enum NavigationDrawerOptions {
    HOME, THOUGHT_LEADERSHIP, MEDIA, CASE_STUDIES, FLASH_REPORT, SOCIAL_MEDIA, BLOG, CONTACTS, WEBINARS;

    /**
     * The section of a drawer row; WEBINARS has no row.
     */
    public static NavigationDrawerOptions getOptionForPosition(int position) {
        // Declaration order is the drawer order. A position at or past values().length throws
        // ArrayIndexOutOfBoundsException.
        return values()[position];
    }
}
