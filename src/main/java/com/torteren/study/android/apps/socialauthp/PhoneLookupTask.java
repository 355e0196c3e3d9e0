/*
 * Runs the contact lookup off the main thread. For each lookup key it reads the contact row, reads
 * the phones through RawContactPhoneQuery and asks the Evaluator for a score. It nests the results
 * as ContactDetails inside ContactData inside ContactScore inside PresentableContact. The sorted
 * list is frozen into a PhoneLookupAnswer and handed to the listener from onPostExecute. The
 * resolver is taken from the context at construction, and every query of a run goes through it.
 */
package com.torteren.study.android.apps.socialauthp;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract.Contacts;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.torteren.study.android.apps.socialauthp.queries.RawContactPhoneQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Looks up the contacts with the given lookup keys, with their phones, and scores them. Keys with
 * no contact are left out; the answer lists the best score first.
 */
public class PhoneLookupTask extends AsyncTask<List<String>, Void, PhoneLookupTask.PhoneLookupAnswer> {

    /**
     * Called on the main thread with the answer once the background work has finished.
     */
    public interface PhoneLookupTaskListener {
        public void onPhoneLookupTaskComplete(PhoneLookupAnswer answer);
    }

    /**
     * Column order matters: queryContactDetails reads index 0 as the row id, 1 as the lookup key
     * and 2 as the display name.
     */
    private static final String[] CONTACT_PROJECTION =
            new String[]{Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME};

    private final ContentResolver resolver;
    private final Evaluators.Evaluator evaluator;
    private final PhoneLookupTaskListener listener;

    public PhoneLookupTask(Context context, Evaluators.Evaluator evaluator, PhoneLookupTaskListener listener) {
        this.resolver = context.getContentResolver();
        this.evaluator = evaluator;
        this.listener = listener;
    }

    @SafeVarargs
    @Override
    protected final PhoneLookupAnswer doInBackground(List<String>... lookupKeys) {
        List<PresentableContact> contacts = new ArrayList<>();
        for (String lookupKey : lookupKeys[0]) {
            Optional<ContactDetails> details = queryContactDetails(lookupKey);
            // Keys with no matching contact row are dropped without a placeholder, so the answer
            // can be shorter than the input.
            if (!details.isPresent()) {
                continue;
            }
            // Phones are queried by the same lookup key; an empty phone list is possible and is
            // still scored.
            ContactData data = new ContactData(details.get(), RawContactPhoneQuery.query(resolver, lookupKey));
            contacts.add(new PresentableContact(new ContactScore(data, evaluator.score(resolver, data))));
        }
        // Sorts by score, highest first, so scores 2, 4, 3 come out 4, 3, 2. Collections.sort is
        // stable, so equal scores keep the order of the input keys. Integer.compare avoids the
        // overflow that subtracting two scores could hit.
        Collections.sort(contacts, new Comparator<PresentableContact>() {
            @Override
            public int compare(PresentableContact a, PresentableContact b) {
                return Integer.compare(b.getContactScore().getScore(), a.getContactScore().getScore());
            }
        });
        // The copy gives the listener an unmodifiable snapshot of the sorted list.
        return new PhoneLookupAnswer(ImmutableList.copyOf(contacts));
    }

    @Override
    protected void onPostExecute(PhoneLookupAnswer answer) {
        // AsyncTask runs this on the main thread, so the listener may touch views.
        listener.onPhoneLookupTaskComplete(answer);
    }

    private Optional<ContactDetails> queryContactDetails(String lookupKey) {
        Cursor cursor = resolver.query(Contacts.CONTENT_URI, CONTACT_PROJECTION,
                Contacts.LOOKUP_KEY + " = ?", new String[]{lookupKey}, null);
        if (cursor == null) {
            return Optional.absent();
        }
        try {
            // If several rows share the key, only the first is used.
            if (!cursor.moveToFirst()) {
                return Optional.absent();
            }
            // getLookupUri combines the row id with the lookup key into one contact URI.
            return Optional.of(new ContactDetails(cursor.getString(2), cursor.getString(1),
                    Contacts.getLookupUri(cursor.getLong(0), cursor.getString(1))));
        } finally {
            // Closing in finally also releases the cursor on the early absent return.
            cursor.close();
        }
    }

    public static class ContactDetails {
        private final String displayName;
        private final String lookupKey;
        private final Uri contactUri;

        ContactDetails(String displayName, String lookupKey, Uri contactUri) {
            this.displayName = displayName;
            this.lookupKey = lookupKey;
            this.contactUri = contactUri;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getLookupKey() {
            return lookupKey;
        }

        public Uri getContactUri() {
            return contactUri;
        }
    }

    public static class ContactData {
        private final ContactDetails details;
        private final ImmutableList<RawContactPhoneQuery.RawContactPhone> phones;

        ContactData(ContactDetails details, ImmutableList<RawContactPhoneQuery.RawContactPhone> phones) {
            this.details = details;
            this.phones = phones;
        }

        public ContactDetails getContactDetails() {
            return details;
        }

        public ImmutableList<RawContactPhoneQuery.RawContactPhone> getPhones() {
            return phones;
        }
    }

    public static class ContactScore {
        private final ContactData data;
        private final int score;

        ContactScore(ContactData data, int score) {
            this.data = data;
            this.score = score;
        }

        public ContactData getContactData() {
            return data;
        }

        public int getScore() {
            return score;
        }
    }

    public static class PresentableContact {
        private final ContactScore score;

        PresentableContact(ContactScore score) {
            this.score = score;
        }

        public ContactScore getContactScore() {
            return score;
        }

        /**
         * The primary number, else the first one; absent when the contact has no phone.
         */
        public Optional<RawContactPhoneQuery.RawContactPhone> getPreferredPhoneNumber() {
            ImmutableList<RawContactPhoneQuery.RawContactPhone> phones = score.getContactData().getPhones();
            // The first primary phone in provider order wins. With a non-primary number followed
            // by a primary one, the second is returned.
            for (RawContactPhoneQuery.RawContactPhone phone : phones) {
                if (phone.isPrimary()) {
                    return Optional.of(phone);
                }
            }
            // With no primary phone the first phone is used, and an empty list gives absent.
            return phones.isEmpty() ? Optional.<RawContactPhoneQuery.RawContactPhone>absent() : Optional.of(phones.get(0));
        }
    }

    /**
     * Holds the contacts best score first; skipped keys leave no entry.
     */
    public static class PhoneLookupAnswer {
        private final ImmutableList<PresentableContact> contacts;

        PhoneLookupAnswer(ImmutableList<PresentableContact> contacts) {
            this.contacts = contacts;
        }

        public ImmutableList<PresentableContact> getContacts() {
            return contacts;
        }
    }
}
