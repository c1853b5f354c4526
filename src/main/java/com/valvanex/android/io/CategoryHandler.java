/*
 * Turns a JSON category tree into a list of insert operations for the categories table. parse
 * reads three fixed arrays under "categories" (leadership, case_study and news), each starting at
 * level 0. parseCategory walks each array depth first, adding a node's insert before it recurses
 * into that node's "subcat" array at the next level. A JSONException at any point is caught in
 * parse and logged, and the operations built before it are still returned.
 */
package com.valvanex.android.io;

import android.content.ContentProviderOperation;

import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.utils.Lists;
import com.valvanex.android.utils.LogUtils;

import java.util.ArrayList;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class CategoryHandler extends SimpleJsonHandler {

    /**
     * Log tag built from this class, used when parsing fails.
     */
    private static final String TAG = LogUtils.makeLogTag(CategoryHandler.class);

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) {

        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        try {

            JSONObject jsonObject = new JSONObject(json);
            JSONObject categories = jsonObject.getJSONObject("categories");
            JSONArray leadership = categories.getJSONArray("leadership");
            // The three roots are read in this order, which also sets their order in the batch. If
            // a key is missing, the exception skips that root and every later one.
            parseCategory(leadership, 0, batch);
            JSONArray caseStudy = categories.getJSONArray("case_study");
            parseCategory(caseStudy, 0, batch);
            JSONArray news = categories.getJSONArray("news");
            parseCategory(news, 0, batch);

        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "JSONExeption", e);
        }
        return batch;
    }

    private void parseCategory(JSONArray jsonArray, int level, ArrayList<ContentProviderOperation> batch) {

        // Depth-first order: a root with children A and B yields root (level 0), A (level 1), A's
        // own children (level 2), then B (level 1).
        for (int i = 0; i < jsonArray.length(); i++) {

            JSONObject jsonObject = jsonArray.getJSONObject(i);

            ContentProviderOperation.Builder categoryInsert = ContentProviderOperation.newInsert(ValvanexContract.Categories.CONTENT_URI);

            categoryInsert.withValue("id_category", jsonObject.getString("_id"));
            categoryInsert.withValue("category", jsonObject.getString("category"));
            categoryInsert.withValue("level", level);
            categoryInsert.withValue("name", jsonObject.getString("name"));
            categoryInsert.withValue("priority", jsonObject.getInt("priority"));

            // Optional keys are left out of the insert entirely, not written as null.
            if (jsonObject.has("parent_id")) {
                categoryInsert.withValue("id_parent", jsonObject.getString("parent_id"));
            }

            if (jsonObject.has("thumbnail_android_on_xxhdpi_url")) {
                categoryInsert.withValue("thumb", jsonObject.getString("thumbnail_android_on_xxhdpi_url"));
            }

            // The parent is added before recursing, so every category precedes its subcategories
            // in the batch.
            batch.add(categoryInsert.build());

            if (jsonObject.has("subcat")) {
                JSONArray subcat = jsonObject.getJSONArray("subcat");
                parseCategory(subcat, level + 1, batch);
            }

        }

    }

}
