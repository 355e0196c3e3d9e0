/*
 * Collects the claimant's name and callback number, refuses to continue while either field is
 * empty, stores both in a private preferences file and then opens ApproveMessageActivity. The two
 * static getters read that same file, so SmsContentRenderer.makeRenderer can build its message
 * from what was saved here. Until this screen has saved, both getters return null, and the
 * renderer's checkNotNull rejects them.
 */
package com.torteren.study.android.apps.socialauthp.sms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;

import com.google.common.annotations.VisibleForTesting;
import com.torteren.study.android.apps.socialauthp.R;

/**
 * Get the claimant's name to send in SMSes to contacts
 */
public class SetupNameActivity extends ActionBarActivity {

    /**
     * Name of the preferences file shared by the save in continueButtonClicked and both getters;
     * all three must use the same name.
     */
    @VisibleForTesting
    static final String PREFKEY_SETUP_NAME_ACTIVITY = "SetupNameActivity";

    @VisibleForTesting
    static final String PREFKEY_CLAIMANT_NAME = "ClaimantName";

    @VisibleForTesting
    static final String PREFKEY_CLAIMANT_PHONE = "ClaimantPhone";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_name_activity);
    }

    public void continueButtonClicked(View view) {
        EditText editTextClaimantName = (EditText)findViewById(R.id.edit_text);
        String claimantName = editTextClaimantName.getText().toString();
        EditText editTextClaimantPhone = (EditText)findViewById(R.id.edit_text_phone);
        String claimantPhone = editTextClaimantPhone.getText().toString();
        // Both fields are checked before returning, so an empty name and an empty phone show their
        // errors together. Only the exact empty string fails; a value made of spaces passes.
        boolean errored = false;

        if (claimantName.equals("")) {
            editTextClaimantName.setError(getResources().getString(R.string.setup_name_error_empty));
            errored = true;
        }

        if (claimantPhone.equals("")) {
            editTextClaimantPhone.setError(getResources().getString(R.string.setup_name_phone_error_empty));
            errored = true;
        }

        if (errored) {
            return;
        }
        SharedPreferences sharedPrefs = this.getSharedPreferences(PREFKEY_SETUP_NAME_ACTIVITY, Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the getters already see the new values in the next activity.
        sharedPrefs.edit().putString(PREFKEY_CLAIMANT_NAME, claimantName).putString(PREFKEY_CLAIMANT_PHONE, claimantPhone).apply();

        Intent approveMessageIntent = new Intent(this, ApproveMessageActivity.class);
        startActivity(approveMessageIntent);
    }

    /**
     * Get the name of the claimant set in SetupNameActivity
     */
    public static String getClaimantName(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFKEY_SETUP_NAME_ACTIVITY, Context.MODE_PRIVATE);
        return sharedPrefs.getString(PREFKEY_CLAIMANT_NAME, null);
    }

    /**
     * Get the number the claimant wants contacts to call
     */
    public static String getClaimantPhone(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFKEY_SETUP_NAME_ACTIVITY, Context.MODE_PRIVATE);
        return sharedPrefs.getString(PREFKEY_CLAIMANT_PHONE, null);
    }
}
