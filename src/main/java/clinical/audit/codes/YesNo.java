package clinical.audit.codes;

import java.util.HashMap;
import java.util.Map;

/** A yes/no answer that may be left unrecorded (General_Emergency). UNKNOWN stands for a stored code that has no constant. */
public enum YesNo implements CodedValue {
    NOT_RECORDED(0, "Not recorded"),
    YES(1, "Yes"),
    /**
     * No is 2, not 0. A stored 0 means not recorded and must never be read as No.
     */
    NO(2, "No"),
    UNKNOWN(-1, "Unknown");

    public static final Map<Integer, YesNo> byCode = new HashMap<>();
    static {
        // Filled once at class load, with every constant including UNKNOWN.
        for (YesNo value : values()) byCode.put(value.code, value);
    }

    public final int code;
    public final String label;

    YesNo(int code, String label) {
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
