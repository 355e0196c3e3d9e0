/*
 * Scores a contact by how often its numbers appear in the call log and in the SMS store. The two
 * weights are read once from resources when the evaluator is built and captured by the returned
 * instance. That instance then queries the ContentResolver on every score call.
 */
package com.torteren.study.android.apps.socialauthp;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.provider.Telephony;

import com.torteren.study.android.apps.socialauthp.queries.RawContactPhoneQuery;

/**
 * Ways to score a contact; PhoneLookupTask lists the highest score first.
 */
public class Evaluators {

    /**
     * PhoneLookupTask calls implementations from its background work, passing the same resolver it
     * uses for its own queries; a higher score sorts earlier.
     */
    public interface Evaluator {
        int score(ContentResolver resolver, PhoneLookupTask.ContactData contact);
    }

    /**
     * Each call (CallLog.Calls) and each SMS (Telephony.Sms) with any of the contact's numbers
     * adds its weight, read from the integer resources.
     */
    public static Evaluator byNumberOfCallsAndSms(Resources resources) {
        final int callWeight = resources.getInteger(R.integer.score_weight_call);
        final int smsWeight = resources.getInteger(R.integer.score_weight_sms);
        return new Evaluator() {
            @Override
            public int score(ContentResolver resolver, PhoneLookupTask.ContactData contact) {
                int score = 0;
                // Each phone adds callWeight times its call count plus smsWeight times its SMS
                // count. With weights 2 and 1, one number with 2 calls and 3 SMS scores 2*2 + 1*3
                // = 7. A number listed twice is counted twice, and a contact without phones scores
                // 0.
                for (RawContactPhoneQuery.RawContactPhone phone : contact.getPhones()) {
                    score += callWeight * count(resolver, CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER, phone.getPhoneNumber());
                    score += smsWeight * count(resolver, Telephony.Sms.CONTENT_URI, Telephony.Sms.ADDRESS, phone.getPhoneNumber());
                }
                return score;
            }
        };
    }

    private static int count(ContentResolver resolver, Uri uri, String column, String value) {
        // Matching is exact string equality on the column, so a number stored in another format is
        // not counted; only _ID is projected because just the row count is used.
        Cursor cursor = resolver.query(uri, new String[]{BaseColumns._ID}, column + " = ?",
                new String[]{value}, null);
        // A null cursor counts as zero matches.
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
