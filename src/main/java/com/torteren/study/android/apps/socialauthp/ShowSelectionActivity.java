/*
 * Collects the lookup keys of all contacts flagged with a phone number, in the provider's order,
 * and passes them on before closing itself. It sets no layout of its own.
 */
package com.torteren.study.android.apps.socialauthp;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;

import com.torteren.study.android.apps.socialauthp.sms.SmsInstructionsActivity;

import java.util.ArrayList;

/**
 * The launcher: hands the lookup keys of the contacts that have a phone number on to
 * SmsInstructionsActivity, and finishes.
 */
public class ShowSelectionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<String> lookupKeys = new ArrayList<>();
        // HAS_PHONE_NUMBER is compared to the string "1", so contacts without a number never reach
        // the next screen.
        Cursor cursor = getContentResolver().query(Contacts.CONTENT_URI, new String[]{Contacts.LOOKUP_KEY},
                Contacts.HAS_PHONE_NUMBER + " = ?", new String[]{"1"}, null);
        // A null cursor leaves the list empty, and the next screen is still started.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                lookupKeys.add(cursor.getString(0));
            }
            cursor.close();
        }

        Bundle items = new Bundle();
        // The tests' Screens.instructions builds this same nesting of "saved.items" inside
        // "ShowSelectionActivity.items", so both names must change together.
        items.putStringArrayList("saved.items", lookupKeys);
        startActivity(new Intent(this, SmsInstructionsActivity.class).putExtra("ShowSelectionActivity.items", items));
        // Finishing here means Back from the next screen does not return to this one.
        finish();
    }
}
