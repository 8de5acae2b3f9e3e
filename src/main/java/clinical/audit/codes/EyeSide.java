package clinical.audit.codes;

import java.util.HashMap;
import java.util.Map;

/** The eye operated on (Ophth_EyeSurgeryDetails); a choice is required. UNKNOWN stands for a stored code that has no constant. */
public enum EyeSide implements CodedValue {
    /**
     * There is no 0 code because a side must be chosen, so byCode.get(0) is null. Right is 1 here,
     * the reverse of LimbSide.
     */
    RIGHT(1, "Right eye"),
    LEFT(2, "Left eye"),
    BOTH(3, "Both eyes"),
    UNKNOWN(-1, "Unknown");

    /**
     * Every constant is mapped, -1 included. Codes must stay unique or byCode keeps only the last
     * one.
     */
    public static final Map<Integer, EyeSide> byCode = new HashMap<>();
    static {
        for (EyeSide value : values()) byCode.put(value.code, value);
    }

    public final int code;
    public final String label;

    EyeSide(int code, String label) {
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
