package com.valvanex.android.utils;

import com.valvanex.android.R;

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
     * Matched to MENU_CATEGORIES by index, so both must keep the same order and length.
     */
    public static final int[] MENU_DRAWABLES = {R.drawable.menu_home, R.drawable.menu_library, R.drawable.menu_case_studies,
            R.drawable.menu_news, R.drawable.menu_media, R.drawable.menu_social, R.drawable.menu_blog, R.drawable.menu_webinars,
            R.drawable.menu_contact};

    /**
     * content_category keys of the content sections; "jobs" are the saved jobs.
     */
    public static final String[] CONTENT_CATEGORIES = {"leadership", "case_study", "news", "media_video",
            "media_podcast", "jobs"};
    /**
     * Titles of CONTENT_CATEGORIES, matched by index.
     */
    public static final String[] CONTENT_CATEGORIES_TITLES = {"Thought Leadership", "Case Studies", "Flash Reports",
            "Videos", "Podcasts", "Careers"};
    /**
     * Icons of the categories, in the order of CONTENT_CATEGORIES (and of SEARCH_CATEGORIES).
     */
    public static final int[] CONTENT_DRAWABLES = {R.drawable.cat_leadership, R.drawable.cat_case_study, R.drawable.cat_news,
            R.drawable.cat_video, R.drawable.cat_podcast, R.drawable.cat_jobs};

    /**
     * The content categories that search looks in.
     */
    public static final String[] SEARCH_CATEGORIES = {"leadership", "case_study", "news", "media_video", "media_podcast"};
    /**
     * Search covers the first five content categories in the same order, so an index means the
     * same section in both and the CONTENT_DRAWABLES icons fit. Jobs are left out.
     */
    public static final String[] SEARCH_CATEGORIES_TITLES = {"Thought Leadership", "Case Studies", "Flash Reports",
            "Videos", "Podcasts"};

    /**
     * Same text as menu row 1 and the first content title.
     */
    public static final String THOUGHT_LEADERSHIP_TOP_CATEGORY = "Thought Leadership";

    /**
     * Pause in ms before retry n of the same call (ApiHelper reads 1 to 5).
     */
    public static final long[] RETRY_TIMEOUT = {0, 1000, 2000, 4000, 8000, 16000};
}
