package app.data;

/**
 * The columns of an Operation row as OperationsContentProvider serves it (the whole OperationView):
 * what the operation forms load and the upload sends.
 */
public final class OperationProjection {

    /**
     * The position of each name here is its column index in a cursor queried with this projection.
     * Code that reads by index depends on this order.
     */
    public static final String[] PROJECTION = {
            "_id", "Speciality", "OpId", "PatientId", "AgeYears", "AgeMonths", "DateOfBirth",
            "OperationDate", "CreateDateTime", "Supervision", "Cepod", "AsaGrade", "Private",
            "Operation", "Hospital", "Consultant", "Notes", "Complications", "Oto_Side",
            "Neuro_Microscope", "Neuro_Endoscope", "Neuro_ImageGuidance", "Neuro_SpinalFixation",
            "Neuro_MinimalAccess", "General_Laparoscopy", "General_Emergency", "General_TimeOfDay",
            "General_FatalOutcome", "General_Complications", "General_IntraOpDetails",
            "Paed_AgeDays", "Paed_Gestation", "Paed_Laparoscopy", "Paed_PrimaryDiagnosis",
            "Ortho_PBA", "Ortho_EWTR", "Ortho_OutOfHours", "Ortho_NHS", "Oral_Sedation",
            "Oral_Sedationist", "Ophth_EyeSurgeryDetails", "Description", "Name", "DisplayString"};

    private OperationProjection() {
    }
}
