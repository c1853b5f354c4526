package com.valvanex.android.io;

/**
 * Columns of a jobs cursor, in table order; the code reads them by these positions.
 */
public interface QueryJobs {
    /**
     * Readers index by position: add new names at the end so existing indices stay valid.
     */
    String[] PROJECTION = {
            "_id",
            "id_job",
            "job_sf_id",
            "job_posted_url",
            "job_title",
            "job_unit",
            "job_career_level",
            "job_description",
            "job_posted_date",
            "job_city",
            "job_state",
            "job_country",
            "job_coord_latitude",
            "job_coord_logngitude",
            "job_is_active",
            "job_address",
            "is_mine",
            "offline_date",
    };
}
