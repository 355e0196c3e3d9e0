/*
 * Sends one SMS per call and turns the system's sent broadcasts into success or error callbacks on
 * a listener. send registers the message with this instance's SentSmsMessageManager, hands it to
 * the SMS manager with one pending broadcast per shard, and starts a ten-second timer. onReceive
 * looks each broadcast up in that same manager, which counts shards and drops the message once all
 * of them have arrived. The timer reports a timeout only if the message is still registered when
 * it ends. Broadcasts must reach this receiver instance, because another instance holds a
 * different message map.
 */
package com.torteren.study.android.apps.socialauthp.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.telephony.SmsManager;
import android.util.Log;

import com.google.android.libraries.phonenumbers.NumberParseException;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.torteren.study.android.apps.socialauthp.R;

import org.joda.time.Duration;

public class SmsTemporarySender extends BroadcastReceiver {

    interface SmsSenderStatusListener {

        /**
         *
         * @param message -- The message whose shards have all been sent.
         */
        public void onSentSuccess(SentSmsMessage message);

        /**
         *
         * @param message -- The failed message, absent if it could not be identified.
         * @param errorMessage - describes the error
         */
        public void onSentError(Optional<SentSmsMessage> message, String errorMessage);

    }

    private final Context context;
    private final SmsSenderStatusListener listener;
    private final SentSmsMessage.SmsManagerDependency smsManager;

    private static final String TAG = "sms.SmsTemporarySender";

    private final SentSmsMessage.SentSmsMessageManager sentMessages;

    /**
     * Maps the four listed SmsManager failure codes to string resources; onReceive reports any
     * other non-OK code with the generic failure text.
     */
    private static final ImmutableMap<Integer, Integer> ERROR_MESSAGE_MAPPING = new ImmutableMap.Builder<Integer,Integer>()
    .put(SmsManager.RESULT_ERROR_GENERIC_FAILURE   , R.string.sms_error_generic_failure)
    .put(SmsManager.RESULT_ERROR_NO_SERVICE        , R.string.sms_error_no_service)
    .put(SmsManager.RESULT_ERROR_NULL_PDU          , R.string.sms_error_null_pdu)
    .put(SmsManager.RESULT_ERROR_RADIO_OFF         , R.string.sms_error_radio_off)
    .build();

    /**
     * All shards of one message must be handled within ten seconds; the one-second tick does
     * nothing.
     */
    private static final Duration TIMEOUT_MESSAGE = Duration.standardSeconds(10);
    private static final Duration TIMEOUT_INTERVAL = Duration.standardSeconds(1);

    private String defaultSmsApp;

    public SmsTemporarySender(Context context, SmsSenderStatusListener listener, SentSmsMessage.SmsManagerDependency smsManager) {
        this.context = Preconditions.checkNotNull(context);
        this.listener = Preconditions.checkNotNull(listener);
        this.smsManager = Preconditions.checkNotNull(smsManager);
        this.sentMessages = new SentSmsMessage.SentSmsMessageManager(context);
    }

    /**
     * Send an SMS message.
     *
     * @param phoneNumber recipient's phone number
     * @param text textual content of SMS message
     * @return the resultant sent message for testing
     * @throws SentSmsMessage.DoesNotSupportSmsException if the user/phone does not support SMSing
     * @throws NumberParseException if the phone number is malformed
     * @throws SentSmsMessage.NotRequiredCountryCodeException if the phone number is not an Indian number
     */
    public SentSmsMessage send(String phoneNumber, String text) throws SentSmsMessage.DoesNotSupportSmsException, NumberParseException, SentSmsMessage.NotRequiredCountryCodeException {
        // makeMessage parses the number and registers the message before anything is sent. A parse
        // or country-code failure throws here, so nothing is sent and no timer is started.
        final SentSmsMessage answer = sentMessages.makeMessage(phoneNumber, text);
        answer.send(context, smsManager);

        new CountDownTimer(TIMEOUT_MESSAGE.getMillis(), TIMEOUT_INTERVAL.getMillis()) {
            @Override
            public void onTick(long millisUntilFinished) {
                // No-op
            }

            @Override
            public void onFinish() {
                // cleanupOnTimeout returns true only while the message is still registered. Once
                // the last shard's broadcast has been handled, fromReceivedIntent has already
                // removed the message, so a delivered message gets no timeout error.
                if (sentMessages.cleanupOnTimeout(answer)) {
                    // The message was still pending after the timeout: report it as an error
                    listener.onSentError(Optional.of(answer), context.getResources().getString(R.string.sms_error_timeout));
                }
            }
        }.start();

        return answer;
    }

    @Override
    public void onReceive(Context unusedArg, Intent intent) {

        if (intent.getAction().equals(SentSmsMessage.INTENT_FILTER_SENT)) {
            final Optional<SentSmsMessage> maybeMessageSent;
            try {
                // A key that is no longer registered throws here, for example a late shard after
                // the timeout removed its message. It is reported as a generic failure with no
                // message attached.
                maybeMessageSent = sentMessages.fromReceivedIntent(intent);
            } catch (SentSmsMessage.CannotLocateMessageException e) {
                listener.onSentError(Optional.<SentSmsMessage>absent(), context.getResources().getString(R.string.sms_error_generic_failure));
                return;
            }

            // An absent result means the intent had no SMS extras; the intent is dropped without
            // calling the listener.
            if (maybeMessageSent.isPresent()) {
                final SentSmsMessage messageSent = maybeMessageSent.get();
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        // Every shard's broadcast advances the shard count, whatever its result,
                        // so success is reported once, on the OK broadcast that completes the
                        // count. For a three-part message, the first two OK broadcasts report
                        // nothing.
                        if (messageSent.receivedAllShards()) {
                            // Mark success but only after we received all shards
                            listener.onSentSuccess(messageSent);
                        }
                        break;
                    default:
                        if (ERROR_MESSAGE_MAPPING.containsKey(getResultCode())) {
                            // The errorCode extra is only logged; -1 means the broadcast did not
                            // carry it.
                            int errorCode = intent.getIntExtra("errorCode", -1);
                            Log.e(TAG, "Generic error code " + errorCode);

                            listener.onSentError(Optional.of(messageSent), context.getResources().getString(ERROR_MESSAGE_MAPPING.get(getResultCode())));
                        } else {
                            Log.e(TAG, "Unknown error code " + getResultCode());
                            listener.onSentError(Optional.of(messageSent), context.getResources().getString(R.string.sms_error_generic_failure));
                        }
                        break;
                }
            }
        } else {
            Log.e(TAG, "Unknown intent action " + intent.getAction());
        }
    }
}
