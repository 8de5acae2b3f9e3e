/*
 * Presents and manages an entry form for one operation record, including the Neuro_ flag columns.
 * onCreateView binds the layout's views. onActivityCreated, on its first pass only, hides the
 * fields listed for the speciality, then fills the form either from an existing record's URI (edit
 * or duplicate) or from defaults such as the last operation date and the preferred consultant and
 * hospital. Choice fields are set by chooser activities that onSelected launches with request
 * codes 103 to 109; onActivityResult turns each result into an id plus a label through
 * content-provider queries, and the date comes back through onDateSelected. Each edited value has
 * an original captured at load time, which hasChanged compares against, while isValid flags
 * missing required fields and save turns the form into ContentValues for saveOperation. The age
 * part lives in a separate fragment tagged "AgeFragment" that this fragment adds and later looks
 * up by tag.
 */
package app.ui.operation;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.billing.AgeFormFragment;
import app.billing.AgeFormInput;
import app.billing.DateSelectionListener;
import app.billing.DatePickerFragment;
import app.billing.YearsMonthsFragment;

import app.telterex.AccountStore;
import app.telterex.ConsultantPrefs;
import app.telterex.DeviceIdProvider;
import app.telterex.DisplayField;
import app.telterex.DisplayFieldsCache;
import app.telterex.HospitalPrefs;
import app.telterex.OperationFieldsSurgical;
import app.telterex.PatientIdEntryType;

import app.sync.CatalogUtils;

import app.model2.UserInfo;

import app.util.ChangeDetector;

import app.model2.Speciality;

import app.data.OperationProjection;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import net.lansaria.mobileelogbook.R;
import net.lansaria.mobileelogbook.activities.ConsultantChooserActivity;
import net.lansaria.mobileelogbook.activities.DisplayHospitalsLevel1Activity;
import net.lansaria.mobileelogbook.activities.OperationPartsActivity;
import net.lansaria.mobileelogbook.activities.OperationsLevel1Activity;
import net.lansaria.mobileelogbook.activities.SimpleParamChooserActivity;
import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;
import net.lansaria.mobileelogbook.contentproviders.UserSettingsContentProvider;

