/*
 * Exercises the send screen on a simulated radio. send() walks through contact choice, grants the
 * default-SMS role and leaves the screen sending. radioAnswers plays back the per-part sent
 * callbacks a radio would fire. Each test starts with telephony, another default SMS package, a
 * stored claimant and a recorded earlier attempt, so one chosen contact is enough to continue.
 * Results are read from the last multipart message the SmsManager shadow recorded and from the
 * status text.
 */
package com.torteren.study.android.apps.socialauthp.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.torteren.study.android.apps.socialauthp.Device;
import com.torteren.study.android.apps.socialauthp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SendSmsActivityTest {

    @Before
    public void setUp() {
        Device.setUp(true, Device.OTHER_SMS_APP);
        Screens.claimant("Priya Nair", "+91 90000 11111");
        // The recorded earlier attempt lowers the contact requirement to one, which the
        // single-contact tests need.
        Screens.attemptedToSendBefore();
    }

    /** Chooses the contacts, opens the send screen and, when asked, lets it become the default SMS app. */
    private SendSmsActivity send(String... lookupKeys) {
        Screens.choose(lookupKeys);
        ActivityController<SendSmsActivity> controller = Robolectric.buildActivity(SendSmsActivity.class).setup();
        SendSmsActivity activity = controller.get();
        Screens.idle();
        // The screen asks to become the default SMS app by starting the change-default action for
        // a result.
        Intent change = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, change.getAction());
        // Makes the role change take effect before the result arrives, as the system would on
        // acceptance.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(activity.getPackageName());
        // The system's prompt covers the screen until the person answers it.
        controller.pause();
        // RESULT_OK stands for acceptance; it is delivered while the screen is paused so that the
        // screen handles it before resuming.
        shadowOf(activity).receiveResult(change, Activity.RESULT_OK, null);
        controller.resume();
        // Lets the first message go out.
        Screens.idle();
        return activity;
    }

    private static ShadowSmsManager.TextMultipartParams lastSent() {
        // Only the most recent multipart send is kept, so each check has to follow the send it is
        // about.
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    /** The radio's sent-callback for every part of the last message. */
    private static void radioAnswers(Activity activity, int resultCode) {
        for (PendingIntent sent : lastSent().getSentIntents()) {
            // The saved intent is broadcast with the result code preset, so the receiver's
            // getResultCode reads it as the radio's outcome.
            activity.sendOrderedBroadcast(shadowOf(sent).getSavedIntent(), null, null, null, resultCode, null, null);
        }
        // Idling runs the receivers and whatever send they schedule next.
        Screens.idle();
    }

    private static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.send_status)).getText().toString();
    }

    @Test
    public void sendsEachContactItsCodeAndGivesTheRoleBack() {
        Device.addContact("asha", "Asha Rao", "+91 98450 12345");
        Device.addContact("ravi", "Ravi Kumar", "+91-98860-11223");
        Device.addHistory("+91 98450 12345", 1, 0);
        SendSmsActivity activity = send("asha", "ravi");

        // The digits of +91 98450 12345 sum to 51, those of +91-98860-11223 to 50.
        assertEquals("+91 98450 12345", lastSent().getDestinationAddress());
        assertTrue(String.join("", lastSent().getParts()).endsWith(SmsContentRenderer.CODE_LIST[1] + "."));
        // The second message is not sent until the first one's callback reports success, which is
        // why lastSent showed the first number before this.
        radioAnswers(activity, Activity.RESULT_OK);
        assertEquals(String.format(activity.getString(R.string.sms_sent_to_one_success), "+91 98450 12345"), status(activity));
        assertEquals("+91-98860-11223", lastSent().getDestinationAddress());
        assertTrue(String.join("", lastSent().getParts()).endsWith(SmsContentRenderer.CODE_LIST[0] + "."));
        radioAnswers(activity, Activity.RESULT_OK);

        // Once every message is confirmed, the overall success text replaces the per-contact one.
        assertEquals(activity.getString(R.string.sms_sent_success), status(activity));
        // The screen then asks to hand the default-SMS role back to the package that held it
        // before.
        Intent back = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Device.OTHER_SMS_APP, back.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }

    @Test
    public void aLocalNumberIsReadInTheSimsCountry() {
        // With the SIM's country set, a number without a country code still parses and is sent
        // exactly as written.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("in");
        Device.addContact("asha", "Asha Rao", "98450 12345");
        send("asha");

        assertEquals("98450 12345", lastSent().getDestinationAddress());
    }

    @Test
    public void aNumberOutsideIndiaShowsItsError() {
        // A number with another country code stops the send and names the contact in the status.
        Device.addContact("sam", "Sam Lee", "+1 650 253 0000");
        SendSmsActivity activity = send("sam");

        assertEquals(String.format(activity.getString(R.string.sms_cannot_send_outside_in), "Sam Lee"), status(activity));
    }

    @Test
    public void anUnreadableNumberShowsItsError() {
        // Text that is not a phone number yields the parse error with the contact's name.
        Device.addContact("odd", "Odd One", "call me");
        SendSmsActivity activity = send("odd");

        assertEquals(String.format(activity.getString(R.string.sms_cannot_parse_number), "Odd One"), status(activity));
    }

    @Test
    public void aRadioErrorShowsItsText() {
        Device.addContact("asha", "Asha Rao", "+91 98450 12345");
        SendSmsActivity activity = send("asha");
        // A radio-off result code on the sent callback maps to its own status text.
        radioAnswers(activity, SmsManager.RESULT_ERROR_RADIO_OFF);

        assertEquals(activity.getString(R.string.sms_error_radio_off), status(activity));
    }

    @Test
    public void noSentCallbackWithinTenSecondsIsATimeout() {
        Device.addContact("asha", "Asha Rao", "+91 98450 12345");
        SendSmsActivity activity = send("asha");
        // After nine seconds without a callback the status still reads as sending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(activity.getString(R.string.sms_started_to_send), status(activity));

        // The tenth second crosses the limit, and the status turns to the timeout error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.sms_error_timeout), status(activity));
    }

    @Test
    public void withoutTelephonyNothingIsSent() {
        // Re-running setUp turns telephony off; the role prompt still comes, but the screen then
        // reports that the device cannot send SMS.
        Device.setUp(false, Device.OTHER_SMS_APP);
        Device.addContact("asha", "Asha Rao", "+91 98450 12345");
        SendSmsActivity activity = send("asha");

        assertEquals(activity.getString(R.string.sms_error_does_not_support), status(activity));
    }

    @Test
    public void registrationIsRefusedWithoutAPreviousDefaultApp() {
        // With no previous default SMS package, the status shows the cannot-register error after
        // one idle.
        Device.setUp(true, null);
        Device.addContact("asha", "Asha Rao", "+91 98450 12345");
        Screens.choose("asha");
        SendSmsActivity activity = Robolectric.buildActivity(SendSmsActivity.class).setup().get();
        Screens.idle();

        assertEquals(activity.getString(R.string.sms_error_cannot_register), status(activity));
    }

    @Test
    public void helpMenuShowsTheHelpText() {
        SendSmsActivity activity = Robolectric.buildActivity(SendSmsActivity.class).setup().get();

        // RoboMenu is an in-memory Menu, so the activity's menu can be inflated and searched
        // without an action bar.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);

        // The call returns true when the help item is handled, and the dialog it shows carries the
        // help text.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_help)));
        assertEquals(activity.getString(R.string.help_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
