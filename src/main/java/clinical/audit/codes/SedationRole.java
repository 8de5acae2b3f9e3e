/*
 * Pairs each stored code for who gave the sedation with its constant and a label to show; byCode
 * is filled once as the enum class initialises and turns a code read from a row back into its
 * constant.
 */
package clinical.audit.codes;

import java.util.HashMap;
import java.util.Map;

/** Who gave the sedation (Oral_Sedationist). UNKNOWN stands for a stored code that has no constant. */
public enum SedationRole implements CodedValue {
    NOT_RECORDED(0, "Not recorded"),
    OPERATOR(1, "Operator-sedationist"),
    SEDATIONIST(2, "Separate sedationist"),
    ANAESTHETIST(3, "Anaesthetist"),
    UNKNOWN(-1, "Unknown");

    public static final Map<Integer, SedationRole> byCode = new HashMap<>();
    static {
        // Codes are distinct, so get(2) gives SEDATIONIST, while a code with no constant, such as
        // 7, gives null from the map.
        for (SedationRole value : values()) byCode.put(value.code, value);
    }

    public final int code;
    public final String label;

    SedationRole(int code, String label) {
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
