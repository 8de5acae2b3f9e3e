package clinical.audit.codes;

import java.util.HashMap;
import java.util.Map;

/** The side operated on (Oto_Side). UNKNOWN stands for a stored code that has no constant. */
public enum LimbSide implements CodedValue {
    /**
     * 0 means no side was given. Left is 1 and Right is 2, the reverse of EyeSide.
     */
    NOT_SPECIFIED(0, "Not specified"),
    LEFT(1, "Left"),
    RIGHT(2, "Right"),
    BILATERAL(3, "Bilateral"),
    UNKNOWN(-1, "Unknown");

    /**
     * Every constant is mapped, -1 included. A code with no constant gets null from get.
     */
    public static final Map<Integer, LimbSide> byCode = new HashMap<>();
    static {
        for (LimbSide value : values()) byCode.put(value.code, value);
    }

    public final int code;
    public final String label;

    LimbSide(int code, String label) {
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
