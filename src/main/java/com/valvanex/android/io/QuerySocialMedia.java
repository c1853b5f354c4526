package com.valvanex.android.io;

/**
 * Columns of a social media cursor; the code reads them by these positions.
 */
public interface QuerySocialMedia {
    /**
     * type is 1 for rows written by TwitterFeedHandler; time holds epoch milliseconds.
     */
    String[] PROJECTION = {
            "_id",
            "description",
            "type",
            "time",
            "thumb",
            "username",
            "screen_name",
            "content_url",
    };
}