public final class NeuroOperationFragment
        extends BaseOperationFragment
        implements DateSelectionListener {

    /**
     * Speciality name taken from the launching intent's "Speciality" extra. It selects the hidden
     * fields, the default consultant and hospital and the chooser filters, and it is passed to
     * saveOperation.
     */
    public String speciality = null;

    /**
     * Content URI of the record being edited. It stays null for a new record and is reset to null
     * after a duplicate has been loaded, and save passes whichever value it holds to
     * saveOperation.
     */
    public Uri operationUri = null;

    /**
     * Locale date format obtained from the activity in onActivityCreated. Every text written to
     * dateView goes through it, so it must be set before any date is shown.
     */
    public java.text.DateFormat dateFormat = null;


    // ------------- Beginning of fields

    public Date operationDate = null;

    /**
     * The ids below are row ids from the catalog providers. Null means the field was never set,
     * and save and isValid also treat 0 as not chosen.
     */
    public Long supervisionId = null;

    public Long cepodId = null;

    public Long asaGradeId = null;

    public Long operationId = null;

    public Long hospitalId = null;

    public Long consultantId = null;

    /**
     * Raw map from part id (Integer) to involvement (Integer). It is filled from the record's
     * Parts sub-URI or replaced by the parts chooser. It is null when no parts were loaded, and it
     * is cleared when a different operation is picked.
     */
    public HashMap parts = null;

    public TextView specialityView = null;

    /**
     * The input type of this field is set in onActivityCreated from the patient id entry
     * preference: plain text without suggestions, or numbers only.
     */
    public EditText patientIdField;

    public TextView dateView = null;

    public TextView supervisionView = null;

    public TextView cepodView = null;

    public TextView asaGradeView = null;

    public TextView operationView;

    public TextView hospitalView;

    public TextView consultantView;

    /**
     * Enabled only when the current operation has at least one part, as counted by the PartsCount
     * query.
     */
    public Button partsButton = null;

    public CheckBox privateCheck = null;

    public CheckBox microscopeCheck = null;

    public CheckBox endoscopeCheck = null;

    public CheckBox imageGuidanceCheck = null;

    public CheckBox spinalFixationCheck = null;

    public CheckBox minimalAccessCheck = null;

    public EditText notesField = null;

    public EditText complicationsField = null;

    // ------------- End of fields


    // ------------- Beginning of originals
    // Used to detect changes to fields

    public String originalPatientId = null;

    /**
     * Each original is set in onActivityCreated from the loaded record or from the defaults, and
     * user edits never change it. hasChanged compares each live value against its original.
     */
    public Date originalOperationDate = null;

    public Long originalSupervisionId = null;

    public Long originalCepodId = null;

    public Long originalAsaGradeId = null;

    public Long originalOperationId = null;

    public Long originalHospitalId = null;

    public Long originalConsultantId = null;

    /**
     * After loading, this is the same map object that parts holds, so the two compare equal until
     * parts is replaced or cleared.
     */
    public HashMap originalParts = null;

    /**
     * The Boolean originals stay null on a new form. A null original is what the change checks
     * compare against for an untouched check box.
     */
    public Boolean originalPrivate = null;

    public Boolean originalMicroscope = null;

    public Boolean originalEndoscope = null;

    public Boolean originalImageGuidance = null;

    public Boolean originalSpinalFixation = null;

    public Boolean originalMinimalAccess = null;

    public String originalNotes = null;

    public String originalComplications = null;

    // ------------- End of originals


    public boolean initialized = false;

    /**
     * Handles only the tag that onSelected uses when it shows the date picker; results for any
     * other tag are ignored. The picked calendar's time replaces operationDate, and the label is
     * reformatted with dateFormat.
     */
    @Override
    public void onDateSelected (String pickerTag, Calendar calendar) {
        if ("OpDatePicker".equals(pickerTag)) {
            operationDate = calendar.getTime();
            dateView.setText(dateFormat.format(operationDate));
        }
    }

    /**
     * Tests patient id, age, date, each id, parts, the check boxes and the two text fields in that
     * order, and returns true at the first difference. It returns false only when none differ. It
     * needs the views and the age fragment to exist, so it only works on a form that has been set
     * up.
     */
    @Override
    public boolean hasChanged () {
        if (ChangeDetector.textChanged(patientIdField, originalPatientId)) {
            return true;
        }
        // The age fragment has no original to compare against: any input in it counts as a change.
        AgeFormInput ageForm = (AgeFormInput) getFragmentManager().findFragmentByTag("AgeFragment");
        if (ageForm.hasInput()) {
            return true;
        }
        // Both dates are set on a new form; when editing a record whose OperationDate is null,
        // both are null, which is no change.
        if (!ChangeDetector.areEqual(operationDate, originalOperationDate)) {
            return true;
        }
        if (ChangeDetector.longChanged(supervisionId, originalSupervisionId)) {
            return true;
        }
        if (ChangeDetector.longChanged(cepodId, originalCepodId)) {
            return true;
        }
        if (ChangeDetector.longChanged(asaGradeId, originalAsaGradeId)) {
            return true;
        }
        if (ChangeDetector.longChanged(operationId, originalOperationId)) {
            return true;
        }
        if (ChangeDetector.longChanged(hospitalId, originalHospitalId)) {
            return true;
        }
        if (ChangeDetector.longChanged(consultantId, originalConsultantId)) {
            return true;
        }
        // Null parts against non-null originals is a change. Otherwise HashMap.equals compares the
        // entries, so {3→1} against {3→2} is a change, a different map with the same entries is
        // not, and non-null parts against null originals is a change.
        if (parts == null) {
            if (originalParts != null) {
                return true;
            }
        }
        else {
            if (!parts.equals(originalParts)) {
                return true;
            }
        }
        // A null original counts as unchecked. Checked with an original of null or false is a
        // change, unchecked with an original of true is a change, and unchecked with a null
        // original is not.
        if (privateCheck.isChecked() && (originalPrivate == null || ! originalPrivate)) {
            return true;
        }
        if (!privateCheck.isChecked() && (originalPrivate != null && originalPrivate)) {
            return true;
        }
        // The five Neuro_ boxes go through ChangeDetector.checkChanged against their stored
        // originals.
        if (ChangeDetector.checkChanged(microscopeCheck, originalMicroscope)) {
            return true;
        }
        if (ChangeDetector.checkChanged(endoscopeCheck, originalEndoscope)) {
            return true;
        }
        if (ChangeDetector.checkChanged(imageGuidanceCheck, originalImageGuidance)) {
            return true;
        }
        if (ChangeDetector.checkChanged(spinalFixationCheck, originalSpinalFixation)) {
            return true;
        }
        if (ChangeDetector.checkChanged(minimalAccessCheck, originalMinimalAccess)) {
            return true;
        }
        if (ChangeDetector.textChanged(notesField, originalNotes)) {
            return true;
        }
        if (ChangeDetector.textChanged(complicationsField, originalComplications)) {
            return true;
        }
        return false;
    }

    /**
     * Adds the form's values to the caller's ContentValues, lets the age fragment add its own
     * columns, and returns whatever saveOperation returns for these values, the record URI, the
     * parts map and the speciality.
     */
    @Override
    public Uri save (ContentValues values) {
        // An empty patient id is left out of values entirely instead of being stored as "". Id
        // fields are left out when they are null or 0, because 0 means "not chosen".
        String patientId = patientIdField.getText().toString();
        if (patientId.length() != 0) {
            values.put("PatientId", patientId);
        }
        // The age fragment is looked up by tag and writes its own columns into the same values.
        AgeFormInput ageInput = (AgeFormInput) getFragmentManager().findFragmentByTag("AgeFragment");
        ageInput.putValues(values);
        if (operationDate != null) {
            // Only the stored row uses seconds. onSaveInstanceState keeps milliseconds, so the
            // restore path does not multiply by 1000.
            long seconds = operationDate.getTime() / 1000L;
            values.put("OperationDate", seconds);
        }
        if ((supervisionId != null) && (supervisionId != 0L)) {
            values.put("Supervision", supervisionId);
        }
        if ((cepodId != null) && (cepodId != 0L)) {
            values.put("Cepod", cepodId);
        }
        if ((asaGradeId != null) && (asaGradeId != 0L)) {
            values.put("AsaGrade", asaGradeId);
        }
        if ((operationId != null) && (operationId != 0L)) {
            values.put("Operation", operationId);
        }
        if ((hospitalId != null) && (hospitalId != 0L)) {
            values.put("Hospital", hospitalId);
        }
        if ((consultantId != null) && (consultantId != 0L)) {
            values.put("Consultant", consultantId);
        }

        // All check box columns are always written, true or false, so unchecking a box clears a
        // flag stored in the record.
        values.put("Private", privateCheck.isChecked());
        values.put("Neuro_Microscope", microscopeCheck.isChecked());
        values.put("Neuro_Endoscope", endoscopeCheck.isChecked());
        values.put("Neuro_ImageGuidance", imageGuidanceCheck.isChecked());
        values.put("Neuro_SpinalFixation", spinalFixationCheck.isChecked());
        values.put("Neuro_MinimalAccess", minimalAccessCheck.isChecked());

        // Empty text is stored as null, so clearing the field clears a stored value.
        String notes = notesField.getText().toString();
        values.put("Notes", notes.length() > 0 ? notes : null);
        String complications = complicationsField.getText().toString();
        values.put("Complications", complications.length() > 0 ? complications : null);

        // operationUri is null for new and duplicated operations. saveOperation gets parts and
        // speciality alongside the row values.
        return saveOperation(values, operationUri, parts, speciality);
    }

    /**
     * Checks every required field instead of stopping at the first failure, so each missing field
     * shows its error at the same time, and returns true only if all pass. For example, a form
     * with a patient id and age but no hospital and no CEPOD marks both views and returns false.
     * Fields that pass get their error cleared, so a later call removes stale marks. Date and
     * consultant are not checked here.
     */
    @Override
    public boolean isValid () {
        boolean valid = true;

        {
            // Only emptiness is tested here. What characters the user can type is set by the input
            // type chosen in onActivityCreated.
            int length = patientIdField.getText().toString().length();
            if (length == 0) {
                patientIdField.setError("Missing patient id");
                valid = false;
            } else {
                patientIdField.setError(null);
            }
        }
        // The age fragment runs its own validation. Its result only lowers valid and never raises
        // it.
        AgeFormInput ageInput = (AgeFormInput) getFragmentManager().findFragmentByTag("AgeFragment");
        if (!ageInput.validate()) {
            valid = false;
        }

        // 0 is treated as missing, matching what save leaves out and what a restored
        // state gives back for an unset id.
        if ((operationId == null) || (operationId == 0L)) {
            operationView.setError("Missing operation");
            valid = false;
        } else {
            operationView.setError(null);
        }

        if ((hospitalId == null) || (hospitalId == 0L)) {
            hospitalView.setError("Missing hospital");
            valid = false;
        } else {
            hospitalView.setError(null);
        }

        if ((supervisionId == null) || (supervisionId == 0L)) {
            supervisionView.setError("Missing supervision");
            valid = false;
        } else {
            supervisionView.setError(null);
        }

        if ((cepodId == null) || (cepodId == 0L)) {
            cepodView.setError("Missing CEPOD");
            valid = false;
        } else {
            cepodView.setError(null);
        }
        if ((asaGradeId == null) || (asaGradeId == 0L)) {
            asaGradeView.setError("Missing ASA Grade");
            valid = false;
        } else {
            asaGradeView.setError(null);
        }
        return valid;
    }

    /**
     * Sets the form up once per instance. The order is: hide fields, input type, action bar, date
     * format, speciality label, then load the record or the defaults, then apply any saved state
     * over the result. It throws when the intent carries no Speciality extra.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The launching intent must carry extras, because they are read below without a null
        // check.
        Bundle args = getActivity().getIntent().getExtras();

        // The flag is set before any loading, so a later call on the same instance skips
        // everything, including the restore from savedInstanceState.
        if (! initialized) {

            initialized = true;
            speciality = args.getString("Speciality");
            if (speciality == null) {
                throw new RuntimeException("Speciality not supplied!");
            }

            // hide the fields listed for this speciality
            {
                // Each listed name must map to a DisplayField in
                // OperationFieldsSurgical.fieldsByName whose resource id is found in the
                // activity's view tree. GONE removes the view from the layout as well as hiding
                // it.
                Set<String> fields = DisplayFieldsCache.loadFields(speciality);
                for (String field : fields) {
                    DisplayField displayField = (DisplayField) OperationFieldsSurgical.fieldsByName.get(field);
                    View v = getActivity().findViewById(displayField.resourceId);
                    v.setVisibility(View.GONE);
                }
            }

            // The ALPHANUMERIC preference gives a text keyboard without suggestions. Any other
            // preference limits entry to numbers.
            PatientIdEntryType patientIdEntryType = PatientIdEntryType.fromPreferences(getActivity());
            if (patientIdEntryType == PatientIdEntryType.ALPHANUMERIC) {
                patientIdField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            } else {
                patientIdField.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            android.app.ActionBar actionBar = getActivity().getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);

            // This must come before any date is shown, because the load and default paths below
            // both format into dateView.
            dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

            // set up speciality view
            {
                Cursor c = null;
                try {
                    // Finds the speciality row whose Name equals speciality and shows its
                    // LongName. When no row matches, the label keeps its layout text.
                    c = getActivity().getContentResolver().query(TablesContentProvider.specialitiesUri, Speciality.columns, "Name=?", new String[]{speciality}, null);
                    if ((c != null) && c.moveToFirst()) {
                        String text = c.getString(c.getColumnIndex("LongName"));
                        specialityView.setText(text);
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }

            // do we have an existing operation (edit or duplicate)
            operationUri = args.getParcelable("vnd.android.cursor.item/operation");
            // A duplicate loads in full, originals included. Only operationUri is dropped once
            // loading is done.
            boolean isDuplicate = args.getBoolean("Duplicate", false);

            Cursor cursor = null;
            if (operationUri != null) {
                try {
                    // The projection also supplies the Description, Name and DisplayString columns
                    // that are read below as labels, so the operation, hospital and consultant
                    // need no extra label query.
                    cursor = getActivity().getContentResolver().query(operationUri, OperationProjection.PROJECTION, null, null, null);
                    if ((cursor != null) && cursor.moveToFirst()) {
                        {
                            // The original equals the text just set, so the patient id counts as
                            // unchanged until it is edited.
                            String patientId = cursor.getString(cursor.getColumnIndex("PatientId"));
                            patientIdField.setText(patientId);
                            originalPatientId = patientId;
                        }

                        // The age fragment keeps its instance and keeps its tag, so after a
                        // configuration change it is still there and is not added a second time.
                        // Because it is found by tag, hasChanged, save and
                        // isValid all assume it exists.
                        Fragment ageFragment = getFragmentManager().findFragmentByTag("AgeFragment");
                        if (ageFragment == null) {
                            // A DateOfBirth of 0 means none was stored, so the age comes from the
                            // AgeYears and AgeMonths columns. For example, DateOfBirth 0, AgeYears
                            // 45 and AgeMonths 3 give a YearsMonthsFragment with age_years 45 and
                            // age_months 3; a non-zero value gives a date-of-birth form seeded
                            // with it.
                            long dob = cursor.getLong(cursor.getColumnIndex("DateOfBirth"));
                            if (dob == 0L) {
                                Integer years = CatalogUtils.getIntegerColumn(cursor, "AgeYears");
                                Integer months = CatalogUtils.getIntegerColumn(cursor, "AgeMonths");
                                ageFragment = new YearsMonthsFragment();
                                Bundle bundle = new Bundle();
                                bundle.putInt("age_years", years);
                                bundle.putInt("age_months", months);
                                ageFragment.setArguments(bundle);
                            } else {
                                ageFragment = new AgeFormFragment(0);
                                Bundle bundle = new Bundle();
                                bundle.putLong("DateOfBirth", dob);
                                ageFragment.setArguments(bundle);
                            }
                            ageFragment.setRetainInstance(true);

                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            // The fragment goes into R.id.fragment_placeholder under the tag that
                            // hasChanged, save and isValid look up. commit only schedules the
                            // transaction, so the fragment can be found after it has run.
                            ft.add(R.id.fragment_placeholder, ageFragment, "AgeFragment");
                            ft.commit();
                        }

                        {
                            Long dateSeconds = CatalogUtils.getLongColumn(cursor, "OperationDate");
                            if (dateSeconds != null) {
                                // OperationDate is stored in whole seconds. For example,
                                // 1,700,000,000 becomes 1,700,000,000,000 ms. save
                                // divides by 1000, so any sub-second part is lost on a round trip.
                                operationDate = new Date(dateSeconds * 1000);
                                originalOperationDate = operationDate;
                                dateView.setText(dateFormat.format(operationDate));
                            }
                        }
                        {
                            // The id and its original come straight from the column, null
                            // included. The label comes from a separate query on the supervision
                            // code row, reading Text. For example, id 4 queries
                            // supervisionCodesUri followed by "/4".
                            supervisionId = CatalogUtils.getLongColumn(cursor, "Supervision");
                            originalSupervisionId = supervisionId;
                            if (supervisionId != null) {
                                Uri uri = CatalogUtils.buildUriWithLong(new StringBuilder().append(TablesContentProvider.supervisionCodesUri).append("/"), supervisionId);
                                String[] projection = new String[]{"_id", "Text"};
                                Cursor c = null;
                                try {
                                    c = getActivity().getContentResolver().query(uri, projection, null, null, null);
                                    if ((c != null) && c.moveToFirst()) {
                                        String text = c.getString(c.getColumnIndex("Text"));
                                        supervisionView.setText(text);
                                    }
                                } finally {
                                    if (c != null) {
                                        c.close();
                                    }
                                }
                            }
                        }
                        {
                            // Same pattern as supervision, but the label comes from the CEPOD
                            // row's Name column.
                            cepodId = CatalogUtils.getLongColumn(cursor, "Cepod");
                            originalCepodId = cepodId;
                            if (cepodId != null) {
                                Uri uri = CatalogUtils.buildUriWithLong(new StringBuilder().append(TablesContentProvider.cepodsUri).append("/"), cepodId);
                                String[] projection = new String[]{"_id", "Name"};
                                Cursor c = null;
                                try {
                                    c = getActivity().getContentResolver().query(uri, projection, null, null, null);
                                    if ((c != null) && c.moveToFirst()) {
                                        String text = c.getString(c.getColumnIndex("Name"));
                                        cepodView.setText(text);
                                    }
                                } finally {
                                    if (c != null) {
                                        c.close();
                                    }
                                }
                            }
                        }
                        {
                            // Same pattern again, for the ASA grade row's Name column.
                            asaGradeId = CatalogUtils.getLongColumn(cursor, "AsaGrade");
                            originalAsaGradeId = asaGradeId;
                            if (asaGradeId != null) {
                                Uri uri = CatalogUtils.buildUriWithLong(new StringBuilder().append(TablesContentProvider.asaGradesUri).append("/"), asaGradeId);
                                String[] projection = new String[]{"_id", "Name"};
                                Cursor c = null;
                                try {
                                    c = getActivity().getContentResolver().query(uri, projection, null, null, null);
                                    if ((c != null) && c.moveToFirst()) {
                                        String text = c.getString(c.getColumnIndex("Name"));
                                        asaGradeView.setText(text);
                                    }
                                } finally {
                                    if (c != null) {
                                        c.close();
                                    }
                                }
                            }
                        }
                        {
                            // operationId is only assigned when the column is not null, otherwise
                            // it keeps its current value. The label comes from the main cursor's
                            // Description column. The second query counts the parts for that
                            // description, so a count of 0 leaves the Parts button disabled.
                            Long operation = CatalogUtils.getLongColumn(cursor, "Operation");
                            originalOperationId = operation;
                            if (operation != null) {
                                operationId = operation;
                                String text = cursor.getString(cursor.getColumnIndex("Description"));
                                operationView.setText(text);
                                String[] projection = new String[]{"od._id", "Description", "count(op.PartId) as PartsCount"};
                                Cursor c = null;
                                try {
                                    Uri uri = Uri.parse(TablesContentProvider.operationDescriptionsUri + "/" + operation);
                                    c = getActivity().getContentResolver().query(uri, projection, null, null, null);
                                    if ((c != null) && c.moveToFirst()) {
                                        int numParts = c.getInt(c.getColumnIndex("PartsCount"));
                                        partsButton.setEnabled(numParts > 0);
                                    }
                                } finally {
                                    if (c != null) {
                                        c.close();
                                    }
                                }
                            }
                        }
                        {
                            // The hospital label comes from the main cursor's Name column. The id
                            // is assigned only when the column holds a value.
                            Long hospital = CatalogUtils.getLongColumn(cursor, "Hospital");
                            originalHospitalId = hospital;
                            if (hospital != null) {
                                hospitalId = hospital;
                                String text = cursor.getString(cursor.getColumnIndex("Name"));
                                hospitalView.setText(text);
                            }
                        }
                        {
                            // A NULL consultant shows "UNKNOWN" and leaves consultantId as it was.
                            // In both cases the original copies whichever value results.
                            if (cursor.isNull(cursor.getColumnIndex("Consultant"))) {
                                consultantView.setText("UNKNOWN");
                            } else {
                                consultantId = CatalogUtils.getLongColumn(cursor, "Consultant");
                                String text = cursor.getString(cursor.getColumnIndex("DisplayString"));
                                consultantView.setText(text);
                            }
                            originalConsultantId = consultantId;
                        }
                        // Parts
                        {
                            // Starts a fresh map and reads the Parts sub-path of the record URI
                            // (operationUri with "/Parts" appended). Each row maps PartId to
                            // PartInvolvement, so if two rows share a PartId, the later row's
                            // involvement is the one kept.
                            Cursor pc = null;
                            try {
                                parts = new HashMap();
                                Uri uri = operationUri.buildUpon().appendPath("Parts").build();
                                pc = getActivity().getContentResolver().query(uri, DeviceIdProvider.partsColumns, null, null, null);
                                pc.moveToFirst();
                                while (! pc.isAfterLast()) {
                                    Integer partId = pc.getInt(pc.getColumnIndex("PartId"));
                                    Integer involvement = pc.getInt(pc.getColumnIndex("PartInvolvement"));
                                    parts.put(partId, involvement);
                                    pc.moveToNext();
                                }
                                // originalParts shares this map object, so hasChanged sees no
                                // change until onActivityResult replaces parts or a change of
                                // operation clears it.
                                originalParts = parts;
                            } finally {
                                if (pc != null) {
                                    pc.close();
                                }
                            }
                        }
                        {   // Private - 1 means its true
                            // Only a stored 1 checks the box; any other value leaves it unchecked.
                            // The original is read back from the box, so after loading it is
                            // always true or false, never null.
                            Integer priv = cursor.getInt(cursor.getColumnIndex("Private"));
                            if ((priv != null) && priv.equals(1)) {
                                privateCheck.setChecked(true);
                            }
                            originalPrivate = privateCheck.isChecked();
                        }
                        {
                            // Each Neuro_ flag follows the same rule: only 1 checks the box, and
                            // null or any other value leaves it unchecked. The original records
                            // the resulting box state.
                            Integer value = CatalogUtils.getIntegerColumn(cursor, "Neuro_Microscope");
                            if ((value != null) && value.equals(1)) {
                                microscopeCheck.setChecked(true);
                            }
                            originalMicroscope = microscopeCheck.isChecked();
                        }
                        {
                            Integer value = CatalogUtils.getIntegerColumn(cursor, "Neuro_Endoscope");
                            if ((value != null) && value.equals(1)) {
                                endoscopeCheck.setChecked(true);
                            }
                            originalEndoscope = endoscopeCheck.isChecked();
                        }
                        {
                            Integer value = CatalogUtils.getIntegerColumn(cursor, "Neuro_ImageGuidance");
                            if ((value != null) && value.equals(1)) {
                                imageGuidanceCheck.setChecked(true);
                            }
                            originalImageGuidance = imageGuidanceCheck.isChecked();
                        }
                        {
                            Integer value = CatalogUtils.getIntegerColumn(cursor, "Neuro_SpinalFixation");
                            if ((value != null) && value.equals(1)) {
                                spinalFixationCheck.setChecked(true);
                            }
                            originalSpinalFixation = spinalFixationCheck.isChecked();
                        }
                        {
                            Integer value = CatalogUtils.getIntegerColumn(cursor, "Neuro_MinimalAccess");
                            if ((value != null) && value.equals(1)) {
                                minimalAccessCheck.setChecked(true);
                            }
                            originalMinimalAccess = minimalAccessCheck.isChecked();
                        }
                        {
                            // A NULL column gives a null original, and that null is what
                            // textChanged later compares the field's text against.
                            String notes = cursor.getString(cursor.getColumnIndex("Notes"));
                            notesField.setText(notes);
                            originalNotes = notes;
                        }
                        {
                            String complications = cursor.getString(cursor.getColumnIndex("Complications"));
                            complicationsField.setText(complications);
                            originalComplications = complications;
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // With the URI cleared, save passes no record URI, just as for a new form. The
                // originals still hold the source record's values, so an unedited duplicate
                // reports no change.
                if (isDuplicate) {
                    operationUri = null;
                }
            } else {
                {   // age
                    Fragment ageFragment = getFragmentManager().findFragmentByTag("AgeFragment");
                    if (ageFragment == null) {
                        // Age entry mode 1 gives the years-and-months form. Any other mode gives
                        // the date-of-birth form, and in both cases the fragment starts with no
                        // arguments.
                        if (CatalogUtils.getAgeEntryMode(getActivity()) == 1) {
                            ageFragment = new YearsMonthsFragment();
                        } else {
                            ageFragment = new AgeFormFragment(0);
                        }
                        ageFragment.setRetainInstance(true);

                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.add(R.id.fragment_placeholder, ageFragment, "AgeFragment");
                        ft.commit();
                    }
                }
                {   // date
                    // A new form starts at the date from getLastOpDate. The original is set to the
                    // same date, so the date counts as unchanged until it is edited.
                    Date date = BaseOperationFragment.getLastOpDate();
                    operationDate = date;
                    originalOperationDate = operationDate;
                    dateView.setText(dateFormat.format(operationDate));
                }
                {   // consultant
                    // The stored preference for this speciality is matched against the
                    // consultants' GMNum column. When a row matches, its _id becomes both
                    // consultantId and the original. With no preference or no matching row, the
                    // label shows "UNKNOWN" and consultantId stays null.
                    String gmcNumber = ConsultantPrefs.getConsultant(speciality);
                    if (gmcNumber != null) {
                        String[] projection = new String[]{"_id", "DisplayString"};
                        Cursor c = null;
                        try {
                            c = getActivity().getContentResolver().query(UserSettingsContentProvider.consultantsUri, projection, "GMNum=?", new String[]{gmcNumber}, null);
                            String text = "UNKNOWN";
                            if ((c != null) && c.moveToFirst()) {
                                long consultant_id = c.getLong(c.getColumnIndex("_id"));
                                text = c.getString(c.getColumnIndex("DisplayString"));
                                this.consultantId = consultant_id;
                                originalConsultantId = consultant_id;
                            }
                            consultantView.setText(text);
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }
                    } else {
                        consultantView.setText("UNKNOWN");
                    }
                }
                {   // hospital
                    // -1 means no preferred hospital. The preference is matched against the
                    // HospitalId column within this speciality, but the row's _id is what gets
                    // stored. For example, a preference of 7 selects the row with HospitalId 7,
                    // and that row's _id goes into hospitalId and its original.
                    int hospital = HospitalPrefs.getHospital(speciality);
                    if (hospital != -1) {
                        String[] projection = new String[]{"_id", "Name"};
                        Cursor c = null;
                        try {
                            c = getActivity().getContentResolver().query(TablesContentProvider.hospitalsUri, projection, "Speciality=? AND HospitalId=?", new String[]{speciality, Integer.toString(hospital)}, null);
                            if ((c != null) && c.moveToFirst()) {
                                long hospital_id = c.getLong(c.getColumnIndex("_id"));
                                String text = c.getString(c.getColumnIndex("Name"));
                                hospitalId = hospital_id;
                                originalHospitalId = hospital_id;
                                hospitalView.setText(text);
                            }
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }
                    }
                }
            }

            // Runs only on the first pass, after the cursor or defaults have filled the fields, so
            // values from a saved state replace what was loaded; the chooser labels come back with
            // the views' own state. A key that was skipped on save (because the field was null)
            // comes back as null.
            if (savedInstanceState != null) {
                {
                    // The saved date is in milliseconds, unlike the seconds read from the cursor,
                    // so it is used as it is.
                    Long time = (Long) savedInstanceState.get("OperationDate");
                    if (time != null) {
                        operationDate = new Date(time);
                    }
                }

                // Casting get() to Long gives null for a missing key. A field that was null when
                // saved therefore becomes null again, replacing any loaded or default value.
                supervisionId = (Long) savedInstanceState.get("Supervision");
                cepodId = (Long) savedInstanceState.get("Cepod");
                asaGradeId = (Long) savedInstanceState.get("AsaGrade");
                operationId = (Long) savedInstanceState.get("Operation");
                hospitalId = (Long) savedInstanceState.get("Hospital");
                consultantId = (Long) savedInstanceState.get("Consultant");
                // A missing "Parts" key gives null, which matches a form that had no parts when it
                // was saved.
                parts = (HashMap)savedInstanceState.getSerializable("Parts");
                // The button state is restored here as well as in onCreateView, so it ends up
                // matching the saved state either way.
                partsButton.setEnabled(savedInstanceState.getBoolean("PartsEnabled"));

                // Only the original patient id is kept in the bundle. The live text comes back
                // through the EditText's own saved state.
                originalPatientId = savedInstanceState.getString("PatientIdOrig");
                {
                    Long time = (Long) savedInstanceState.get("OperationDateOrig");
                    if (time != null) {
                        originalOperationDate = new Date(time);
                    }
                }
                // Originals that were null before saving come back as null, or as false for the
                // check boxes.
                originalSupervisionId = (Long) savedInstanceState.get("SupervisionOrig");
                originalCepodId = (Long) savedInstanceState.get("CepodOrig");
                originalAsaGradeId = (Long) savedInstanceState.get("AsaGradeOrig");
                originalOperationId = (Long) savedInstanceState.get("OperationOrig");
                originalHospitalId = (Long) savedInstanceState.get("HospitalOrig");
                originalConsultantId = (Long) savedInstanceState.get("ConsultantOrig");
                originalParts = (HashMap)savedInstanceState.getSerializable("PartsOrig");
                originalPrivate = savedInstanceState.getBoolean("PrivateOrig");
                originalMicroscope = savedInstanceState.getBoolean("Neuro_MicroscopeOrig");
                originalEndoscope = savedInstanceState.getBoolean("Neuro_EndoscopeOrig");
                originalImageGuidance = savedInstanceState.getBoolean("Neuro_ImageGuidanceOrig");
                originalSpinalFixation = savedInstanceState.getBoolean("Neuro_SpinalFixationOrig");
                originalMinimalAccess = savedInstanceState.getBoolean("Neuro_MinimalAccessOrig");
                originalNotes = savedInstanceState.getString("NotesOrig");
                originalComplications = savedInstanceState.getString("ComplicationsOrig");
            }

        }
    }

    /**
     * Each request code pairs with a chooser launched from onSelected. A result other than
     * RESULT_OK, such as a cancelled chooser, leaves the field unchanged, and unknown codes are
     * ignored after super runs. Most branches query the returned row again, so the id and the
     * label always come from the same row. If that query finds no row, nothing changes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case (103): { // hospital
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                Bundle extras = data.getExtras();
                // The hospital chooser returns a full item URI under this extra key, and that URI
                // is queried directly.
                Uri uri = extras.getParcelable("vnd.android.cursor.item/Hospitals");
                String[] projection = new String[] {"_id", "Name"};
                Cursor c = null;
                try {
                    c = getActivity().getContentResolver().query(uri, projection, null, null, null);
                    if ((c != null) && c.moveToFirst()) {
                        long id = c.getLong(c.getColumnIndex("_id"));
                        String text = c.getString(c.getColumnIndex("Name"));
                        hospitalId = id;
                        hospitalView.setText(text);
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                return;
            }
            case (104): { // operation
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                Bundle extras = data.getExtras();
                Uri uri = extras.getParcelable("vnd.android.cursor.item/OperationDescriptions");
                // Same projection as the load path. The PartsCount column decides whether the
                // Parts button is enabled.
                String[] projection = new String[] {"od._id", "Description", "count(op.PartId) as PartsCount"};
                Cursor c = null;
                try {
                    c = getActivity().getContentResolver().query(uri, projection, null, null, null);
                    if ((c != null) && c.moveToFirst()) {
                        long id = c.getLong(c.getColumnIndex("_id"));
                        String text = c.getString(c.getColumnIndex("Description"));
                        int numParts = c.getInt(c.getColumnIndex("PartsCount"));
                        // The parts picked for another operation do not belong to this one.
                        if (ChangeDetector.longChanged(id, operationId)) {
                            parts = null;
                        }
                        operationId = id;
                        operationView.setText(text);
                        // The button follows the newly chosen operation: a PartsCount of 0
                        // disables it even if it was enabled before.
                        partsButton.setEnabled(numParts > 0);
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                return;
            }
            case (105): { // consultant
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                Bundle extras = data.getExtras();
                // The consultant chooser returns an item URI under this key, and its DisplayString
                // becomes the label.
                Uri uri = extras.getParcelable("vnd.android.cursor.item/Consultants");
                String[] projection = new String[] {"_id", "DisplayString"};
                Cursor c = null;
                try {
                    c = getActivity().getContentResolver().query(uri, projection, null, null, null);
                    if ((c != null) && c.moveToFirst()) {
                        long id = c.getLong(c.getColumnIndex("_id"));
                        String text = c.getString(c.getColumnIndex("DisplayString"));
                        consultantId = id;
                        consultantView.setText(text);
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                return;
            }
            case (106): { // parts
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                Bundle extras = data.getExtras();
                // The parts map is replaced with a new object, never merged, which is how
                // hasChanged can see the difference from originalParts.
                parts = (HashMap)extras.getSerializable("Parts");
                return;
            }
            case (107): { // supervision
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                Bundle extras = data.getExtras();
                // The chooser returns only an id, under "ChosenId". The item URI is built from
                // supervisionCodesUri, "/" and that id, then queried for the Text label.
                Uri uri = CatalogUtils.buildUriWithBundleLong(new StringBuilder(), TablesContentProvider.supervisionCodesUri, "/", extras, "ChosenId");
                String[] projection = new String[]{"_id", "Text"};
                Cursor c = null;
                try {
                    c = getActivity().getContentResolver().query(uri, projection, null, null, null);
                    if ((c != null) && c.moveToFirst()) {
                        long id = c.getLong(c.getColumnIndex("_id"));
                        String text = c.getString(c.getColumnIndex("Text"));
                        supervisionId = id;
                        supervisionView.setText(text);
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                return;
            }
            case (108): { // CEPOD
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                Bundle extras = data.getExtras();
                // Same as supervision, against the CEPOD table, with Name as the label.
                Uri uri = CatalogUtils.buildUriWithBundleLong(new StringBuilder(), TablesContentProvider.cepodsUri, "/", extras, "ChosenId");
                String[] projection = new String[]{"_id", "Name"};
                Cursor c = null;
                try {
                    c = getActivity().getContentResolver().query(uri, projection, null, null, null);
                    if ((c != null) && c.moveToFirst()) {
                        long id = c.getLong(c.getColumnIndex("_id"));
                        String text = c.getString(c.getColumnIndex("Name"));
                        cepodId = id;
                        cepodView.setText(text);
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                return;
            }
            case (109): { // ASA Grade
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                Bundle extras = data.getExtras();
                // Same again, against the ASA grade table, with Name as the label.
                Uri uri = CatalogUtils.buildUriWithBundleLong(new StringBuilder(), TablesContentProvider.asaGradesUri, "/", extras, "ChosenId");
                String[] projection = new String[]{"_id", "Name"};
                Cursor c = null;
                try {
                    c = getActivity().getContentResolver().query(uri, projection, null, null, null);
                    if ((c != null) && c.moveToFirst()) {
                        long id = c.getLong(c.getColumnIndex("_id"));
                        String text = c.getString(c.getColumnIndex("Name"));
                        asaGradeId = id;
                        asaGradeView.setText(text);
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                return;
            }
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to container, which only provides the layout
        // parameters. Android calls this before onActivityCreated, which fills the views cached
        // here.
        View layout = inflater.inflate(R.layout.neuro, container, false);

        specialityView = (TextView) layout.findViewById(R.id.tv_speciality);
        patientIdField = (EditText) layout.findViewById(R.id.et_patientid);
        dateView = (TextView) layout.findViewById(R.id.tv_op_date);
        supervisionView = (TextView) layout.findViewById(R.id.tv_supervision);
        cepodView = (TextView) layout.findViewById(R.id.tv_cepod);
        asaGradeView = (TextView) layout.findViewById(R.id.tv_asagrade);
        operationView = (TextView) layout.findViewById(R.id.tv_operation);
        hospitalView = (TextView) layout.findViewById(R.id.tv_hospital);
        consultantView = (TextView) layout.findViewById(R.id.tv_consultant);
        partsButton = (Button) layout.findViewById(R.id.parts_button);
        // Parts stays disabled until an operation with at least one part has been loaded or
        // chosen, or keeps its state when the views are re-created.
        partsButton.setEnabled(savedInstanceState != null && savedInstanceState.getBoolean("PartsEnabled"));
        privateCheck = (CheckBox) layout.findViewById(R.id.cb_private);
        microscopeCheck = (CheckBox) layout.findViewById(R.id.cb_microscope);
        endoscopeCheck = (CheckBox) layout.findViewById(R.id.cb_endoscope);
        imageGuidanceCheck = (CheckBox) layout.findViewById(R.id.cb_image_guidance);
        spinalFixationCheck = (CheckBox) layout.findViewById(R.id.cb_spinal_fixation);
        minimalAccessCheck = (CheckBox) layout.findViewById(R.id.cb_minimal_access);
        notesField = (EditText) layout.findViewById(R.id.et_notes);
        complicationsField = (EditText) layout.findViewById(R.id.et_complications);

        return layout;
    }

    /**
     * Check box states and the text fields are not written here; they come back through the views'
     * own saved state. The originals are saved too, so after a restore hasChanged still compares
     * against the values first loaded, not the values at the time of saving.
     */
    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        // Null fields are left out of the bundle. On restore they read back as null, or as false
        // for the check boxes.
        if (operationDate != null) {
            // Stored in milliseconds, as getTime returns it. save divides by 1000, but this value
            // is used as it is.
            outState.putLong("OperationDate", operationDate.getTime());
        }

        if (supervisionId != null) {
            outState.putLong("Supervision", supervisionId);
        }
        if (cepodId != null) {
            outState.putLong("Cepod", cepodId);
        }
        if (asaGradeId != null) {
            outState.putLong("AsaGrade", asaGradeId);
        }
        if (operationId != null) {
            outState.putLong("Operation", operationId);
        }
        if (hospitalId != null) {
            outState.putLong("Hospital", hospitalId);
        }
        if (consultantId != null) {
            outState.putLong("Consultant", consultantId);
        }
        if (parts != null) {
            outState.putSerializable("Parts", parts);
        }
        // Always written, so the reads in onCreateView and onActivityCreated both find the key.
        outState.putBoolean("PartsEnabled", partsButton.isEnabled());

        if (originalPatientId != null) {
            outState.putString("PatientIdOrig", originalPatientId);
        }
        if (originalOperationDate != null) {
            outState.putLong("OperationDateOrig", originalOperationDate.getTime());
        }

        if (originalSupervisionId != null) {
            outState.putLong("SupervisionOrig", originalSupervisionId);
        }
        if (originalCepodId != null) {
            outState.putLong("CepodOrig", originalCepodId);
        }
        if (originalAsaGradeId != null) {
            outState.putLong("AsaGradeOrig", originalAsaGradeId);
        }
        if (originalOperationId != null) {
            outState.putLong("OperationOrig", originalOperationId);
        }
        if (originalHospitalId != null) {
            outState.putLong("HospitalOrig", originalHospitalId);
        }
        if (originalConsultantId != null) {
            outState.putLong("ConsultantOrig", originalConsultantId);
        }
        if (originalParts != null) {
            outState.putSerializable("PartsOrig", originalParts);
        }
        if (originalPrivate != null) {
            outState.putBoolean("PrivateOrig", originalPrivate);
        }
        if (originalMicroscope != null) {
            outState.putBoolean("Neuro_MicroscopeOrig", originalMicroscope);
        }
        if (originalEndoscope != null) {
            outState.putBoolean("Neuro_EndoscopeOrig", originalEndoscope);
        }
        if (originalImageGuidance != null) {
            outState.putBoolean("Neuro_ImageGuidanceOrig", originalImageGuidance);
        }
        if (originalSpinalFixation != null) {
            outState.putBoolean("Neuro_SpinalFixationOrig", originalSpinalFixation);
        }
        if (originalMinimalAccess != null) {
            outState.putBoolean("Neuro_MinimalAccessOrig", originalMinimalAccess);
        }
        if (originalNotes != null) {
            outState.putString("NotesOrig", originalNotes);
        }
        if (originalComplications != null) {
            outState.putString("ComplicationsOrig", originalComplications);
        }
    }

    /**
     * Dispatches on the clicked view's id. Each branch first takes focus off the view that holds
     * it, then opens a chooser whose request code matches a case in onActivityResult, or the date
     * picker. The current selection goes along when it is set.
     */
    @Override
    public void onSelected(View view) {

        Intent intent = null;
        int id = view.getId();
        if (id == R.id.tv_operation) {
            // Finds whichever view in the window holds focus, such as the patient id field, and
            // clears it before the form is left.
            View focused = view.getRootView().findFocus();
            if (focused != null) {
                focused.clearFocus();
            }

            intent = new Intent(getActivity(), OperationsLevel1Activity.class);
            intent.putExtra("Speciality", speciality);
            if (operationId != null) {
                // The current operation's item URI is passed as "OpDescriptionUri", and only once
                // an operation has been chosen.
                CatalogUtils.putUriExtra(new StringBuilder().append(TablesContentProvider.operationDescriptionsUri).append("/"), operationId, intent, "OpDescriptionUri");
            }
            startActivityForResult(intent, 104);
        } else if (id == R.id.tv_hospital) {
            View focused = view.getRootView().findFocus();
            if (focused != null) {
                focused.clearFocus();
            }

            intent = new Intent(getActivity(), DisplayHospitalsLevel1Activity.class);
            intent.putExtra("Speciality", speciality);
            if (hospitalId != null) {
                CatalogUtils.putUriExtra(new StringBuilder().append(TablesContentProvider.hospitalsUri).append("/"), hospitalId, intent, "HospitalUri");
            }
            startActivityForResult(intent, 103);
        } else if (id == R.id.tv_op_date) {
            View focused = view.getRootView().findFocus();
            if (focused != null) {
                focused.clearFocus();
            }

            // A record stored without a date opens the picker at the default date. The picker
            // reports back through onDateSelected with the tag "OpDatePicker".
            DatePickerFragment.newInstance((operationDate != null ? operationDate : getLastOpDate()).getTime(), getTag()).show(getFragmentManager(), "OpDatePicker");
        } else if (id == R.id.tv_consultant) {
            View focused = view.getRootView().findFocus();
            if (focused != null) {
                focused.clearFocus();
            }

            intent = new Intent(getActivity(), ConsultantChooserActivity.class);
            if (consultantId != null) {
                CatalogUtils.putUriExtra(new StringBuilder().append(UserSettingsContentProvider.consultantsUri).append("/"), consultantId, intent, "vnd.android.cursor.item/Consultants");
            }
            startActivityForResult(intent, 105);
        } else if (id == R.id.parts_button) {
            View focused = view.getRootView().findFocus();
            if (focused != null) {
                focused.clearFocus();
            }

            intent = new Intent(getActivity(), OperationPartsActivity.class);
            // operationId is passed without a null check. The Parts button is only enabled once an
            // operation with parts has been loaded or chosen. The current parts map, which may be
            // null, goes along under "Parts".
            CatalogUtils.putUriExtra(new StringBuilder().append(TablesContentProvider.operationDescriptionsUri).append("/"), operationId, intent, "vnd.android.cursor.item/OperationDescriptions");
            intent.putExtra("Parts", parts);
            startActivityForResult(intent, 106);
        } else if (id == R.id.tv_supervision) {
            View focused = view.getRootView().findFocus();
            if (focused != null) {
                focused.clearFocus();
            }

            String aClass = null;
            UserInfo user = AccountStore.getUser(getActivity());
            // A user whose grade is "CON" gets class "T" excluded; any other user, or no stored
            // user, gets class "C" excluded. For example, a "CON" user's chooser runs Speciality=?
            // AND Class!=? with the arguments {speciality, "T"}.
            if ((user != null) && user.m_grade.equals("CON")) {
                aClass = "T";
            } else {
                aClass = "C";
            }
            intent = new Intent(getActivity(), SimpleParamChooserActivity.class);
            // The generic chooser receives the table URI, projection, sort order, selection and
            // display column, and "CurrentId" only when an id is set. Its answer comes back as
            // "ChosenId" under request code 107.
            intent.putExtra("uri", TablesContentProvider.supervisionCodesUri);
            intent.putExtra("projection", AccountStore.supervisionProjection);
            intent.putExtra("sortOrder", "SupervisionId");
            intent.putExtra("selectionString", "Speciality=? AND Class!=?");
            intent.putExtra("selectionArgs", new String[]{speciality, aClass});
            intent.putExtra("DisplayColumn", "Text");
            if (supervisionId != null) {
                intent.putExtra("CurrentId", supervisionId);
            }
            startActivityForResult(intent, 107);
        } else if (id == R.id.tv_cepod) {
            View focused = view.getRootView().findFocus();
            if (focused != null) {
                focused.clearFocus();
            }

            intent = new Intent(getActivity(), SimpleParamChooserActivity.class);
            intent.putExtra("uri", TablesContentProvider.cepodsUri);
            intent.putExtra("projection", ChangeDetector.cepodProjection);
            intent.putExtra("sortOrder", "DisplayOrder");
            // Only this speciality's rows whose CepodId is greater than 0 are offered, sorted by
            // DisplayOrder.
            intent.putExtra("selectionString", "Speciality=? AND CepodId>0");
            intent.putExtra("selectionArgs", new String[]{speciality});
            intent.putExtra("DisplayColumn", "Name");
            if (cepodId != null) {
                intent.putExtra("CurrentId", cepodId);
            }
            startActivityForResult(intent, 108);
        } else if (id == R.id.tv_asagrade) {
            View focused = view.getRootView().findFocus();
            if (focused != null) {
                focused.clearFocus();
            }

            intent = new Intent(getActivity(), SimpleParamChooserActivity.class);
            intent.putExtra("uri", TablesContentProvider.asaGradesUri);
            intent.putExtra("projection", AccountStore.asaGradeProjection);
            intent.putExtra("sortOrder", "DisplayOrder");
            // Only this speciality's rows whose AsaGradeId is greater than 0 are offered, sorted
            // by DisplayOrder, and the answer returns under request code 109.
            intent.putExtra("selectionString", "Speciality=? AND AsaGradeId>0");
            intent.putExtra("selectionArgs", new String[]{speciality});
            intent.putExtra("DisplayColumn", "Name");
            if (asaGradeId != null) {
                intent.putExtra("CurrentId", asaGradeId);
            }
            startActivityForResult(intent, 109);
        }
    }

}
