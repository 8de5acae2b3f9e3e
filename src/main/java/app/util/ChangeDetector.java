package app.util;

import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Date;

import net.lansaria.mobileelogbook.MobileTelterexApplication;

/**
 * Helpers of the operation forms: tell whether a field differs from the value it was loaded with,
 * the CEPOD chooser projection, and the default operation date.
 */
public class ChangeDetector {

    /** Columns of the Cepod table that the CEPOD chooser lists and shows. */
    public static final String[] cepodProjection = {"_id", "Name"};

    /** The date of the last saved operation in ms (pref "LastOpDate"); null until read. */
    public static Long lastOpDate = null;

    /**
     * Only static members are used; the protected constructor blocks direct instances but still
     * allows subclassing.
     */
    protected ChangeDetector() {
    }

    /** A number field differs from its saved value; blank text counts as null. */
    public static boolean hasChanged(EditText field, Integer saved) {
        return editIntChanged(field, saved);
    }

    public static boolean editIntChanged(EditText field, Integer orig) {
        // Spaces are trimmed, so " 12 " reads as 12 and all-space text reads as null. Text that is
        // not an int makes Integer.valueOf throw NumberFormatException.
        String text = field.getText().toString().trim();
        Integer value = text.length() == 0 ? null : Integer.valueOf(text);
        return integerChanged(value, orig);
    }

    /** A text field differs from its original; a null original counts as "". */
    public static boolean textChanged(EditText field, String orig) {
        // Unlike editIntChanged this compares untrimmed text, so a trailing space counts as a
        // change. With orig null, an empty field is unchanged.
        return !field.getText().toString().equals(orig == null ? "" : orig);
    }

    public static boolean longChanged(Long value, Long orig) {
        // Two nulls are equal: (null, null) gives false, while (null, 5L) and (5L, null) give
        // true.
        return value == null ? orig != null : !value.equals(orig);
    }

    public static boolean integerChanged(Integer value, Integer orig) {
        // Same rule as longChanged: (null, null) gives false and (3, null) gives true.
        return value == null ? orig != null : !value.equals(orig);
    }

    /** A check box differs from its original; a null original counts as unticked. */
    public static boolean checkChanged(CheckBox box, Boolean orig) {
        // A null orig and false read alike, so an unticked box with orig null is unchanged.
        return box.isChecked() != (orig != null && orig);
    }

    /** Cache of the setting below; null = not read yet (Settings resets it after writing). */
    public static Boolean useLastOpDate = null;

    /** The "UseLastOpDate" setting: new operations take the last saved date, else today. */
    public static boolean isUseLastOperationDate() {
        if (useLastOpDate == null) {
            // The setting is read once and then cached. When it is unset it defaults to false,
            // meaning today's date.
            useLastOpDate = PreferenceManager.getDefaultSharedPreferences(
                    MobileTelterexApplication.appContext).getBoolean("UseLastOpDate", false);
        }
        return useLastOpDate;
    }

    /** The current date, the default date of a new operation. */
    public static Date defaultDate() {
        return new Date();
    }

    /** kotlin Intrinsics.checkNotNullParameter, called by the bundled library copies. */
    public static void checkNotNullParameter(Object value, String paramName) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + paramName);
        }
    }

    /** kotlin Intrinsics.checkNotNull. */
    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }

    /** kotlin Intrinsics.areEqual: null-safe equals. */
    public static boolean areEqual(Object first, Object second) {
        // Two nulls count as equal, and a null first argument never calls equals.
        return first == null ? second == null : first.equals(second);
    }
}
