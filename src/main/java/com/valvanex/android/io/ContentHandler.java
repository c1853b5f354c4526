/*
 * Builds one insert operation for the contents table from each element of the JSON "articles"
 * array. Before the loop it asks DatabaseHelper for the current row count. When the table is
 * empty, every inserted row gets not_new = 1. Each article's fields are copied into columns, with
 * conversions for tags, title, featured and updated_at. A JSONException stops the loop and is
 * logged, and the operations built so far are returned.
 */
package com.valvanex.android.io;

import android.content.ContentProviderOperation;

import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.utils.Lists;
import com.valvanex.android.utils.LogUtils;

import java.util.ArrayList;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class ContentHandler extends SimpleJsonHandler {

    /**
     * Joda-Time ISO 8601 parser shared by every article in this handler, accepting date-times with
     * optional time and offset parts.
     */
    DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) {

        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        try {

            JSONObject jsonObject = new JSONObject(json);
            JSONArray articles = jsonObject.getJSONArray("articles");
            // On a first sync (empty table) nothing is flagged as new
            boolean clean_is_new = (DatabaseHelper.getInstance().countAllContents() == 0);

            for (int i = 0; i < articles.length(); i++) {

                JSONObject article = articles.getJSONObject(i);

                ContentProviderOperation.Builder contentInsert = ContentProviderOperation.newInsert(ValvanexContract.Contents.CONTENT_URI);

                contentInsert.withValue("id_content", article.getString("_id"));
                contentInsert.withValue("content_category", article.getString("category"));
                contentInsert.withValue("content_type", article.getString("content_content_type"));
                contentInsert.withValue("content_file_size", article.getInt("content_file_size"));
                contentInsert.withValue("type", article.getString("content_type"));
                contentInsert.withValue("content_updated_at", article.getString("content_updated_at"));
                contentInsert.withValue("content_url", article.getString("content_url"));
                contentInsert.withValue("created_at", article.getString("created_at"));
                contentInsert.withValue("description", article.getString("description"));
                // The tags array is stored as its JSON text, so a two-tag array becomes a string
                // like ["a","b"].
                contentInsert.withValue("tags", article.getJSONArray("tags").toString());
                // Leading and trailing whitespace is trimmed from the title before storing.
                contentInsert.withValue("title", article.getString("title").trim());
                contentInsert.withValue("content_share_url", article.getString("share_url"));
                // Boolean stored as an integer: true becomes 1, false becomes 0.
                contentInsert.withValue("featured", article.getBoolean("featured") ? 1 : 0);
                // Outside a first sync, not_new is left out of the insert rather than set to 0.
                if (clean_is_new) {
                    contentInsert.withValue("not_new", 1);
                }
                // Stored as epoch milliseconds, so the column compares numerically rather than as
                // text.
                contentInsert.withValue("updated_at", parser.parseDateTime(article.getString("updated_at")).getMillis());

                if (article.has("thumbnail_epub_xxhdpi_url")) {
                    contentInsert.withValue("content_thumb", article.getString("thumbnail_epub_xxhdpi_url"));
                }

                // Both thumbnails write the same column, so when both keys exist the video URL
                // replaces the epub URL.
                if (article.has("thumbnail_video_xxhdpi_url")) {
                    contentInsert.withValue("content_thumb", article.getString("thumbnail_video_xxhdpi_url"));
                }

                batch.add(contentInsert.build());

            }

        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "Json Exception", e);
        }

        return batch;
    }

}
