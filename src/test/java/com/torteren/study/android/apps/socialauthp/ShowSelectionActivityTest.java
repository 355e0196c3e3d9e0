/*
 * Checks the launcher on its own. Only contacts with a phone are forwarded, under the nested
 * bundle keys the launcher writes, and the launcher finishes itself.
 */
package com.torteren.study.android.apps.socialauthp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torteren.study.android.apps.socialauthp.sms.SmsInstructionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShowSelectionActivityTest {

    @Test
    public void handsOnTheContactsThatHaveAPhone() {
        Device.setUp(true, Device.OTHER_SMS_APP);
        Device.addContact("asha", "Asha Rao", "+91 98450 12345");
        // Added with no numbers, this contact gets HAS_PHONE_NUMBER 0 and must be left out.
        Device.addContact("nophone", "No Phone");

        // setup() runs onCreate, which already starts the next screen and calls finish.
        ShowSelectionActivity activity = Robolectric.buildActivity(ShowSelectionActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SmsInstructionsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Arrays.asList("asha"),
                next.getBundleExtra("ShowSelectionActivity.items").getStringArrayList("saved.items"));
        // This holds because onCreate calls finish().
        assertTrue(activity.isFinishing());
    }
}
