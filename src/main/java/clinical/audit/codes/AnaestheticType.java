package clinical.audit.codes;

import java.util.HashMap;
import java.util.Map;

/** The anaesthetic of an oral and maxillofacial operation (Oral_Sedation). UNKNOWN stands for a stored code that has no constant. */
public enum AnaestheticType implements CodedValue {
    /**
     * Codes are stored in Operation rows, so each must keep its number. A repeated code would
     * overwrite the earlier entry in byCode.
     */
    NOT_RECORDED(0, "Not recorded"),
    LOCAL(1, "Local anaesthetic"),
    SEDATION(2, "Sedation"),
    GENERAL(3, "General anaesthetic"),
    UNKNOWN(-1, "Unknown");

    /**
     * Every constant is mapped, UNKNOWN's -1 included. A code with no constant gets null from get.
     */
    public static final Map<Integer, AnaestheticType> byCode = new HashMap<>();
    static {
        for (AnaestheticType value : values()) byCode.put(value.code, value);
    }

    public final int code;
    public final String label;

    AnaestheticType(int code, String label) {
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
