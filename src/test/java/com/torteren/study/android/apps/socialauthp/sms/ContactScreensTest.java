/*
 * Walks the contact screens in order: instructions, contact selection, claimant setup and message
 * approval. Screens reaches each one with the state the earlier screens would have left. Every
 * test starts from the three contacts and the history set in setUp, and the scores come from the
 * app's weights, so the row orders checked below depend on them. Lookup answers arrive through the
 * main looper, so tests idle it before reading rows or texts.
 */
package com.torteren.study.android.apps.socialauthp.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.collect.ImmutableSet;
import com.torteren.study.android.apps.socialauthp.Device;
import com.torteren.study.android.apps.socialauthp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactScreensTest {

    @Before
    public void setUp() {
        // Telephony is on and another package is the default SMS app, the case in which the
        // instructions screen lets the user go on.
        Device.setUp(true, Device.OTHER_SMS_APP);
        // Ranked by score (a call weighs 2, an SMS 1): Vikram 4, Meera 3, Asha 2.
        Device.addContact("asha", "Asha Rao", "+91 98450 12345");
        Device.addContact("vikram", "Vikram Singh", "+91 99001 23456");
        Device.addContact("meera", "Meera Iyer", "+91 94480 65432");
        // Each history number equals a contact's number exactly, because the score counts exact
        // matches only.
        Device.addHistory("+91 98450 12345", 1, 0);
        Device.addHistory("+91 99001 23456", 2, 0);
        Device.addHistory("+91 94480 65432", 0, 3);
    }

    @Test
    public void instructionsStoreTheKeysAndContinue() {
        // Starts the instructions screen with the keys nested as the launcher passes them.
        SmsInstructionsActivity activity = Screens.instructions("asha", "meera");

        assertEquals(ImmutableSet.of("asha", "meera"), SmsInstructionsActivity.selectedContacts(activity));
        // With both telephony and a default SMS app present, no blocking dialog shows.
        assertFalse(activity.cannotContinueDialog.isShowing());
        activity.findViewById(R.id.continue_button).performClick();
        assertEquals(SelectContactsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void instructionsCannotContinueWithoutTelephonyOrDefaultSmsApp() {
        // Each setUp call resets the device, first without telephony, then without any default SMS
        // app; either one alone blocks the screen.
        Device.setUp(false, Device.OTHER_SMS_APP);
        assertClosesOnDialog(Screens.instructions("asha"));

        Device.setUp(true, null);
        assertClosesOnDialog(Screens.instructions("asha"));
    }

    private static void assertClosesOnDialog(SmsInstructionsActivity activity) {
        AlertDialog dialog = activity.cannotContinueDialog;
        assertTrue(dialog.isShowing());
        // The dialog cannot be dismissed with Back, so its OK button is the only way out.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work started by the click run before the finishing check.
        Screens.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void selectContactsListsBestRankedFirstAndNeedsThree() {
        SelectContactsActivity activity = Screens.selectContacts("asha", "vikram", "meera");

        // The header is formatted with the number of contacts still needed, three on a first run.
        assertEquals(String.format(activity.getString(R.string.sms_sending_instructions_header), 3),
                ((TextView) activity.findViewById(R.id.send_sms_status)).getText().toString());
        // Each row shows the name with the chosen number in parentheses, ordered by the scores
        // from setUp.
        assertEquals(List.of("Vikram Singh (+91 99001 23456)", "Meera Iyer (+91 94480 65432)",
                "Asha Rao (+91 98450 12345)"), rows(activity));

        // Two ticks out of the three needed keep Continue disabled; the third tick enables it.
        Screens.tick(activity, 0);
        Screens.tick(activity, 2);
        assertFalse(activity.findViewById(R.id.continue_button).isEnabled());
        Screens.tick(activity, 1);
        assertTrue(activity.findViewById(R.id.continue_button).isEnabled());

        activity.findViewById(R.id.continue_button).performClick();
        // The rows are in a different order from the keys, but the selection is a set, so order
        // does not matter.
        assertEquals(ImmutableSet.of("asha", "vikram", "meera"), SelectContactsActivity.getSelectedContacts(activity));
        assertEquals(SetupNameActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void selectContactsNeedsOneOnceSendingWasTried() {
        // After a recorded send attempt, a single contact is enough.
        Screens.attemptedToSendBefore();
        SelectContactsActivity activity = Screens.selectContacts("asha", "vikram");

        assertEquals(String.format(activity.getString(R.string.sms_sending_instructions_header), 1),
                ((TextView) activity.findViewById(R.id.send_sms_status)).getText().toString());
        assertFalse(activity.findViewById(R.id.continue_button).isEnabled());
        Screens.tick(activity, 1);
        assertTrue(activity.findViewById(R.id.continue_button).isEnabled());
    }

    @Test
    public void lookupPrefersThePrimaryNumberAndLeavesUnknownKeysOut() {
        // This contact's first number is not primary and the added second one is, so its row must
        // show the second.
        Device.addContact("ravi", "Ravi Kumar", "+91 98860 11223");
        Device.addPhone("ravi", "+91 98860 99887", true);
        Device.addContact("nophone", "No Phone");

        // The key with no contact is dropped, and the contact without a phone is listed by name
        // alone. The set comparison ignores the order of the two zero-score rows.
        SelectContactsActivity activity = Screens.selectContacts("ravi", "nophone", "unknown");

        assertEquals(ImmutableSet.of("Ravi Kumar (+91 98860 99887)", "No Phone"), ImmutableSet.copyOf(rows(activity)));
    }

    @Test
    public void setupNameShowsAnErrorOnEachEmptyFieldAndSavesNothing() {
        SetupNameActivity activity = Robolectric.buildActivity(SetupNameActivity.class).setup().get();
        EditText name = (EditText) activity.findViewById(R.id.edit_text);
        EditText phone = (EditText) activity.findViewById(R.id.edit_text_phone);

        // With both fields empty, one click sets an error on each field, saves nothing and starts
        // no screen.
        activity.findViewById(R.id.continue_button).performClick();
        assertEquals(activity.getString(R.string.setup_name_error_empty), name.getError().toString());
        assertEquals(activity.getString(R.string.setup_name_phone_error_empty), phone.getError().toString());
        assertNull(SetupNameActivity.getClaimantName(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        name.setText("Priya Nair");
        phone.setText("+91 90000 11111");
        activity.findViewById(R.id.continue_button).performClick();
        // Once both fields are filled, the values are saved where the static getters read them and
        // the approval screen follows.
        assertEquals("Priya Nair", SetupNameActivity.getClaimantName(activity));
        assertEquals("+91 90000 11111", SetupNameActivity.getClaimantPhone(activity));
        assertEquals(ApproveMessageActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void approveShowsTheRedactedMessageAndALinePerContact() {
        // Ticks all three contacts and continues, which stores the selection that the approval
        // screen lists.
        Screens.choose("asha", "vikram", "meera");
        // Writes the claimant into the preferences SetupNameActivity would have written.
        Screens.claimant("Priya Nair", "+91 90000 11111");

        ApproveMessageActivity activity = Robolectric.buildActivity(ApproveMessageActivity.class).setup().get();
        // Idling lets the contact lookup deliver its answer before the texts are read.
        Screens.idle();

        // The preview shows the redacted text where the code would go.
        assertEquals(activity.getString(R.string.sms_code_content, "Priya Nair", "+91 90000 11111",
                        activity.getString(R.string.sms_code_redacted)),
                ((TextView) activity.findViewById(R.id.approve_message_content)).getText().toString());
        // The list has one line per contact in score order, each ending with a newline.
        assertEquals("Vikram Singh (+91 99001 23456)\nMeera Iyer (+91 94480 65432)\nAsha Rao (+91 98450 12345)\n",
                ((TextView) activity.findViewById(R.id.approve_message_contact_list)).getText().toString());
    }

    private static List<String> rows(SelectContactsActivity activity) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < activity.adapter.getCount(); i++) {
            // Rows are built through the adapter's getView with no parent, which yields the text
            // the list would display.
            rows.add(((TextView) activity.adapter.getView(i, null, null)).getText().toString());
        }
        return rows;
    }
}
