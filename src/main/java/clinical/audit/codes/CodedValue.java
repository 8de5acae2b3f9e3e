package clinical.audit.codes;

/** A coded audit value: the code stored in the Operation row and the label shown for it. */
public interface CodedValue {
    /**
     * This is the number stored in the row. Renumbering a constant changes the meaning of rows
     * already saved.
     */
    int getCode();

    String getLabel();
}
