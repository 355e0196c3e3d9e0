/*
 * Sends the SMS to the saved contacts, taking the default SMS role for the duration when needed.
 * onCreate records that a send was attempted and starts a PhoneLookupTask over the contacts from
 * SelectContactsActivity. When the lookup completes, doSend runs at once if the app is already
 * default. Otherwise a registration request goes out, and doSend waits for onActivityResult.
 * doSend builds an SmsMessageQueue and an SmsTemporarySender and registers the sender for sent-SMS
 * broadcasts. It then hands the contacts to the queue, whose listener callbacks update the status
 * text. After all messages are sent, or on the first error, the role is requested back.
 */
package com.torteren.study.android.apps.socialauthp.sms;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.google.android.libraries.phonenumbers.NumberParseException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.torteren.study.android.apps.socialauthp.Evaluators;
import com.torteren.study.android.apps.socialauthp.HelpMenuActivity;
import com.torteren.study.android.apps.socialauthp.PhoneLookupTask;
import com.torteren.study.android.apps.socialauthp.R;

/**
 * In this activity we place the queue and do the act of sending.
 */
public class SendSmsActivity extends HelpMenuActivity implements SmsMessageQueue.SmsMessageQueueListener,
        PhoneLookupTask.PhoneLookupTaskListener {

    private static final String TAG = "SendSmsActivity";

    /**
     * SelectContactsActivity reads this flag through hasAttemptedToSendSmsBefore to lower its
     * minimum number of contacts.
     */
    @VisibleForTesting
    static final String PREFKEY_HAS_ATTEMPTED_TO_SEND = "AttemptedToSend";

    @VisibleForTesting
    static final String PREFKEY_SEND_SMS_ACTIVITY = "sms.SendSmsActivity";

    /**
     * Package-visible for tests. It is created in onCreate around the same smsManager that the
     * sender receives.
     */
    @VisibleForTesting
    DefaultSmsAppRegistrationService registrationService;

    @VisibleForTesting
    SentSmsMessage.SmsManagerDependency smsManager;

    private SmsMessageQueue queue;
    private SmsTemporarySender sender;

    /**
     * Set only when the lookup callback had to request registration. It is cleared after any
     * activity result, so only the first return can start sending.
     */
    private boolean sendOnReturn = false;
    /**
     * Makes sure only the first error reaches the status text and triggers unregistering. Later
     * errors are only logged.
     */
    private boolean alreadyReceivedError = false;
    /**
     * True while sender is registered. doSend can run from onActivityResult, before onResume.
     */
    private boolean senderRegistered = false;

    /**
     * Null until the lookup completes. doSend is reached only after this has been assigned.
     */
    private ImmutableList<PhoneLookupTask.PresentableContact> contactsToSend;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.send_sms_activity);

        // The same manager goes to both the registration service and the sender, so the
        // default-package checks and the sending share one dependency.
        smsManager = SentSmsMessage.DEFAULT_SMS_MANAGER;
        registrationService = new DefaultSmsAppRegistrationService(this, smsManager);

        new PhoneLookupTask(
                this,
                Evaluators.byNumberOfCallsAndSms(getResources()),
                this
        ).execute(ImmutableList.copyOf(
                SelectContactsActivity.getSelectedContacts(this))
        );

        // Set that we have at least tried -- to register if not before, or to send the message in
        // any case.
        getSharedPreferences(PREFKEY_SEND_SMS_ACTIVITY, MODE_PRIVATE).edit()
                .putBoolean(PREFKEY_HAS_ATTEMPTED_TO_SEND, true)
                .apply();
    }

    /**
     * True once any SendSmsActivity has run onCreate, whatever happened afterwards.
     */
    public static boolean hasAttemptedToSendSmsBefore(Context c) {
        return c.getSharedPreferences(PREFKEY_SEND_SMS_ACTIVITY, MODE_PRIVATE)
                .getBoolean(PREFKEY_HAS_ATTEMPTED_TO_SEND, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // sender stays null until doSend, so the receiver is only re-registered after sending has
        // started, and only when doSend has not just registered it.
        if (sender != null && !senderRegistered) {
            registerReceiver(sender, new IntentFilter(SentSmsMessage.INTENT_FILTER_SENT));
            senderRegistered = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered makes Android throw, so the flag gates
        // the call.
        if (senderRegistered) {
            unregisterReceiver(sender);
            senderRegistered = false;
        }
    }

    private void setStatusMessage(String msg) {
        TextView status = (TextView) findViewById(R.id.send_status);
        status.setText(msg);
    }

    @Override
    public void onSentAll() {
        setStatusMessage(getResources().getString(R.string.sms_sent_success));
        // Once every message is sent, the status is updated and the role is requested back for the
        // recorded previous app.
        unregisterAsDefaultSms();
    }

    @Override
    public void onSentSuccess(SentSmsMessage message) {
        setStatusMessage(String.format(
                getResources().getString(R.string.sms_sent_to_one_success),
                message.getAddress()));
    }

    @Override
    public void onSentError(Optional<SentSmsMessage> message, String error) {
        Log.e(TAG, "Error handler " + error);

        // Only the first error is reported
        if (!alreadyReceivedError) {
            alreadyReceivedError = true;
            setStatusMessage(error);
            // The first error also gives the default role back, so a failed send does not leave
            // this app holding the role.
            unregisterAsDefaultSms();
        }
    }

    @Override
    public void onSentError(PhoneLookupTask.PresentableContact contact, Exception error) {

        // Maps the known exception types to messages that name the contact. Any other exception
        // falls back to its own message.
        if (error instanceof SentSmsMessage.NotRequiredCountryCodeException) {
            onSentError(
                    Optional.<SentSmsMessage>absent(),
                    String.format(
                            getResources().getString(R.string.sms_cannot_send_outside_in),
                            contact.getContactScore().getContactData().getContactDetails()
                                    .getDisplayName()
                    )
            );
        } else if (error instanceof NumberParseException) {
            onSentError(
                    Optional.<SentSmsMessage>absent(),
                    String.format(
                            getResources().getString(R.string.sms_cannot_parse_number),
                            contact.getContactScore().getContactData().getContactDetails()
                                    .getDisplayName()
                    )
            );
        } else {
            Log.e(TAG, "Error, cannot find appropriate message for exception " + error);
            onSentError(Optional.<SentSmsMessage>absent(), error.getMessage());
        }
    }

    @Override
    public void onPhoneLookupTaskComplete(PhoneLookupTask.PhoneLookupAnswer answer) {
        contactsToSend = answer.getContacts();

        // If the app is already default, sending starts at once and sendOnReturn stays false.
        if (registrationService.isDefaultSmsApp()) {
            doSend();
            return;
        }

        // Try to register ourselves and send afterwards.
        sendOnReturn = true;
        // The request returns asynchronously. Sending continues in onActivityResult.
        registerAsDefaultSms();
    }

    private void registerAsDefaultSms() {
        try {
            registrationService.register();
        } catch (DefaultSmsAppRegistrationService.RegistrationException e) {
            // If registration throws, no request is started, so nothing is sent and only the
            // status changes.
            setStatusMessage(getResources().getString(R.string.sms_error_cannot_register));
        }
    }

    private void unregisterAsDefaultSms() {
        try {
            registrationService.unregister();
        } catch (DefaultSmsAppRegistrationService.RegistrationException e) {
            // The unregister failure reuses the same registration error string.
            setStatusMessage(getResources().getString(R.string.sms_error_cannot_register));
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from unregister requests use the same request code. sendOnReturn is false for
        // them, so they fall into the else branch below.
        if (requestCode == DefaultSmsAppRegistrationService.DEFAULT_SMS_CHANGE_RESULT_CODE) {
            if (resultCode == RESULT_OK && sendOnReturn) {
                // Checks that the role actually changed before sending, instead of trusting
                // RESULT_OK alone.
                if (registrationService.isDefaultSmsApp()) {
                    doSend();
                } else {
                    setStatusMessage(getResources().getString(R.string.sms_error_cannot_register));
                }
            } else {
                Log.e(TAG, "User did not grant permission");
            }
        } else {
            Log.w(TAG, "onActivityResult called with unexpected request code");
        }

        // Only send on the first return after registering
        sendOnReturn = false;
    }

    private void doSend() {
        // The name comes from SetupNameActivity. If it is null, nothing is sent and the default SMS
        // role is given back.
        String claimantName = SetupNameActivity.getClaimantName(this);
        // A null name means no message is sent. The role is handed back straight away.
        if (claimantName == null) {
            Log.e(TAG, "Claimant name is null!");
            setStatusMessage(getResources().getString(R.string.sms_error_generic_failure));
            unregisterAsDefaultSms();
            return;
        }

        // Each doSend builds a fresh queue and sender, which onResume and onPause then manage.
        queue = new SmsMessageQueue(SmsContentRenderer.makeRenderer(this), this);
        sender = new SmsTemporarySender(this, queue, smsManager);

        // The receiver is registered before the queue starts sending, so the sender receives the
        // broadcasts for the first messages.
        registerReceiver(sender, new IntentFilter(SentSmsMessage.INTENT_FILTER_SENT));
        senderRegistered = true;

        setStatusMessage(getResources().getString(R.string.sms_started_to_send));

        // The queue gets its own copy of the looked-up contacts. Results come back through the
        // listener methods above.
        queue.send(ImmutableList.copyOf(contactsToSend), sender);
    }

}
