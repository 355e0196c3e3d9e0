/*
 * Shows the SMS text and its recipients so the user can check them before anything is sent.
 * onCreate fills the message view straight away from SmsContentRenderer. It then starts a
 * PhoneLookupTask on the contact set saved by SelectContactsActivity. That task reports back
 * through onPhoneLookupTaskComplete, which writes one formatted line per contact into the contact
 * list view. The continue button only opens SendSmsActivity, which looks the same contacts up
 * again on its own.
 */
package com.torteren.study.android.apps.socialauthp.sms;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.torteren.study.android.apps.socialauthp.Evaluators;
import com.torteren.study.android.apps.socialauthp.PhoneLookupTask;
import com.torteren.study.android.apps.socialauthp.R;
import com.torteren.study.android.apps.socialauthp.queries.RawContactPhoneQuery;

/**
 * An activity that enables the user to review the SMS they are going to send.
 */
public class ApproveMessageActivity extends ActionBarActivity implements PhoneLookupTask.PhoneLookupTaskListener {

    private static final String TAG = "ApproveMessageActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.approve_message_activity);

        // Filling in the message section
        TextView message = (TextView) findViewById(R.id.approve_message_content);
        // Uses the same renderer factory that SendSmsActivity hands to its SmsMessageQueue, so the
        // text previewed here comes from the same source as the text that is sent.
        message.setText(SmsContentRenderer.makeRenderer(this).getMessage());

        // Filling in the contact list
        new PhoneLookupTask(
                this,
                Evaluators.byNumberOfCallsAndSms(getResources()),
                this
        ).execute(ImmutableList.copyOf(
                SelectContactsActivity.getSelectedContacts(this))
        );
    }

    /**
     * Takes a View so it can serve as a click handler. It performs no checks before moving on to
     * SendSmsActivity.
     */
    public void continueButtonClicked(View v) {
        startActivity(new Intent(this, SendSmsActivity.class));
    }

    /**
     * Runs when the lookup started in onCreate finishes. Until then the contact list view keeps
     * its layout content.
     */
    @Override
    public void onPhoneLookupTaskComplete(PhoneLookupTask.PhoneLookupAnswer answer) {

        StringBuilder bigString = new StringBuilder();

        ImmutableList<PhoneLookupTask.PresentableContact> contacts = answer.getContacts();

        for (int i = 0; i < contacts.size(); i++) {
            Optional<RawContactPhoneQuery.RawContactPhone> phoneNum = contacts.get(i).getPreferredPhoneNumber();
            // A contact with no preferred number is logged and skipped, so the list can have fewer
            // lines than there are selected contacts.
            if (!phoneNum.isPresent()) {
                Log.wtf(TAG, "Error, a contact was selected without phone number!");
                continue;
            }
            // The string resource gets the display name first and the number second. A newline
            // ends every line, the last one included.
            String lineToAdd =
                    String.format(getResources().getString(R.string.approve_message_contact_line),
                            contacts.get(i).getContactScore().getContactData().getContactDetails().getDisplayName(),
                            phoneNum.get().getPhoneNumber())
                            .concat("\n");
            bigString.append(lineToAdd);
        }

        TextView contactList = (TextView) findViewById(R.id.approve_message_contact_list);
        contactList.setText(bigString.toString());
    }
}
