package com.valvanex.android.io;

/**
 * Columns of an offices cursor, in table order; the code reads them by these positions.
 */
public interface QueryOffices {
    /**
     * Order after _id follows the inserts in OfficesHandler.parseOffice. Add new names at the end
     * to keep indices valid.
     */
    String[] PROJECTION = {
            "_id",
            "id_office",
            "office_valvanex_id",
            "office_street",
            "office_suite",
            "office_city",
            "office_state",
            "office_zip_code",
            "office_country",
            "office_name",
            "office_lead",
            "office_phone",
            "office_fax",
            "office_email",
            "office_website",
            "office_coord_latitude",
            "office_coord_longitude",
    };
}
