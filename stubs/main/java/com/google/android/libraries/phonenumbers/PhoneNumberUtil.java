// Stand-in for the phone-number library that Android apps get from com.google.android.libraries,
// which no public registry serves. Only the members the app calls; parsing is handed on to
// com.googlecode.libphonenumber.
package com.google.android.libraries.phonenumbers;

public class PhoneNumberUtil {

    private static final PhoneNumberUtil INSTANCE = new PhoneNumberUtil();

    private final com.google.i18n.phonenumbers.PhoneNumberUtil util =
            com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();

    public static PhoneNumberUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Parses a number as written, taking defaultRegion (a two-letter region code) for numbers
     * without a leading +.
     */
    public Phonenumber.PhoneNumber parse(String numberToParse, String defaultRegion)
            throws NumberParseException {
        Phonenumber.PhoneNumber number = new Phonenumber.PhoneNumber();
        try {
            util.parse(numberToParse, defaultRegion, number);
        } catch (com.google.i18n.phonenumbers.NumberParseException e) {
            throw new NumberParseException(e.getMessage());
        }
        return number;
    }
}
