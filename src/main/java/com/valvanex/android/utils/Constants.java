package com.valvanex.android.utils;

/**
 * App-wide constants: menu rows, content category keys and their titles, call retry pauses.
 */
public class Constants {

    /**
     * Tablet menu rows, in the order MainActivityTablet.selectMenuItem switches on.
     */
    public static final String[] MENU_CATEGORIES = {"Home", "Thought Leadership", "Case Studies", "Flash Reports",
            "Media", "Social Media", "Blog", "Webinars", "Contact"};

    /**
     * content_category keys of the content sections; "jobs" are the saved jobs.
     */
    public static final String[] CONTENT_CATEGORIES = {"leadership", "case_study", "news", "media_video",
            "media_podcast", "jobs"};
    public static final String[] CONTENT_CATEGORIES_TITLES = {"Thought Leadership", "Case Studies", "Flash Reports",
            "Videos", "Podcasts", "Careers"};

    /**
     * Pause in ms before retry n of the same call (ApiHelper reads 1 to 5).
     */
    public static final long[] RETRY_TIMEOUT = {0, 1000, 2000, 4000, 8000, 16000};
}
