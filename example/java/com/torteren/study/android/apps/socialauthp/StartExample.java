/*
 * Drives the app's launch path under Robolectric from one test method. Device setup has to come
 * first, because it registers the providers that the contacts are then inserted into. The second
 * screen is built from the very intent the launcher started, so it receives the launcher's extras.
 * The method makes no assertions; its only output is what it prints.
 */
package com.torteren.study.android.apps.socialauthp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the phone's part (contacts, telephony, a default SMS app), starts the launcher,
 * starts the screen that it asks for and prints that screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Telephony is present and a different package is the default SMS app, the state in which
        // the instructions screen lets the user go on.
        Device.setUp(true, Device.OTHER_SMS_APP);
        Device.addContact("asha", "Asha Rao", "+91 98450 12345");
        Device.addContact("vikram", "Vikram Singh", "+91 99001 23456");
        Device.addContact("meera", "Meera Iyer", "+91 94480 65432");
        Device.addContact("ravi", "Ravi Kumar", "+91 98860 11223");

        Activity launcher = Robolectric.buildActivity(ShowSelectionActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // The class is read from the recorded intent, so whichever screen the launcher starts is
        // the one built here.
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();

        System.out.println("== " + screen.getSimpleName());
        printTexts(activity.findViewById(android.R.id.content));
    }

    private static void printTexts(View view) {
        // Hidden text views are skipped, and a TextView is printed without being descended into.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            // Children are visited in index order, so the texts print depth-first in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
