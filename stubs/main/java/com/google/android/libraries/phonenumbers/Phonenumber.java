// Stand-in for the phone-number library that Android apps get from com.google.android.libraries,
// which no public registry serves. Only the members the app calls; parsing is handed on to
// com.googlecode.libphonenumber.
package com.google.android.libraries.phonenumbers;

public final class Phonenumber {

    private Phonenumber() {
    }

    /**
     * A parsed phone number; getCountryCode comes from libphonenumber's own PhoneNumber.
     */
    public static class PhoneNumber extends com.google.i18n.phonenumbers.Phonenumber.PhoneNumber {
    }
}
