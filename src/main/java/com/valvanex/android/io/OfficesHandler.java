/*
 * Parses an offices JSON response into a batch of content provider inserts, one per element of the
 * "offices" array, for the caller to apply. parse walks the array in order and hands each object
 * to parseOffice, which appends to the shared batch list, so the batch is returned even when
 * parsing stops early.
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

/**
 * Builds one insert per office. The first malformed office ends the parse; earlier inserts are
 * kept.
 */
public class OfficesHandler extends SimpleJsonHandler {

    private static final String TAG = LogUtils.makeLogTag(OfficesHandler.class);

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) {

        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        try {

            JSONObject jsonObject = new JSONObject(json);
            // getJSONArray throws when "offices" is missing or is not an array, so such a response
            // yields an empty batch.
            JSONArray offices = jsonObject.getJSONArray("offices");

            for (int i = 0; i < offices.length(); i++) {
                parseOffice(offices.getJSONObject(i), batch);
            }

        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "JSONExeption", e);
        }

        // The batch holds the inserts built so far, and is an empty list, not null, when no office
        // was parsed.
        return batch;
    }

    private void parseOffice(JSONObject office, ArrayList<ContentProviderOperation> batch) throws JSONException {

        ContentProviderOperation.Builder officeInsert = ContentProviderOperation.newInsert(ValvanexContract.Offices.CONTENT_URI);

        // Every key is read with getString, which throws on a missing key, so one absent field
        // drops this office and stops the loop in parse.
        officeInsert.withValue("id_office", office.getString("_id"));
        officeInsert.withValue("office_valvanex_id", office.getString("valvanex_id"));
        officeInsert.withValue("office_street", office.getString("street"));
        officeInsert.withValue("office_suite", office.getString("suite"));
        officeInsert.withValue("office_city", office.getString("city"));
        officeInsert.withValue("office_state", office.getString("state"));
        officeInsert.withValue("office_zip_code", office.getString("zip_code"));
        officeInsert.withValue("office_country", office.getString("country"));
        officeInsert.withValue("office_name", office.getString("name"));
        officeInsert.withValue("office_lead", office.getString("lead"));
        officeInsert.withValue("office_phone", office.getString("phone"));
        officeInsert.withValue("office_fax", office.getString("fax"));
        officeInsert.withValue("office_email", office.getString("email"));
        officeInsert.withValue("office_website", office.getString("website"));
        // Coordinates are an array read as latitude at index 0 and longitude at index 1, and an
        // array with fewer than two entries throws.
        JSONArray coordinates = office.getJSONArray("coordinates");
        officeInsert.withValue("office_coord_latitude", coordinates.getDouble(0));
        officeInsert.withValue("office_coord_longitude", coordinates.getDouble(1));

        batch.add(officeInsert.build());
    }

}
