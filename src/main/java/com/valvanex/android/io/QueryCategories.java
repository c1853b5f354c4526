package com.valvanex.android.io;

/**
 * Columns of a categories cursor; the code reads them by these positions.
 */
public interface QueryCategories {
    /**
     * Readers index by position, so reordering entries shifts every index after the change.
     */
    String[] PROJECTION = {
            "_id",
            "id_category",
            "thumb",
            "name",
            "priority",
            "level",
            "category",
            "id_parent",
    };
}
