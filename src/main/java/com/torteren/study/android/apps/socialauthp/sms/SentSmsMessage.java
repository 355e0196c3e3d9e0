package com.torteren.study.android.apps.socialauthp.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.libraries.phonenumbers.NumberParseException;
import com.google.android.libraries.phonenumbers.PhoneNumberUtil;
import com.google.android.libraries.phonenumbers.Phonenumber;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.torteren.study.android.apps.socialauthp.R;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One outgoing SMS, its shards as split by SmsManager, and a count of sent-callbacks received so
 * far. The message is complete when that count equals the number of shards.
 */
public class SentSmsMessage {
    @VisibleForTesting
    static final String INTENT_EXTRA_KEY = "sms.SentSmsMessage";

    public static final String INTENT_FILTER_SENT = "sms.SmsTemporarySender.SENT";

    private static final String TAG = "sms.SmsTemporarySender";

    private static final String DEFAULT_COUNTRY_CODE = "IN";

    private final String address;
    private final String message;

    /** Extra key for the index of a shard within the original sent message */
    private static final String INTENT_EXTRA_KEY_SHARD_NUM = "shards";

    /**
     * Goes up once per sent-callback. Callbacks are counted, not matched to shard indices.
     */
    private int receivedShards = 0;

    private static final String INTENT_EXTRA_KEY_MESSAGE_ID = "messageId";

    private final BigInteger messageId;

    private static final int UNIQUE_KEY_BASE = 64;

    private static final int COUNTRY_CODE_REQUIRED_INDIA = 91;

    /**
     * Computed once at construction. encodeToIntents and send both use this same list, so the
     * number of callback intents equals the number of parts sent.
     */
    private final ArrayList<String> shards;

    private SentSmsMessage(String address, String message, BigInteger messageId) {
        Preconditions.checkArgument(address != "");
        this.address  = Preconditions.checkNotNull(address);
        this.message = Preconditions.checkNotNull(message);
        this.messageId = Preconditions.checkNotNull(messageId);
        // divideMessage decides how many parts go out, and so how many callbacks receivedAllShards
        // waits for.
        shards = SmsManager.getDefault().divideMessage(getMessage());
    }

