package unique.packagename.contacts;

import android.content.Intent;

/**
 * What the contact detail screen is opened for. Travels in the "mode" extra by ordinal.
 */
public enum ContactMode {
    NORMAL,
    PICK_PHONE_NUMBER,
    PICK_PHONE_NUMBER_FOR_SHARE,
    PICK_PHONE_NUMBER_FOR_TELL,
    PICK_PHONE_NUMBER_FOR_TELL_SMS;

    public Intent setupStartIntent(Intent intent) {
        return intent.putExtra("mode", ordinal());
    }

    /**
     * The contacts filter (a ContactsFilter ordinal) the started list opens with.
     */
    public static Intent setTypeFilter(Intent intent, int type) {
        return intent.putExtra("type", type);
    }
}
