/*
 * Shows the SMS instructions and saves the contact identifiers handed over by the previous screen
 * as a string set in private preferences. When the device cannot send SMS, it blocks the user with
 * a dialog that cannot be cancelled. selectedContacts reads the saved set back for later screens,
 * and the continue button leads on to SelectContactsActivity.
 */
package com.torteren.study.android.apps.socialauthp.sms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.torteren.study.android.apps.socialauthp.R;

import java.util.Set;

/**
 * Display instructions
 */
public class SmsInstructionsActivity extends ActionBarActivity implements DialogInterface.OnClickListener {

    @VisibleForTesting
    AlertDialog cannotContinueDialog;

    private static final String PREFKEY_INSTRUCTIONS = "sms.SmsInstructionsActivity";
    private static final String PREFKEY_SELECTED_CONTACTS = "selected.contacts";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sms_instructions_activity);
        SharedPreferences sharedPrefs = this.getSharedPreferences(PREFKEY_INSTRUCTIONS, Context.MODE_PRIVATE);

        // The launching intent must carry this bundle with a saved.items list; if either is
        // missing, onCreate throws. Copying into a set drops duplicates and any order.
        Bundle bundle = getIntent().getBundleExtra("ShowSelectionActivity.items");
        ImmutableSet<String> selectedContacts = ImmutableSet.copyOf(bundle.getStringArrayList("saved.items"));
        sharedPrefs.edit().putStringSet(PREFKEY_SELECTED_CONTACTS, selectedContacts).apply();
    }

    public static Set<String> selectedContacts(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFKEY_INSTRUCTIONS, Context.MODE_PRIVATE);
        // Returns an empty set when nothing has been saved yet.
        return sharedPrefs.getStringSet(PREFKEY_SELECTED_CONTACTS, ImmutableSet.<String>of());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new dialog is built on every start. Because setCancelable(false) is set, the only way
        // out is the positive button, which calls finish() through onClick.
        cannotContinueDialog = new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.sms_alert_does_not_support))
                .setCancelable(false)
                .setTitle(R.string.sms_alert_does_not_support_title)
                .setPositiveButton(R.string.sms_alert_does_not_support_button, this)
                .create();

        if (!canContinueActivity()) {
            cannotContinueDialog.show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart builds and shows a new dialog, so the old one goes here.
        cannotContinueDialog.dismiss();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        finish();
    }

    public void continueButtonClicked(View view) {
        Intent selectContactsIntent = new Intent(this, SelectContactsActivity.class);
        startActivity(selectContactsIntent);
    }

    public boolean canContinueActivity() {
        // Both checks must pass: the device needs telephony and a default SMS app. Below API 19
        // getDefaultSmsPackage returns null, so there this is always false and the dialog always
        // shows.
        return SentSmsMessage.DEFAULT_SMS_MANAGER.supportsSms(this) && SentSmsMessage.DEFAULT_SMS_MANAGER.getDefaultSmsPackage(this) != null;
    }
}
