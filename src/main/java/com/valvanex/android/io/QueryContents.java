package com.valvanex.android.io;

/**
 * Columns of a contents cursor; the code reads them by these positions.
 */
public interface QueryContents {
    /**
     * _id is qualified with the table so it stays unambiguous in a join. Column 1 is id_content.
     */
    String[] PROJECTION = {
            "contents._id",
            "id_content",
            "content_category",
            "title",
            "description",
            "content_thumb",
            "tags",
            "content_url",
            "content_type",
            "updated_at",
            "offline_path",
            "is_mine",
            "content_share_url",
            "not_new",
            "created_at",
            "featured",
    };
}
