package com.torteren.study.android.apps.socialauthp;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.Telephony;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephony;

import stubs.HostSmsService;
import stubs.TableContentProvider;

/**
 * The phone's part in tests and the start example: its providers, its telephony feature and its
 * default SMS app.
 */
public final class Device {

    public static final String OTHER_SMS_APP = "com.example.messaging";

    private Device() {
    }

    /**
     * Registers the stand-in providers and SMS service, sets the telephony feature and the default
     * SMS package (null for none), and runs AsyncTasks' background work at once.
     */
    public static void setUp(boolean telephony, String defaultSmsPackage) {
        Robolectric.setupContentProvider(TableContentProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(TableContentProvider.class, "call_log");
        Robolectric.setupContentProvider(TableContentProvider.class, "sms");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, telephony);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(defaultSmsPackage);
        HostSmsService.register();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A contact and its phones, none of them primary. */
    public static void addContact(String lookupKey, String name, String... numbers) {
        ContentValues contact = new ContentValues();
        contact.put(Contacts.LOOKUP_KEY, lookupKey);
        contact.put(Contacts.DISPLAY_NAME, name);
        contact.put(Contacts.HAS_PHONE_NUMBER, numbers.length > 0 ? 1 : 0);
        resolver().insert(Contacts.CONTENT_URI, contact);
        for (String number : numbers) {
            addPhone(lookupKey, number, false);
        }
    }

    public static void addPhone(String lookupKey, String number, boolean primary) {
        ContentValues phone = new ContentValues();
        phone.put(Phone.LOOKUP_KEY, lookupKey);
        phone.put(Phone.NUMBER, number);
        phone.put(Phone.IS_PRIMARY, primary ? 1 : 0);
        resolver().insert(Phone.CONTENT_URI, phone);
    }

    /** Calls and SMS with a number, which the ranking counts. */
    public static void addHistory(String number, int calls, int sms) {
        for (int i = 0; i < calls; i++) {
            ContentValues call = new ContentValues();
            call.put(CallLog.Calls.NUMBER, number);
            resolver().insert(CallLog.Calls.CONTENT_URI, call);
        }
        for (int i = 0; i < sms; i++) {
            ContentValues message = new ContentValues();
            message.put(Telephony.Sms.ADDRESS, number);
            resolver().insert(Telephony.Sms.CONTENT_URI, message);
        }
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }
}
