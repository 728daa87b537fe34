package su.j2e.af.system.contacts;

import android.telephony.PhoneNumberUtils;

public final class ContactUtils {

    private ContactUtils() {
    }

    /**
     * Keeps the dialable characters only, so two formats of one number compare equal.
     */
    public static String normalizeNumber(String number) {
        return PhoneNumberUtils.normalizeNumber(number);
    }
}
