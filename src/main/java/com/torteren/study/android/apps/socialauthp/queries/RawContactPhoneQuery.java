/*
 * Queries the phone data table by a contact lookup key and turns each row into a RawContactPhone
 * holding the number and its primary flag. Callers get an immutable list even when the provider
 * returns nothing.
 */
package com.torteren.study.android.apps.socialauthp.queries;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.google.common.collect.ImmutableList;

/**
 * Reads the phone numbers of one contact from ContactsContract.CommonDataKinds.Phone.
 */
public class RawContactPhoneQuery {

    /**
     * The loop reads index 0 as the number and index 1 as the primary flag, so this order must not
     * change.
     */
    private static final String[] PROJECTION = new String[]{Phone.NUMBER, Phone.IS_PRIMARY};

    /**
     * The phones of the contact with this lookup key, in the provider's order; empty if it has none.
     */
    public static ImmutableList<RawContactPhone> query(ContentResolver resolver, String lookupKey) {
        ImmutableList.Builder<RawContactPhone> phones = ImmutableList.builder();
        Cursor cursor = resolver.query(Phone.CONTENT_URI, PROJECTION, Phone.LOOKUP_KEY + " = ?",
                new String[]{lookupKey}, null);
        // A null cursor yields an empty list rather than null.
        if (cursor == null) {
            return phones.build();
        }
        try {
            while (cursor.moveToNext()) {
                // Any nonzero IS_PRIMARY value counts as primary.
                phones.add(new RawContactPhone(cursor.getString(0), cursor.getInt(1) != 0));
            }
        } finally {
            cursor.close();
        }
        return phones.build();
    }

    public static class RawContactPhone {
        private final String phoneNumber;
        private final boolean primary;

        public RawContactPhone(String phoneNumber, boolean primary) {
            this.phoneNumber = phoneNumber;
            this.primary = primary;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public boolean isPrimary() {
            return primary;
        }
    }
}
