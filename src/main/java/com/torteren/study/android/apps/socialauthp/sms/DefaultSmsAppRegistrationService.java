/*
 * Lets the app take the default SMS role for sending and later hand it back. register first
 * records in private preferences which package held the role, then starts the system
 * change-default request if this app is not already default. unregister asks the system to return
 * the role to that recorded package. The package is recorded only once, on the first register, so
 * it has to be captured while another app still holds the role. Both requests come back
 * asynchronously through the calling activity's onActivityResult, under
 * DEFAULT_SMS_CHANGE_RESULT_CODE.
 */
package com.torteren.study.android.apps.socialauthp.sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Telephony;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

public class DefaultSmsAppRegistrationService {

    /**
     * Request code used for both the register and the unregister requests. Callers compare it in
     * onActivityResult.
     */
    public static final int DEFAULT_SMS_CHANGE_RESULT_CODE = 0;

    private static final String PREFKEY_PREV_DEFAULT_APP = "default.sms.app";
    @VisibleForTesting
    static final String PREFKEY_SMS_REGISTERER = "sms.DefaultSmsAppRegistrationService";

    private final Activity activity;
    private final SentSmsMessage.SmsManagerDependency manager;

    public DefaultSmsAppRegistrationService(Activity activity, SentSmsMessage.SmsManagerDependency manager) {
        this.activity = Preconditions.checkNotNull(activity);
        this.manager = Preconditions.checkNotNull(manager);
    }

    public void register() throws RegistrationException {
        SharedPreferences prefs =
                activity.getSharedPreferences(PREFKEY_SMS_REGISTERER, Context.MODE_PRIVATE);

        // A null value means no previous package has been recorded yet.
        String prevDefaultSmsApp = prefs.getString(PREFKEY_PREV_DEFAULT_APP, null);
        if (prevDefaultSmsApp == null) {
            // Fetch and store it so we don't accidentally get the previous app the next time
            // around.
            prevDefaultSmsApp = manager.getDefaultSmsPackage(activity);
            // If there is no default app, or this app already holds the role, there is no other
            // package to hand the role back to later. In that case it throws instead of storing a
            // value.
            if (prevDefaultSmsApp == null || activity.getPackageName().equals(prevDefaultSmsApp)) {
                throw new RegistrationException(String.format("Cannot register app; prev default" +
                        " SMS app: %s", prevDefaultSmsApp));
            }
            // Written only when nothing is stored yet, so later calls keep the first recorded
            // package even if the default has changed since then.
            prefs.edit().putString(PREFKEY_PREV_DEFAULT_APP, prevDefaultSmsApp).apply();
        }

        // If the current app isn't the default SMS app yet, try to make it so.
        if (!isDefaultSmsApp()) {
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                    .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                            activity.getPackageName());
            // Returns before the user answers. The outcome arrives in the activity's
            // onActivityResult.
            activity.startActivityForResult(intent, DEFAULT_SMS_CHANGE_RESULT_CODE);
        }
    }

    public void unregister() throws RegistrationException {
        SharedPreferences prefs =
                activity.getSharedPreferences(PREFKEY_SMS_REGISTERER, Context.MODE_PRIVATE);

        // check first if we have even gotten here yet
        String prevDefaultSmsApp = prefs.getString(PREFKEY_PREV_DEFAULT_APP, null);
        // If this app is not the default, unregister does nothing and throws nothing, whatever is
        // stored.
        if (isDefaultSmsApp()) {

            if (prevDefaultSmsApp == null || activity.getPackageName().equals(prevDefaultSmsApp)) {
                throw new RegistrationException(String.format("Cannot unregister app; prev default" +
                        " SMS app: %s", prevDefaultSmsApp));
            }
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                    .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, prevDefaultSmsApp);
            // The stored package is not cleared, so later register calls reuse it instead of
            // reading the current default again.
            activity.startActivityForResult(intent, DEFAULT_SMS_CHANGE_RESULT_CODE);
        }
    }

    /**
     * Asks the manager on every call. A null default package gives false.
     */
    public boolean isDefaultSmsApp() {
        return activity.getPackageName().equals(manager.getDefaultSmsPackage(activity));
    }

    /**
     * Checked exception. SendSmsActivity catches it and shows an error status.
     */
    public static class RegistrationException extends Exception {
        public RegistrationException(String msg) {
            super(msg);
        }
    }
}
