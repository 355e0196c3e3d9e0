// Stand-in for the phone-number library that Android apps get from com.google.android.libraries,
// which no public registry serves. Only the members the app calls; parsing is handed on to
// com.googlecode.libphonenumber.
package com.google.android.libraries.phonenumbers;

/**
 * Thrown when a phone number cannot be parsed.
 */
public class NumberParseException extends Exception {
    public NumberParseException(String message) {
        super(message);
    }
}
