/*
 * Lets the user choose which looked-up contacts receive the SMS, and stores that choice for the
 * later screens. onCreate sets the minimum number of picks, starts a PhoneLookupTask over the
 * contacts chosen in SmsInstructionsActivity, and disables continue at first. The lookup callback
 * wraps each result and fills the SelectContactsAdapter. The adapter reports each selection change
 * back through onSelectionChanged. Continue saves the adapter's selected strings as a set in
 * private preferences and opens SetupNameActivity. The static getSelectedContacts reads that set
 * back for ApproveMessageActivity and SendSmsActivity.
 */
package com.torteren.study.android.apps.socialauthp.sms;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.torteren.study.android.apps.socialauthp.Evaluators;
import com.torteren.study.android.apps.socialauthp.PhoneLookupTask;
import com.torteren.study.android.apps.socialauthp.R;
import com.torteren.study.android.apps.socialauthp.choicelist.SelectContactsAdapter;
import com.torteren.study.android.apps.socialauthp.queries.RawContactPhoneQuery;

import java.util.List;
import java.util.Set;

/**
 * Lets the user select the contacts that they want to send the SMS to.
 */
public class SelectContactsActivity extends ActionBarActivity implements PhoneLookupTask.PhoneLookupTaskListener,
        SelectContactsAdapter.SelectionListener {

    /**
     * Package-visible for tests. It holds the current selection, which isReadyToContinue and
     * continueButtonClicked read.
     */
    @VisibleForTesting
    SelectContactsAdapter<WrappedPresentableContact> adapter;

    private ListView listView;

    /**
     * Example: on a first run the user must pick 3 contacts. Once SendSmsActivity has been created
     * at least once, 1 is enough.
     */
    private static final int MIN_NUMBER_CONTACTS_REQUIRED = 3;
    private static final int MIN_NUMBER_CONTACTS_REQUIRED_WHEN_RESENDING = 1;
    /**
     * Lowered in onCreate, before the header text is formatted with it.
     */
    private int minNumberContactsRequired = MIN_NUMBER_CONTACTS_REQUIRED;

    /**
     * The preference file and key are shared by continueButtonClicked and getSelectedContacts, so
     * both must stay in step.
     */
    private static final String PREFKEY_SELECTED_CONTACTS = "selected.contacts";

    private static final String TAG = "SelectContactsActivity";

    private static final String PREFKEY_SELECT_CONTACTS_ACTIVITY = "sms.SelectContactsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sms_select_contacts_activity);

        listView = (ListView) findViewById(R.id.contacts_list);

        adapter = new SelectContactsAdapter<>(this, listView, this);

        // The flag is set as soon as SendSmsActivity is created, even if no message was ever sent.
        if (SendSmsActivity.hasAttemptedToSendSmsBefore(this)) {
            minNumberContactsRequired = MIN_NUMBER_CONTACTS_REQUIRED_WHEN_RESENDING;
        }

        ((TextView) findViewById(R.id.send_sms_status)).setText(String.format(
                getResources().getString(R.string.sms_sending_instructions_header),
                minNumberContactsRequired
        ));

        // The lookup finishes asynchronously, and the adapter stays empty until
        // onPhoneLookupTaskComplete adds the results.
        new PhoneLookupTask(this, Evaluators.byNumberOfCallsAndSms(getResources()), this).execute(
                ImmutableList.copyOf(SmsInstructionsActivity.selectedContacts(this)));

        // Called once here so the continue button starts disabled: 0 selected is below any minimum
        // of 1 or more.
        onSelectionChanged();
    }

    @Override
    public void onSelectionChanged() {
        findViewById(R.id.continue_button).setEnabled(isReadyToContinue());
    }

    private boolean isReadyToContinue() {
        // Example: with a minimum of 3, two selected contacts give false and three give true.
        return adapter.getSelectedContacts().size() >= minNumberContactsRequired;
    }

    /**
     * The lookup results are added to the adapter as they are. Any limiting or ordering is left to
     * the task and the adapter.
     */
    @Override
    public void onPhoneLookupTaskComplete(PhoneLookupTask.PhoneLookupAnswer answer) {

        // Convert from the abstract presentable contact to the more widget friendly displayable
        // contact
        ImmutableList.Builder<WrappedPresentableContact> listBuilder = ImmutableList.builder();

        List<PhoneLookupTask.PresentableContact> fromAnswer = answer.getContacts();
        for (int i = 0; i < fromAnswer.size(); i++) {
            listBuilder.add(new WrappedPresentableContact(fromAnswer.get(i)));
        }

        adapter.addAll(listBuilder.build());
    }

    public void continueButtonClicked(View v) {
        // Guards against a click while the button should be disabled. It logs the click and saves
        // nothing.
        if (!isReadyToContinue()) {
            Log.wtf(TAG, "Error, continuing when we are not ready!");
            return;
        }

        // Save in preferences to launch the next activity
        getSharedPreferences(PREFKEY_SELECT_CONTACTS_ACTIVITY, MODE_PRIVATE)
                .edit()
                .putStringSet(PREFKEY_SELECTED_CONTACTS, adapter.getSelectedContacts())
                .apply();

        // The saved set has to be in place before the next screens read it through
        // getSelectedContacts.
        startActivity(new Intent(this, SetupNameActivity.class));
    }

    /**
     * Returns an empty set if continue has never been pressed. Callers copy the result, for
     * example with ImmutableList.copyOf, before handing it on.
     */
    public static Set<String> getSelectedContacts(Context context) {
        return context.getSharedPreferences(PREFKEY_SELECT_CONTACTS_ACTIVITY, MODE_PRIVATE)
                .getStringSet(PREFKEY_SELECTED_CONTACTS, ImmutableSet.<String>of());
    }

    /**
     * A class that wraps a presentable contact which also displays the phone number.
     */
    private class WrappedPresentableContact implements SelectContactsAdapter.DisplayableContact {

        /**
         * Set once in the constructor. Every getter reads through this contact's score data.
         */
        private PhoneLookupTask.PresentableContact wrappedContact;

        public WrappedPresentableContact(PhoneLookupTask.PresentableContact pc) {
            wrappedContact = pc;
        }

        /**
         * Adds the preferred phone number to the name through a string resource. With no number it
         * shows the plain display name.
         */
        @Override
        public String getDisplayName() {
            Optional<RawContactPhoneQuery.RawContactPhone> phone = wrappedContact.getPreferredPhoneNumber();
            String contactDisplayName =
                    wrappedContact.getContactScore().getContactData().getContactDetails()
                            .getDisplayName();
            if (phone.isPresent()) {
                return String.format(
                        getResources().getString(R.string.sms_contact_with_phone_number),
                        contactDisplayName,
                        phone.get().getPhoneNumber()
                );
            } else {
                return contactDisplayName;
            }
        }

        /**
         * Passes through the wrapped contact's URI unchanged.
         */
        @Override
        public Uri getContactUri() {
            return wrappedContact.getContactScore().getContactData().getContactDetails()
                    .getContactUri();
        }

        /**
         * Passes through the wrapped contact's lookup key unchanged.
         */
        @Override
        public String getLookupKey() {
            return wrappedContact.getContactScore().getContactData().getContactDetails()
                    .getLookupKey();
        }
    }
}
