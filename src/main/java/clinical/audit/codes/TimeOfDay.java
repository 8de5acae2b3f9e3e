/*
 * Pairs each stored code for when the operation started with its constant and a label that shows
 * its hour range; byCode is built once at class initialisation and maps a code from a row back to
 * its constant.
 */
package clinical.audit.codes;

import java.util.HashMap;
import java.util.Map;

/** When the operation started (General_TimeOfDay). UNKNOWN stands for a stored code that has no constant. */
public enum TimeOfDay implements CodedValue {
    NOT_RECORDED(0, "Not recorded"),
    DAY(1, "Day (08:00-18:00)"),
    EVENING(2, "Evening (18:00-00:00)"),
    NIGHT(3, "Night (00:00-08:00)"),
    UNKNOWN(-1, "Unknown");

    public static final Map<Integer, TimeOfDay> byCode = new HashMap<>();
    static {
        // After this loop get(3) gives NIGHT, and get(4) gives null; UNKNOWN is found only through
        // -1.
        for (TimeOfDay value : values()) byCode.put(value.code, value);
    }

    public final int code;
    public final String label;

    TimeOfDay(int code, String label) {
        this.code = code;
        this.label = label;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getLabel() {
        return label;
    }
}
