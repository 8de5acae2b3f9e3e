package clinical.audit.codes;

import java.util.HashMap;
import java.util.Map;

/** How a general surgery operation was approached (General_Laparoscopy). UNKNOWN stands for a stored code that has no constant. */
public enum OperativeApproach implements CodedValue {
    NOT_RECORDED(0, "Not recorded"),
    OPEN(1, "Open"),
    LAPAROSCOPIC(2, "Laparoscopic"),
    CONVERTED(3, "Laparoscopic converted to open"),
    UNKNOWN(-1, "Unknown");

    /**
     * Filled once when the class loads. Codes must stay distinct, since a later constant with the
     * same code would replace the earlier one in the map.
     */
    public static final Map<Integer, OperativeApproach> byCode = new HashMap<>();
    static {
        for (OperativeApproach value : values()) byCode.put(value.code, value);
    }

    public final int code;
    public final String label;

    OperativeApproach(int code, String label) {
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
