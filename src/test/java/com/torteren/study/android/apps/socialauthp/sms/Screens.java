/*
 * Recreates the state each screen leaves behind so a test can open a later screen on its own. It
 * either builds the earlier screens or writes their preferences directly. Methods that build
 * screens rely on Device.setUp having run first, which makes AsyncTask work run at once. idle()
 * then delivers the results posted to the main looper.
 */
package com.torteren.study.android.apps.socialauthp.sms;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.torteren.study.android.apps.socialauthp.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Walks the screens as the app joins them, for tests that start further on.
 */
final class Screens {

    private Screens() {
    }

    /**
     * Builds the intent the launcher sends, nesting the key list under the same two names.
     */
    static SmsInstructionsActivity instructions(String... lookupKeys) {
        Bundle items = new Bundle();
        // The list is copied into an ArrayList because putStringArrayList accepts only that type.
        items.putStringArrayList("saved.items", new ArrayList<>(Arrays.asList(lookupKeys)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmsInstructionsActivity.class)
                .putExtra("ShowSelectionActivity.items", items);
        return Robolectric.buildActivity(SmsInstructionsActivity.class, intent).setup().get();
    }

    /** The contact screen over these handed-on keys, once its lookup has answered. */
    static SelectContactsActivity selectContacts(String... lookupKeys) {
        // Built only for its side effect: the contact screen below is started without extras, so
        // the keys reach it through what the instructions screen stores.
        instructions(lookupKeys);
        SelectContactsActivity activity = Robolectric.buildActivity(SelectContactsActivity.class).setup().get();
        // Delivers the lookup answer, so the list is filled before the test reads it.
        idle();
        return activity;
    }

    static void tick(SelectContactsActivity activity, int row) {
        // Clicking through the ListView toggles its checked state and fires the adapter's click
        // listener, as a real tap would.
        shadowOf((ListView) activity.findViewById(R.id.contacts_list)).performItemClick(row);
    }

    /** Ticks every listed contact and continues. */
    static void choose(String... lookupKeys) {
        SelectContactsActivity activity = selectContacts(lookupKeys);
        // Keys that had no contact produce no row, so only the listed contacts are ticked.
        for (int row = 0; row < activity.adapter.getCount(); row++) {
            tick(activity, row);
        }
        activity.findViewById(R.id.continue_button).performClick();
    }

    static void claimant(String name, String phone) {
        // commit() writes synchronously, so a screen built right after reads these values.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(SetupNameActivity.PREFKEY_SETUP_NAME_ACTIVITY, Context.MODE_PRIVATE).edit()
                .putString(SetupNameActivity.PREFKEY_CLAIMANT_NAME, name)
                .putString(SetupNameActivity.PREFKEY_CLAIMANT_PHONE, phone)
                .commit();
    }

    /** As after a first visit of the send screen. */
    static void attemptedToSendBefore() {
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(SendSmsActivity.PREFKEY_SEND_SMS_ACTIVITY, Context.MODE_PRIVATE).edit()
                .putBoolean(SendSmsActivity.PREFKEY_HAS_ATTEMPTED_TO_SEND, true)
                .commit();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
