package com.valvanex.android.io;

/**
 * Columns of an events cursor; the code reads them by these positions. Year lets a selection
 * filter by the year of event_date.
 */
public interface QueryEvents {
    /**
     * The last column reads event_date as Unix seconds ('unixepoch'); a value stored in
     * milliseconds would give the wrong Year.
     */
    String[] PROJECTION = {
            "_id",
            "event_id",
            "event_valvanex_id",
            "event_location",
            "event_title",
            "event_overview",
            "event_registration_url",
            "event_presenters",
            "event_type",
            "event_date",
            "event_time",
            "event_coord_latitude",
            "event_coord_longitude",
            "event_address",
            "strftime('%Y', DATETIME(event_date, 'unixepoch')) AS Year",
    };
}
