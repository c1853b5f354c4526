/*
 * Posts a job application built from name, email and sf_id through ApiHelper in the background,
 * then shows the apply_thanks toast formatted with the fourth argument.
 */
package com.valvanex.android.ui.tablet.fragments;

import android.os.AsyncTask;
import android.widget.Toast;

import com.valvanex.android.R;
import com.valvanex.android.sync.ApiHelper;
import com.valvanex.android.utils.LogUtils;
import com.valvanex.android.utils.Utils;

import org.json.me.JSONObject;

/**
 * Async Task to send apply emails into a Job positions
 */
class ApplyWithEmailTask extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
        String resp = null;
        // Exactly four params are required; with any other count nothing is posted and
        // onPostExecute receives null.
        if (params.length == 4) {
            JSONObject application = new JSONObject();
            application.put("name", params[0]);
            application.put("email", params[1]);
            application.put("sf_id", params[2]);
            LogUtils.LOGI("ApplyWithEmailTask", "Applyed to job: " + application.toString());
            ApiHelper.executeApplyPost(application);
            resp = params[3];
        }

        return resp;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Runs on the UI thread, which showing a Toast requires.
        Toast.makeText(Utils.getContext(), String.format(Utils.getContext().getString(R.string.apply_thanks), result), Toast.LENGTH_LONG).show();
    }
}
