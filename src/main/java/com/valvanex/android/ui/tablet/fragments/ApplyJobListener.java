/*
 * Click handler that checks the name and e-mail fields of a job's panel before a job application
 * is started. If either field is blank after trimming, that field shows an error and nothing is
 * sent. Otherwise the trimmed values, together with the job's id and title, go to a new
 * ApplyWithEmailTask.
 */
package com.valvanex.android.ui.tablet.fragments;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.valvanex.android.R;

/**
 * Sends the job application with the name and e-mail address typed in the job's panel.
 */
public class ApplyJobListener implements View.OnClickListener {

    private final Activity mActivity;
    private final EditText mName;
    private final EditText mEmail;
    private final String mJobSfId;
    private final String mJobTitle;

    public ApplyJobListener(Activity activity, EditText name, EditText email, String jobSfId, String jobTitle) {
        mActivity = activity;
        mName = name;
        mEmail = email;
        mJobSfId = jobSfId;
        mJobTitle = jobTitle;
    }

    @Override
    public void onClick(View v) {
        String name = mName.getText().toString().trim();
        String email = mEmail.getText().toString().trim();
        // The name is checked first. When both fields are empty, only the name shows the error on
        // this click, and the e-mail error appears on the next one.
        if (TextUtils.isEmpty(name)) {
            mName.setError(mActivity.getString(R.string.career_call_for_action));
        } else if (TextUtils.isEmpty(email)) {
            mEmail.setError(mActivity.getString(R.string.career_call_for_action));
        } else {
            // A new task object is made on every valid click, because each task instance can be
            // executed only once.
            new ApplyWithEmailTask().execute(name, email, mJobSfId, mJobTitle);
        }
    }
}