    public String getAddress() {
        return address;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Radix 64 exceeds Character.MAX_RADIX, so BigInteger renders in decimal: messageId 12 gives
     * "12". This string is both the map key and the intent extra, so both sides must come from
     * this method.
     */
    public String getUniqueKey() {
        return messageId.toString(UNIQUE_KEY_BASE);
    }

    public boolean receivedAllShards() {
        return receivedShards == shards.size();
    }

    private void markShardReceived() {
        receivedShards += 1;
    }

    public static class SentSmsMessageManager {
        /**
         * Static, so ids keep rising across every manager in the process. It starts at zero, so
         * the first message gets id 1.
         */
        private static BigInteger messageCounter = BigInteger.ZERO;

        private Context context;

        /**
         * Pending messages keyed by getUniqueKey. An entry leaves on its last callback or on
         * timeout, whichever comes first.
         */
        private Map<String,SentSmsMessage> sentMessages;

        public SentSmsMessageManager(Context context) {
            sentMessages = new HashMap<String,SentSmsMessage>();
            this.context = context;
        }

        /**
         * Create and register an SMS message to be sent
         *
         * @param address The phone number to send the message to
         * @param message The content of the message
         * @throws NumberParseException if the phone number address is malformed
         * @throws NotRequiredCountryCodeException if the phone number is not an Indian number
         * @return SentSmsMessage
         */
        public SentSmsMessage makeMessage(String address, String message)
                throws NumberParseException, NotRequiredCountryCodeException {

            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

            // Get the user's country code from the SIM if possible; default to India
            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountryIso = manager.getSimCountryIso();
            // A null or empty SIM country falls back to India, so numbers written without a +
            // prefix still parse. The SIM gives the code in lower case; the parser takes upper case.
            String userCountryCode = (simCountryIso != null && !simCountryIso.equals("") ? simCountryIso.toUpperCase(Locale.US) : DEFAULT_COUNTRY_CODE);

            Phonenumber.PhoneNumber parsed = phoneUtil.parse(address, userCountryCode);
            // Only country code 91 is accepted. Any other number throws before an id is taken from
            // the counter.
            if (parsed.getCountryCode() == COUNTRY_CODE_REQUIRED_INDIA) {
                BigInteger uniqueKey = messageCounter.add(BigInteger.ONE);
                messageCounter = uniqueKey;

                SentSmsMessage message2send = new SentSmsMessage(address, message, uniqueKey);
                // Registered before anything is sent, so callbacks that arrive quickly can find
                // it.
                sentMessages.put(message2send.getUniqueKey(), message2send);
                return message2send;
            } else {
                throw new NotRequiredCountryCodeException("Cannot message contacts outside of India");
            }
        }

        /**
         * True only if the message was still pending. The timeout timer relies on this so a
         * finished message is not reported again.
         */
        public boolean cleanupOnTimeout(SentSmsMessage message) {
            boolean answer = sentMessages.containsKey(message.getUniqueKey());
            if (answer) {
                sentMessages.remove(message.getUniqueKey());
            }
            return answer;
        }

        /**
         * Convert an Intent, containing an SmsMessage in its extras, to the corresponding SentSmsMessage
         *
         * @param intent A broadcast message containing an SentSmsMessage as an extra
         * @throws CannotLocateMessageException if the SMS from the intent cannot be found in the sent messages
         * @return Optional.absent() if the intent carries no SMS data, otherwise the message
         */
        public Optional<SentSmsMessage> fromReceivedIntent(Intent intent) throws CannotLocateMessageException {
            Bundle extraData = intent.getExtras();
            if (extraData == null) {
                Log.e(TAG, "Cannot find SentSmsMessage from intent. No extra data. ");
                return Optional.absent();
            }

            Bundle smsInfo = extraData.getBundle(INTENT_EXTRA_KEY);
            if (smsInfo == null) {
                Log.e(TAG, "Cannot find SentSmsMessage from intent. No extra data for SMS key. ");
                return Optional.absent();
            }

            String uniqueKey = smsInfo.getString(INTENT_EXTRA_KEY_MESSAGE_ID);
            // An unknown key covers messages already completed or timed out, and an intent with no
            // id extra (null key).
            if (!sentMessages.containsKey(uniqueKey)) {
                Log.e(TAG, String.format("Cannot find SentSmsMessage from intent. Unique key not associated with message %s. ", uniqueKey));
                throw new CannotLocateMessageException("Error, cannot find the SMS from an intent with key " + uniqueKey);
            }

            SentSmsMessage answer = sentMessages.get(uniqueKey);

            // -1 is the default for a missing shard extra. Indices written by encodeToIntents
            // start at 0, so -1 never collides.
            int shard = smsInfo.getInt(INTENT_EXTRA_KEY_SHARD_NUM, -1);
            if (shard == -1) {
                Log.e(TAG, String.format("Cannot find shard for SMS %d id %s", shard, uniqueKey));
                throw new CannotLocateMessageException("Error, cannot find the SMS from an intent with key " + uniqueKey);
            }

            answer.markShardReceived();
            // Removing on the last shard makes any later callback with this key throw
            // CannotLocateMessageException. Both branches return the message; callers use
            // receivedAllShards to tell partial from complete.
            if (answer.receivedAllShards()) {
                sentMessages.remove(uniqueKey);
                return Optional.of(answer);
            } else {
                return Optional.of(answer);
            }
        }
    }

    /**
     * Encode the message as intents + extras to facilitate callbacks from the telephone operator's
     * SMS sent indicator
     */
    @VisibleForTesting
    ArrayList<Intent> encodeToIntents() {
        ArrayList<Intent> answer = new ArrayList<Intent>();

        // One intent per shard, in shard order, each carrying its index and the message key under
        // INTENT_EXTRA_KEY, which is what fromReceivedIntent reads back.
        for (int i = 0; i < shards.size(); ++i) {
            Bundle data = new Bundle();
            data.putInt(INTENT_EXTRA_KEY_SHARD_NUM, i);
            data.putString(INTENT_EXTRA_KEY_MESSAGE_ID, getUniqueKey());

            answer.add(
                    new Intent(INTENT_FILTER_SENT).putExtra(INTENT_EXTRA_KEY, data));
        }

        return answer;
    }

    interface SmsManagerDependency {
        public void sendMultipartTextMessage(String destAddress, ArrayList<String> parts, ArrayList<PendingIntent> sentIntents);

        public String getDefaultSmsPackage(Context context);

        public boolean supportsSms(Context context);
    }

    public static final SmsManagerDependency DEFAULT_SMS_MANAGER = new SmsManagerDependency() {
        @Override
        public void sendMultipartTextMessage(String destAddress, ArrayList<String> parts, ArrayList<PendingIntent> sentIntents) {
            SmsManager.getDefault().sendMultipartTextMessage(destAddress, null, parts, sentIntents, null);
        }

        @Override
        public String getDefaultSmsPackage(Context context) {
            // Telephony.Sms.getDefaultSmsPackage exists only from API 19. Below that this returns
            // null, which SmsInstructionsActivity treats as unable to continue.
            return Build.VERSION.SDK_INT < 19 ? null : Telephony.Sms.getDefaultSmsPackage(context);
        }

        @Override
        public boolean supportsSms(Context context) {
            // Check if the device has telephony capabilities to begin with
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        }
    };

    /**
     * Send the message
     */
    public void send(Context context, SmsManagerDependency libSmsManager) throws DoesNotSupportSmsException {
        if (!libSmsManager.supportsSms(context)) {
            throw new DoesNotSupportSmsException(context.getResources().getString(R.string.sms_error_does_not_support));
        }

        ArrayList<Intent> intents = encodeToIntents();
        ArrayList<PendingIntent> coalescedIntents = new ArrayList<>();

        for (int i = 0; i < intents.size(); ++i) {
            // Every shard's PendingIntent uses the message id as its request code. The list order
            // follows shards, so part i gets callback i.
            coalescedIntents.add(PendingIntent.getBroadcast(context, /* requestCode */ messageId.intValue(), intents.get(i), PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // sentIntents must hold one entry per part. Both lists come from the same shards list.
        libSmsManager.sendMultipartTextMessage(address, shards, coalescedIntents);
    }

    /**
     * An error that is thrown when the device does not support sending SMSes
     */
    public static class DoesNotSupportSmsException extends Exception {
        public DoesNotSupportSmsException(String text) {
            super(text);
        }
    }

    public static class NotRequiredCountryCodeException extends Exception {
        public NotRequiredCountryCodeException(String text) {
            super(text);
        }
    }

    /**
     * An error that is thrown when an Intent that is received as a callback from the SMS service
     * refers to a previously-sent SentSmsMessage that cannot be found anymore
     */
    public static class CannotLocateMessageException extends Exception {
        public CannotLocateMessageException(String text) {
            super(text);
        }
    }
}
