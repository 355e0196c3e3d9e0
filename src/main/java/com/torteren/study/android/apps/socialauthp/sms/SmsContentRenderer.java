package com.torteren.study.android.apps.socialauthp.sms;

import android.content.Context;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.torteren.study.android.apps.socialauthp.PhoneLookupTask;
import com.torteren.study.android.apps.socialauthp.R;
import com.torteren.study.android.apps.socialauthp.queries.RawContactPhoneQuery;

/**
 * Render SMS content from a template; each contact gets a code derived from the digits of their
 * phone number (in addition to selected details on the claimant).
 */
public class SmsContentRenderer {
    private final Context context;
    private final String claimantName;
    private final String claimantPhone;

    public SmsContentRenderer(Context context, String claimantName, String claimantPhone) {
        this.context = Preconditions.checkNotNull(context);
        this.claimantName = Preconditions.checkNotNull(claimantName);
        this.claimantPhone = Preconditions.checkNotNull(claimantPhone);
    }

    /**
     * Generates an SMS message
     *
     * @param recipient -- The contact to message. If null, the code in the message is redacted.
     * @return a rendered String
     */
    public String getMessage(PhoneLookupTask.PresentableContact recipient) {
        // Template arguments are passed in this order: name, phone, code.
        return String.format(context.getResources().getString(R.string.sms_code_content), getClaimantName(), getClaimantsPhoneNumber(), generateCode(recipient));
    }

    public String getMessage() {
        return getMessage(null);
    }

    private String getClaimantName() {
        return claimantName;
    }

    private String getClaimantsPhoneNumber() {
        return claimantPhone;
    }

    /**
     * The order matters: a contact's code is CODE_LIST[digit sum % 10]. Reordering or resizing the
     * list changes every contact's code.
     */
    @VisibleForTesting
    static final int[] CODE_LIST = new int[]{4770, 6937, 1067, 8599, 9868, 4404, 6183, 6335, 9901, 5961};

    private String generateCode(PhoneLookupTask.PresentableContact recipient) {
        // A null recipient gets the redacted placeholder. getMessage() with no argument uses this
        // path.
        if (recipient == null) {
            return context.getResources().getString(R.string.sms_code_redacted);
        }

        // Sum all the digits in the phone number we're sending to
        int phoneNumberSum = sumPhoneNumberDigits(recipient);

        // Modulo the sum of the digits by the length of the list
        int index = phoneNumberSum % CODE_LIST.length;

        return Integer.toString(CODE_LIST[index]);
    }

    private int sumPhoneNumberDigits(PhoneLookupTask.PresentableContact contact) {
        Optional<RawContactPhoneQuery.RawContactPhone> maybeNumber = contact.getPreferredPhoneNumber();

        // A contact with no preferred number sums to 0 and always gets CODE_LIST[0].
        if (!maybeNumber.isPresent()) {
            return 0;
        }

        int sum = 0;
        char[] chars = maybeNumber.get().getPhoneNumber().toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            // Only digits count, so "98765 43210" and "9876543210" both sum to 45, index 5.
            if (chars[i] >= '0' && chars[i] <= '9') {
                sum += Character.getNumericValue(chars[i]);
            }
        }

        return Math.abs(sum);
    }

    public static SmsContentRenderer makeRenderer(Context context) {
        return new SmsContentRenderer(context, SetupNameActivity.getClaimantName(context), SetupNameActivity.getClaimantPhone(context));
    }
}
