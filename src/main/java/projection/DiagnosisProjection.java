package projection;

/**
 * Columns of an OperationDiagnosisGroups row as the diagnosis group list shows them.
 */
public final class DiagnosisProjection {
    /**
     * "_id" is the column Android cursor adapters require for item ids.
     */
    public static final String[] COLUMNS = {"_id", "Name"};

    private DiagnosisProjection() {
    }
}
