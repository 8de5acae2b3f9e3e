package clinical.audit.codes;

import java.util.HashMap;
import java.util.Map;

/** The worst complication after a general surgery operation (General_Complications). UNKNOWN stands for a stored code that has no constant. */
public enum Complication implements CodedValue {
    /**
     * Codes after 0 rise with severity, up to RETURN_TO_THEATRE at 4. Stored codes must keep their
     * numbers and stay unique.
     */
    NOT_RECORDED(0, "Not recorded"),
    NONE(1, "None"),
    MINOR(2, "Minor"),
    MAJOR(3, "Major"),
    RETURN_TO_THEATRE(4, "Return to theatre"),
    UNKNOWN(-1, "Unknown");

    /**
     * Every constant is mapped, UNKNOWN's -1 included. A code with no constant gets null from get.
     */
    public static final Map<Integer, Complication> byCode = new HashMap<>();
    static {
        for (Complication value : values()) byCode.put(value.code, value);
    }

    public final int code;
    public final String label;

    Complication(int code, String label) {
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
