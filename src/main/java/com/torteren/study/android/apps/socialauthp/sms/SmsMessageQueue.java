package com.torteren.study.android.apps.socialauthp.sms;

import com.google.android.libraries.phonenumbers.NumberParseException;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.torteren.study.android.apps.socialauthp.PhoneLookupTask;
import com.torteren.study.android.apps.socialauthp.queries.RawContactPhoneQuery;

import java.util.LinkedList;

/**
 *
 * Wrapper around sending out SMSes to contacts. Handles the separation of a single send with
 * multiple sends to multiple contacts.
 */
public class SmsMessageQueue implements SmsTemporarySender.SmsSenderStatusListener {

    public static class NoPhoneNumbersForContactException extends Exception {
        public NoPhoneNumbersForContactException(String message) {
            super(message);
        }
    }

    interface SmsMessageQueueListener extends SmsTemporarySender.SmsSenderStatusListener {
        /**
         * A message threw an error
         */
        public void onSentError(PhoneLookupTask.PresentableContact contact, Exception ex);

        /**
         * All messages have been sent out
         */
        public void onSentAll();
    }

    private final SmsMessageQueueListener listener;

    /**
     * Contacts are sent one at a time. The next one is popped only after the previous one
     * succeeds.
     */
    private LinkedList<PhoneLookupTask.PresentableContact> messagesAwaitingSending;

    private final SmsContentRenderer renderer;
    private SmsTemporarySender sender;

    public SmsMessageQueue(SmsContentRenderer renderer, SmsMessageQueueListener listener) {
        this.listener = Preconditions.checkNotNull(listener);
        this.renderer = Preconditions.checkNotNull(renderer);
    }

    /**
     * Send a batch of messages to contacts, using the provided sender
     */
    public void send(ImmutableList<PhoneLookupTask.PresentableContact> contacts, SmsTemporarySender sender) {
        // Copied, so the caller's list is never changed. An empty list reports onSentAll
        // immediately.
        messagesAwaitingSending = new LinkedList<PhoneLookupTask.PresentableContact>(Preconditions.checkNotNull(contacts));
        this.sender = Preconditions.checkNotNull(sender);
        messageRemainingContacts();
    }

    private void messageRemainingContacts() {
        if (messagesAwaitingSending.isEmpty()) {
            listener.onSentAll();
            return;
        }

        PhoneLookupTask.PresentableContact currentlySending = messagesAwaitingSending.pop();
        Optional<RawContactPhoneQuery.RawContactPhone> maybePhone = currentlySending.getPreferredPhoneNumber();

        // A missing number is reported through onSentError, which does not advance the queue. The
        // remaining contacts stay queued.
        if (!maybePhone.isPresent()) {
            // No phone number to send to: report it as an error
            onSentError(Optional.<SentSmsMessage>absent(), "Error, this contact does not have a phone number");
            return;
        }

        String phoneNumber = maybePhone.get().getPhoneNumber();
        String text = renderer.getMessage(currentlySending);

        // None of these catch branches advance the queue. Only onSentSuccess moves on to the next
        // contact.
        try {
            sender.send(phoneNumber, text);
        } catch (SentSmsMessage.DoesNotSupportSmsException ex) {
            // nothing can send in this case
            onSentError(Optional.<SentSmsMessage>absent(), ex.getMessage());
        } catch (SentSmsMessage.NotRequiredCountryCodeException ex) {
            // this occurs when trying to message contacts outside of India
            listener.onSentError(currentlySending, ex);
        } catch (NumberParseException ex) {
            // this occurs when attempting to message numbers that are not valid
            listener.onSentError(currentlySending, ex);
        }
    }

    /**
     * Route these events to the decorated listener, then continue with the next message
     */
    @Override
    public void onSentSuccess(SentSmsMessage message) {
        listener.onSentSuccess(message);
        // Success moves on to the next contact. onSentAll fires after the last contact's success.
        messageRemainingContacts();
    }

    @Override
    public void onSentError(Optional<SentSmsMessage> maybeMessage, String errorMessage) {
        // Errors are only forwarded here; the queue is not advanced.
        listener.onSentError(maybeMessage, errorMessage);
    }
}
