package clinical.audit.codes;

import java.util.HashMap;
import java.util.Map;

/** Whether the patient died after the operation (General_FatalOutcome). UNKNOWN stands for a stored code that has no constant. */
public enum MortalityOutcome implements CodedValue {
    /**
     * Only 1 and 2 are outcomes, split at 30 days after the operation. 0 means nothing was
     * entered.
     */
    NOT_RECORDED(0, "Not recorded"),
    SURVIVED(1, "Survived 30 days"),
    DIED_IN_30_DAYS(2, "Died within 30 days"),
    UNKNOWN(-1, "Unknown");

    /**
     * Every constant is mapped, UNKNOWN's -1 included. A code with no constant gets null from get.
     */
    public static final Map<Integer, MortalityOutcome> byCode = new HashMap<>();
    static {
        for (MortalityOutcome value : values()) byCode.put(value.code, value);
    }

    public final int code;
    public final String label;

    MortalityOutcome(int code, String label) {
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
