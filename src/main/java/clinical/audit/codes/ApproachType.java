package clinical.audit.codes;

import java.util.HashMap;
import java.util.Map;

/** How a paediatric operation was approached (Paed_Laparoscopy). UNKNOWN stands for a stored code that has no constant. */
public enum ApproachType implements CodedValue {
    /**
     * Stored codes must keep their numbers and stay unique. A repeat would replace the earlier
     * constant in byCode.
     */
    NOT_RECORDED(0, "Not recorded"),
    OPEN(1, "Open"),
    LAPAROSCOPIC(2, "Laparoscopic / thoracoscopic"),
    CONVERTED(3, "Converted to open"),
    UNKNOWN(-1, "Unknown");

    /**
     * Every constant is mapped, -1 included. get returns null for any code with no constant.
     */
    public static final Map<Integer, ApproachType> byCode = new HashMap<>();
    static {
        for (ApproachType value : values()) byCode.put(value.code, value);
    }

    public final int code;
    public final String label;

    ApproachType(int code, String label) {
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
