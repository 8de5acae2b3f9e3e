/*
 * Builds a form for entering, editing or duplicating one operation record of a given speciality,
 * including which side was operated on. onCreateView binds the views, and onActivityCreated, only
 * the first time on each instance, fills them either from the stored row and its lookup tables or
 * from defaults for a new entry. It copies the starting values into the *Orig fields and then lays
 * any saved instance state over both sets. Chooser screens started from onSelected report back
 * through onActivityResult, keyed by request code, and overwrite the matching id and label.
 * hasChanged compares current values against the *Orig snapshot, isValid marks missing required
 * fields, and save turns the current values into ContentValues for saveOperation. Age entry is
 * handled by a separate fragment tagged "AgeFragment" in the same fragment manager, which
 * hasChanged, save and isValid all look up by that tag.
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
import app.billing.DatePickerFragment;
import app.billing.DateSelectionListener;
import app.billing.YearsMonthsFragment;

import app.telterex.AccountStore;
import app.telterex.ConsultantPrefs;
import app.telterex.DeviceIdProvider;
import app.telterex.DisplayField;
import app.telterex.DisplayFieldsCache;
import app.telterex.HospitalPrefs;
import app.telterex.OperationFieldsSide;
import app.telterex.PatientIdEntryType;

import app.sync.CatalogUtils;

import app.util.ChangeDetector;
import app.model2.Speciality;
import app.model2.UserInfo;
import clinical.audit.codes.LimbSide;
import app.data.OperationProjection;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import net.lansaria.mobileelogbook.R;
import net.lansaria.mobileelogbook.activities.ConsultantChooserActivity;
import net.lansaria.mobileelogbook.activities.DisplayHospitalsLevel1Activity;
import net.lansaria.mobileelogbook.activities.EnumChooserActivity;
import net.lansaria.mobileelogbook.activities.OperationPartsActivity;
import net.lansaria.mobileelogbook.activities.OperationsLevel1Activity;
import net.lansaria.mobileelogbook.activities.SimpleParamChooserActivity;
import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;
import net.lansaria.mobileelogbook.contentproviders.UserSettingsContentProvider;

public final class OtoOperationFragment extends BaseOperationFragment implements DateSelectionListener {

    /**
     * Speciality name taken from the launching intent. Setup throws if it is missing. It filters
     * catalog queries, picks the stored consultant and hospital defaults, is passed to several
     * choosers and is handed to saveOperation.
     */
    public String speciality = null;

    /**
     * Uri of the stored row being edited. It stays null for a new entry and is set back to null
     * after loading a row to be duplicated, so saveOperation receives null in both cases.
     */
    public Uri operationUri = null;

    /**
     * View fields are assigned in onCreateView and used by every other method, so none of them may
     * run before the views exist.
     */
    public TextView specialityLabel;

    public EditText patientIdInput;
    public TextView opDateView;
    public TextView supervisionView;
    public TextView cepodView;
    public TextView asaGradeView;
    public TextView operationView;
    public TextView hospitalView;
    public TextView consultantView;
    public Button partsButton;
    public CheckBox privateCheck;
    public EditText notesInput;
    public EditText complicationsInput;
    public TextView otoSideView;

    /**
     * Locale date format set up once in onActivityCreated. onDateSelected and the load paths use
     * it to show operationDate.
     */
    public DateFormat dateFormat = null;
    /**
     * Current operation date in milliseconds. The database column holds seconds, so load
     * multiplies by 1000 and save divides by 1000.
     */
    public Date operationDate = null;
    /**
     * Current catalog row ids chosen for each field. Both null and 0 mean "not chosen": save omits
     * the column and isValid reports the field as missing.
     */
    public Long supervisionId = null;
    public Long cepodId = null;
    public Long asaGradeId = null;
    public Long operationId = null;
    public Long hospitalId = null;
    public Long consultantId = null;
    /**
     * Parts of the current operation, keyed by PartId with PartInvolvement as value, both Integer.
     * The parts chooser replaces the whole map, and choosing a different operation sets it to
     * null.
     */
    @SuppressWarnings("rawtypes")
    public HashMap parts = null;
    /**
     * Code of the chosen LimbSide for the side field. A new entry starts at the code of
     * NOT_SPECIFIED.
     */
    public Integer otoSideId = null;

    /**
     * Snapshot of each value as first loaded or defaulted. hasChanged compares against these, and
     * they are saved and restored with the instance state so the comparison survives recreation.
     */
    public String patientIdOrig = null;
    public Date opDateOrig = null;
    public Long supervisionIdOrig = null;
    public Long cepodIdOrig = null;
    public Long asaGradeIdOrig = null;
    public Long operationIdOrig = null;
    public Long hospitalIdOrig = null;
    public Long consultantIdOrig = null;
    @SuppressWarnings("rawtypes")
    public HashMap partsOrig = null;
    public Boolean privateOrig = null;
    public String notesOrig = null;
    public String complicationsOrig = null;
    public Integer otoSideOrig = null;

    /**
     * Makes the setup in onActivityCreated run once per instance, so a later call on the same
     * instance does not reload the row and wipe the user's edits.
     */
    public boolean initialized = false;

    /**
     * Request codes for startActivityForResult in onSelected, matched again in onActivityResult.
     * They must stay distinct, or one chooser's result would be applied to another field.
     */
    private static final int CHOOSER_HOSPITAL = 103;
    private static final int CHOOSER_OP_DESCRIPTION = 104;
    private static final int CHOOSER_CONSULTANT = 105;
    private static final int PARTS_CHOOSER = 106;
    private static final int CHOOSER_SUPERVISION = 107;
    private static final int CHOOSER_CEPOD = 108;
    private static final int CHOOSER_ASA_GRADE = 109;
    private static final int CHOOSER_OTO_SIDE = 110;

    @Override
    public void onDateSelected(String tag, Calendar date) {

        /* only the operation date picker is handled here */
        if ("OpDatePicker".equals(tag)) {
            // Only the field and its label change here. opDateOrig keeps the starting value, so
            // picking a date that differs from it makes hasChanged return true.
            operationDate = date.getTime();
            opDateView.setText(dateFormat.format(operationDate));
        }
    }

    @Override
    public boolean hasChanged() {
        // Returns true at the first difference found, so the checks that follow run only while
        // everything before them matched. The age fragment is looked up by tag and must already
        // have been added.
        if (ChangeDetector.textChanged(patientIdInput, patientIdOrig))
            return true;
        AgeFormInput ageFrag = (AgeFormInput) getFragmentManager().findFragmentByTag("AgeFragment");
        // Whatever the age fragment reports through hasInput counts as a change on its own,
        // without any comparison to a stored age.
        if (ageFrag.hasInput())
            return true;
        // Both dates are set when a new operation is started, or when a loaded operation has an
        // OperationDate. If the loaded row's date is null, both stay null.
        if (!ChangeDetector.areEqual(operationDate, opDateOrig))
            return true;
        // Both a current and an original id of null count as unchanged. ChangeDetector decides how
        // null against a number compares.
        if (ChangeDetector.longChanged(supervisionId, supervisionIdOrig))
            return true;
        if (ChangeDetector.longChanged(cepodId, cepodIdOrig))
            return true;
        if (ChangeDetector.longChanged(asaGradeId, asaGradeIdOrig))
            return true;
        if (ChangeDetector.longChanged(operationId, operationIdOrig))
            return true;
        if (ChangeDetector.longChanged(hospitalId, hospitalIdOrig))
            return true;
        if (ChangeDetector.longChanged(consultantId, consultantIdOrig))
            return true;
        // Two null maps count as unchanged. A non-null map is compared entry by entry with
        // HashMap.equals, so a map against a null original always counts as changed. For example
        // {3=1} against {3=1} is equal, while {3=1} against {3=2} is not.
        if (parts == null) {
            if (partsOrig != null)
                return true;
        } else {
            if (!parts.equals(partsOrig))
                return true;
        }
        // A null privateOrig is read as false. Checked against null or false is a change.
        // Unchecked against true is a change. Unchecked against null is not.
        if (privateCheck.isChecked()) {
            if (privateOrig == null || !privateOrig)
                return true;
        }
        if (!privateCheck.isChecked()) {
            if ((privateOrig != null) && privateOrig)
                return true;
        }
        if (ChangeDetector.textChanged(notesInput, notesOrig))
            return true;
        if (ChangeDetector.textChanged(complicationsInput, complicationsOrig))
            return true;
        if (ChangeDetector.integerChanged(otoSideId, otoSideOrig))
            return true;
        return false;
    }

    @Override
    public Uri save(ContentValues values) {
        // An empty patient id is left out of values instead of being stored as empty text. isValid
        // rejects that case before a normal save.
        String _patientId = patientIdInput.getText().toString();
        if (_patientId.length() != 0)
            values.put("PatientId", _patientId);
        AgeFormInput ageFrag = (AgeFormInput) getFragmentManager().findFragmentByTag("AgeFragment");
        // The age fragment writes its own columns into the same values object before the rest are
        // added.
        ageFrag.putValues(values);
        // The date is stored in whole seconds, and integer division drops the remainder: 90,500 ms
        // becomes 90.
        if (operationDate != null)
            values.put("OperationDate", operationDate.getTime() / 1000);
        // Unset lookups, null or 0, are left out of values entirely. Notes and Complications are
        // different: they are always put, as null when empty.
        if (supervisionId != null && supervisionId != 0L)
            values.put("Supervision", supervisionId);
        if (cepodId != null && cepodId != 0L)
            values.put("Cepod", cepodId);
        if (asaGradeId != null && asaGradeId != 0L)
            values.put("AsaGrade", asaGradeId);
        if (operationId != null && operationId != 0L)
            values.put("Operation", operationId);
        if (hospitalId != null && hospitalId != 0L)
            values.put("Hospital", hospitalId);
        if (consultantId != null && consultantId != 0L)
            values.put("Consultant", consultantId);
        // Always written, so an unchecked box stores false rather than leaving the column out.
        values.put("Private", privateCheck.isChecked());
        // Empty text is stored as null, so clearing the field clears a stored value.
        String _notes = notesInput.getText().toString();
        values.put("Notes", _notes.length() > 0 ? _notes : null);
        String _complications = complicationsInput.getText().toString();
        values.put("Complications", _complications.length() > 0 ? _complications : null);
        // A side code of 0 is treated like no choice and left out of values.
        if (otoSideId != null && otoSideId != 0)
            values.put("Oto_Side", otoSideId);
        // The parts map and speciality go to saveOperation next to the values. operationUri is
        // null for new and duplicated entries.
        return saveOperation(values, operationUri, parts, speciality);
    }

    @Override
    public boolean isValid() {
        // Every check runs even after one fails, so each missing field gets its error marker in
        // the same pass. Valid fields have a previous error cleared.
        boolean invalidInput = false;
        if (patientIdInput.getText().toString().length() == 0) {
            patientIdInput.setError("Missing patient id");
            invalidInput = true;
        } else {
            patientIdInput.setError(null);
        }
        AgeFormInput ageFrag = (AgeFormInput) getFragmentManager().findFragmentByTag("AgeFragment");
        // Age validation is left entirely to the age fragment, which also shows its own errors.
        if (!ageFrag.validate())
            invalidInput = true;
        // Required fields are patient id, age, operation, hospital, supervision, CEPOD and ASA
        // grade. The date, consultant, parts, private flag, notes, complications and side are not
        // checked.
        if (operationId == null || operationId == 0L) {
            operationView.setError("Missing operation");
            invalidInput = true;
        } else {
            operationView.setError(null);
        }
        if (hospitalId == null || hospitalId == 0L) {
            hospitalView.setError("Missing hospital");
            invalidInput = true;
        } else {
            hospitalView.setError(null);
        }
        if (supervisionId == null || supervisionId == 0L) {
            supervisionView.setError("Missing supervision");
            invalidInput = true;
        } else {
            supervisionView.setError(null);
        }
        if (cepodId == null || cepodId == 0L) {
            cepodView.setError("Missing CEPOD");
            invalidInput = true;
        } else {
            cepodView.setError(null);
        }
        if (asaGradeId == null || asaGradeId == 0L) {
            asaGradeView.setError("Missing ASA Grade");
            invalidInput = true;
        } else {
            asaGradeView.setError(null);
        }
        return !invalidInput;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Extras of the launching intent carry the speciality, an optional row Uri and the
        // duplicate flag.
        Bundle activityBundle = getActivity().getIntent().getExtras();

        if (!initialized) {
            initialized = true;

            speciality = activityBundle.getString("Speciality");
            if (speciality == null)
                throw new RuntimeException("Speciality not supplied!");
            // Each field name returned for the speciality is looked up in
            // OperationFieldsSide.fieldsByName, and the view with that resource id is hidden with
            // GONE. The lookup goes through the activity, so the views must already be attached.
            Set<String> operationFields = DisplayFieldsCache.loadFields(speciality);
            for (String fieldName : operationFields) {
                DisplayField field = (DisplayField) OperationFieldsSide.fieldsByName.get(fieldName);
                getActivity().findViewById(field.resourceId).setVisibility(View.GONE);
            }
            // The patient id keyboard follows the stored entry-type preference: text without
            // suggestions for ALPHANUMERIC, digits for any other value.
            if (PatientIdEntryType.fromPreferences(getActivity()) == PatientIdEntryType.ALPHANUMERIC)
                patientIdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            else
                patientIdInput.setInputType(InputType.TYPE_CLASS_NUMBER);

            getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

            dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

            // Shows the speciality's long name. If no row matches Name, the label keeps its layout
            // text.
            Cursor cursor = getActivity().getContentResolver().query(TablesContentProvider.specialitiesUri, Speciality.columns, "Name=?", new String[] { speciality }, null);
            if (cursor != null && cursor.moveToFirst()) {
                String _longName = cursor.getString(cursor.getColumnIndex("LongName"));
                specialityLabel.setText(_longName);
            }
            if (cursor != null)
                cursor.close();

            // The row to edit arrives as a Parcelable under this key. Its absence selects the
            // new-entry branch below.
            operationUri = activityBundle.getParcelable("vnd.android.cursor.item/operation");
            boolean _dup = activityBundle.getBoolean("Duplicate", false);
            if (operationUri != null) {
                cursor = null;
                try {
                    // Single query for the stored row. Its projection also supplies the operation
                    // Description, the hospital Name and the consultant DisplayString used further
                    // down. If the row is missing, no field is filled and every *Orig stays null.
                    cursor = getActivity().getContentResolver().query(operationUri, OperationProjection.PROJECTION, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String _patientIdOrig = cursor.getString(cursor.getColumnIndex("PatientId"));
                        patientIdInput.setText(_patientIdOrig);
                        patientIdOrig = _patientIdOrig;
                        // The age fragment is added only if none is registered under the tag yet,
                        // for example after a recreation where the retained one survived.
                        AgeFormInput ageFrag = (AgeFormInput) getFragmentManager().findFragmentByTag("AgeFragment");
                        if (ageFrag == null) {
                            Fragment fragment;
                            long dob = cursor.getLong(cursor.getColumnIndex("DateOfBirth"));
                            // A DateOfBirth of 0 selects the years and months form, filled from
                            // AgeYears and AgeMonths. Any other value selects the date-of-birth
                            // form, which receives the stored value unchanged.
                            if (dob == 0) {
                                Integer savedAgeYears = CatalogUtils.getIntegerColumn(cursor, "AgeYears");
                                Integer savedAgeMonths = CatalogUtils.getIntegerColumn(cursor, "AgeMonths");
                                fragment = new YearsMonthsFragment();
                                Bundle bundle = new Bundle();
                                bundle.putInt("age_years", savedAgeYears);
                                bundle.putInt("age_months", savedAgeMonths);
                                fragment.setArguments(bundle);
                            } else {
                                fragment = new AgeFormFragment(0);
                                Bundle bundle = new Bundle();
                                bundle.putLong("DateOfBirth", dob);
                                fragment.setArguments(bundle);
                            }
                            // The age fragment is retained across recreation. That is why the tag
                            // lookup can find it again and the add above is skipped.
                            fragment.setRetainInstance(true);
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            ft.add(R.id.fragment_placeholder, fragment, "AgeFragment");
                            ft.commit();
                        }
                        // Stored seconds are turned into milliseconds, so 90 becomes 90,000 ms. If
                        // the column is null, both dates stay null and the label keeps its layout
                        // text.
                        Long longDate = CatalogUtils.getLongColumn(cursor, "OperationDate");
                        if (longDate != null) {
                            operationDate = new Date(longDate *1000L);
                            opDateOrig = operationDate;
                            opDateView.setText(dateFormat.format(operationDate));
                        }
                        // The id and its snapshot come from the row. The label text comes from a
                        // second query on the supervision codes table, by that id, for its Text
                        // column.
                        supervisionId = CatalogUtils.getLongColumn(cursor, "Supervision");
                        supervisionIdOrig = supervisionId;
                        if (supervisionId != null) {
                            Uri _uri = CatalogUtils.buildUriWithLong(new StringBuilder().append(TablesContentProvider.supervisionCodesUri).append("/"), supervisionId);
                            final String _columns[] = { "_id", "Text" };
                            Cursor _c = null;
                            try {
                                _c = getActivity().getContentResolver().query(_uri, _columns, null, null, null);
                                if (_c != null && _c.moveToFirst()) {
                                    supervisionView.setText(_c.getString(_c.getColumnIndex("Text")));
                                }
                            } finally {
                                if (_c != null)
                                    _c.close();
                            }
                        }
                        // Same pattern as supervision, reading the Name column of the CEPOD table.
                        cepodId = CatalogUtils.getLongColumn(cursor, "Cepod");
                        cepodIdOrig = cepodId;
                        if (cepodId != null) {
                            Uri _uri = CatalogUtils.buildUriWithLong(new StringBuilder().append(TablesContentProvider.cepodsUri).append("/"), cepodId);
                            final String _columns[] = { "_id", "Name" };
                            Cursor _c = null;
                            try {
                                _c = getActivity().getContentResolver().query(_uri, _columns, null, null, null);
                                if (_c != null && _c.moveToFirst()) {
                                    cepodView.setText(_c.getString(_c.getColumnIndex("Name")));
                                }
                            } finally {
                                if (_c != null)
                                    _c.close();
                            }
                        }
                        // Same pattern again, against the ASA grades table.
                        asaGradeId = CatalogUtils.getLongColumn(cursor, "AsaGrade");
                        asaGradeIdOrig = asaGradeId;
                        if (asaGradeId != null) {
                            Uri _uri = CatalogUtils.buildUriWithLong(new StringBuilder().append(TablesContentProvider.asaGradesUri).append("/"), asaGradeId);
                            final String _columns[] = { "_id", "Name" };
                            Cursor _c = null;
                            try {
                                _c = getActivity().getContentResolver().query(_uri, _columns, null, null, null);
                                if (_c != null && _c.moveToFirst()) {
                                    asaGradeView.setText(_c.getString(_c.getColumnIndex("Name")));
                                }
                            } finally {
                                if (_c != null)
                                    _c.close();
                            }
                        }
                        // The label comes from the row's Description. A second query counts the
                        // parts of that operation description, and the parts button is enabled
                        // only when the count is above 0.
                        operationId = CatalogUtils.getLongColumn(cursor, "Operation");
                        operationIdOrig = operationId;
                        if (operationId != null) {
                            String _description = cursor.getString(cursor.getColumnIndex("Description"));
                            operationView.setText(_description);
                            Uri _uri = Uri.parse(TablesContentProvider.operationDescriptionsUri + "/" + operationId);
                            final String _columns[] = { "od._id", "Description", "count(op.PartId) as PartsCount" };
                            Cursor _c = null;
                            try {
                                _c = getActivity().getContentResolver().query(_uri, _columns, null, null, null);
                                if (_c != null && _c.moveToFirst()) {
                                    int partsCount = _c.getInt(_c.getColumnIndex("PartsCount"));
                                    partsButton.setEnabled(partsCount > 0);
                                }
                            } finally {
                                if (_c != null)
                                    _c.close();
                            }
                        }
                        // The hospital's name comes from the main row itself, with no second
                        // lookup.
                        hospitalId = CatalogUtils.getLongColumn(cursor, "Hospital");
                        hospitalIdOrig = hospitalId;
                        if (hospitalId != null) {
                            String _name = cursor.getString(cursor.getColumnIndex("Name"));
                            hospitalView.setText(_name);
                        }
                        // The column is tested for SQL null rather than read as a number. When it
                        // is null, consultantId keeps its current value, null on first setup, and
                        // the label reads UNKNOWN.
                        boolean consultantIsNull = cursor.isNull(cursor.getColumnIndex("Consultant"));
                        if (!consultantIsNull) {
                            consultantId = CatalogUtils.getLongColumn(cursor, "Consultant");
                            String _displayString = cursor.getString(cursor.getColumnIndex("DisplayString"));
                            consultantView.setText(_displayString);
                        } else {
                            consultantView.setText("UNKNOWN");
                        }
                        consultantIdOrig = consultantId;
                        Cursor partsCursor = null;
                        try {
                            // For a loaded row the map always exists. With no part rows the cursor
                            // starts after the last row, the loop does not run, and both parts and
                            // partsOrig are an empty map rather than null.
                            parts = new HashMap();
                            partsCursor = getActivity().getContentResolver().query(operationUri.buildUpon().appendPath("Parts").build(), DeviceIdProvider.partsColumns, null, null, null);
                            partsCursor.moveToFirst();
                            while (!partsCursor.isAfterLast()) {
                                Integer partId = partsCursor.getInt(partsCursor.getColumnIndex("PartId"));
                                Integer involve = partsCursor.getInt(partsCursor.getColumnIndex("PartInvolvement"));
                                parts.put(partId, involve);
                                partsCursor.moveToNext();
                            }
                            // partsOrig and parts are the same map here. The comparison in hasChanged
                            // still works, because the parts chooser replaces parts with a new map
                            // instead of changing this one.
                            partsOrig = parts;
                        } finally {
                            if (partsCursor != null)
                                partsCursor.close();
                        }

                        // Only a stored value of 1 ticks the box. Any other value leaves it as the
                        // layout set it, and the snapshot is read back from the box so both agree.
                        Integer _private = cursor.getInt(cursor.getColumnIndex("Private"));
                        if (_private != null && _private.equals(1))
                            privateCheck.setChecked(true);
                        privateOrig = privateCheck.isChecked();

                        String notes = cursor.getString(cursor.getColumnIndex("Notes"));
                        notesInput.setText(notes);
                        notesOrig = notes;

                        String complications = cursor.getString(cursor.getColumnIndex("Complications"));
                        complicationsInput.setText(complications);
                        complicationsOrig = complications;

                        // A code missing from LimbSide.byCode is shown with the UNKNOWN label, but
                        // otoSideId keeps the stored code, so saving writes it back unchanged.
                        otoSideId = CatalogUtils.getIntegerColumn(cursor, "Oto_Side");
                        otoSideOrig = otoSideId;
                        if (otoSideId != null) {
                            LimbSide ls = LimbSide.byCode.get(otoSideId);
                            if (ls == null)
                                ls = LimbSide.UNKNOWN;
                            otoSideView.setText(ls.label);
                        }
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
                /* a duplicated operation is saved as a new one */
                if (_dup)
                    operationUri = null;
            } else {
                // New entry: with no retained age fragment, the form type comes from the age-entry
                // preference, where 1 means years and months and any other value means date of
                // birth.
                AgeFormInput ageFrag = (AgeFormInput) getFragmentManager().findFragmentByTag("AgeFragment");
                if (ageFrag == null) {
                    Fragment fragment;
                    int type = CatalogUtils.getAgeEntryMode(getActivity());
                    if (type == 1)
                        fragment = new YearsMonthsFragment();
                    else
                        fragment = new AgeFormFragment(0);
                    fragment.setRetainInstance(true);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.add(R.id.fragment_placeholder, fragment, "AgeFragment");
                    ft.commit();
                }

                // Whatever getLastOpDate returns becomes both the current and the original date,
                // so an untouched new form does not report a date change.
                operationDate = getLastOpDate();
                opDateOrig = operationDate;
                opDateView.setText(dateFormat.format(operationDate));

                // The default consultant for the speciality is stored by GMNum and looked up in
                // the consultants table. Only a match sets consultantId and its snapshot. No
                // match, or no stored GMNum, leaves both null and shows UNKNOWN.
                String gmNum = ConsultantPrefs.getConsultant(speciality);
                if (gmNum != null) {
                    Cursor c = null;
                    try {
                        final String[] _displayColumnPlus = { "_id", "DisplayString" };
                        c = getActivity().getContentResolver().query(UserSettingsContentProvider.consultantsUri, _displayColumnPlus, "GMNum=?", new String[]{ gmNum }, null);
                        if (c != null && c.moveToFirst()) {
                            long _id = c.getLong(c.getColumnIndex("_id"));
                            String name = c.getString(c.getColumnIndex("DisplayString"));
                            consultantId = _id;
                            consultantIdOrig = consultantId;
                            consultantView.setText(name);
                        } else {
                            consultantView.setText("UNKNOWN");
                        }
                    } finally {
                        if (c != null)
                            c.close();
                    }
                } else {
                    consultantView.setText("UNKNOWN");
                }

                // A stored hospital of -1 means there is no default. Otherwise the hospitals table
                // is searched by speciality and HospitalId, and its _id, not the HospitalId,
                // becomes hospitalId and its snapshot.
                int hId = HospitalPrefs.getHospital(speciality);
                if (hId != -1) {
                    final String[] _hospitals_columns = { "_id", "Name" };
                    Cursor c = null;
                    try {
                        c = getActivity().getContentResolver().query(TablesContentProvider.hospitalsUri, _hospitals_columns, "Speciality=? AND HospitalId=?", new String[]{ speciality, Integer.toString(hId) }, null);
                        if (c != null && c.moveToFirst()) {
                            long _id = c.getLong(c.getColumnIndex("_id"));
                            String name = c.getString(c.getColumnIndex("Name"));
                            hospitalId = _id;
                            hospitalIdOrig = hospitalId;
                            hospitalView.setText(name);
                        }
                    } finally {
                        if (c != null)
                            c.close();
                    }
                }
                // The side defaults to NOT_SPECIFIED for both the current and the original value,
                // so leaving it alone is not a change.
                LimbSide ls = LimbSide.NOT_SPECIFIED;
                otoSideId = ls.code;
                otoSideOrig = otoSideId;
                otoSideView.setText(ls.label);
            }
            // Restored values overwrite whatever the database load or the defaults just set. This
            // keeps the user's unsaved edits and the original snapshot across a recreation. The
            // whole block runs only on the first onActivityCreated, because it is guarded by
            // initialized. The chooser labels come back with the views' own state.
            if (savedInstanceState != null) {
                // A key is missing when its value was null, and reads back as null; getBoolean
                // reads it back as false.
                Long savedDate = (Long) savedInstanceState.get("OperationDate");
                // Saved dates are in milliseconds, unlike the seconds in the database, so no
                // scaling is needed.
                if (savedDate != null)
                    operationDate = new Date(savedDate);
                // These reads have no null check, so a key saved as missing sets the field back to
                // null even if the load above had filled it.
                supervisionId = (Long) savedInstanceState.get("Supervision");
                cepodId = (Long) savedInstanceState.get("Cepod");
                asaGradeId = (Long) savedInstanceState.get("AsaGrade");
                operationId = (Long) savedInstanceState.get("Operation");
                hospitalId = (Long) savedInstanceState.get("Hospital");
                consultantId = (Long) savedInstanceState.get("Consultant");
                parts = (HashMap) savedInstanceState.getSerializable("Parts");
                // The stored enabled state is used as is, because no parts count is queried again
                // during a restore.
                partsButton.setEnabled(savedInstanceState.getBoolean("PartsEnabled"));
                otoSideId = (Integer) savedInstanceState.get("Oto_Side");
                // The text fields' current contents are not read here. Only their snapshots come
                // back, and getString gives null for a missing key.
                patientIdOrig = savedInstanceState.getString("PatientIdOrig");
                Long _opDateOrig = (Long) savedInstanceState.get("OperationDateOrig");
                if (_opDateOrig != null)
                    opDateOrig = new Date(_opDateOrig);
                // Unlike the current ids, a missing original key leaves the snapshot set by the
                // load or the defaults.
                Long _supIdOrig = (Long) savedInstanceState.get("SupervisionOrig");
                if (_supIdOrig != null)
                    supervisionIdOrig = _supIdOrig;
                Long _cepodIdOrig = (Long) savedInstanceState.get("CepodOrig");
                if (_cepodIdOrig != null)
                    cepodIdOrig = _cepodIdOrig;
                Long _asaGradeIdOrig = (Long) savedInstanceState.get("AsaGradeOrig");
                if (_asaGradeIdOrig != null)
                    asaGradeIdOrig = _asaGradeIdOrig;
                Long _operationIdOrig = (Long) savedInstanceState.get("OperationOrig");
                if (_operationIdOrig != null)
                    operationIdOrig = _operationIdOrig;
                Long _hospitalIdOrig = (Long) savedInstanceState.get("HospitalOrig");
                if (_hospitalIdOrig != null)
                    hospitalIdOrig = _hospitalIdOrig;
                Long _consultantIdOrig = (Long) savedInstanceState.get("ConsultantOrig");
                if (_consultantIdOrig != null)
                    consultantIdOrig = _consultantIdOrig;
                // No null check here, so a missing key sets partsOrig to null even when the load
                // built an empty map.
                partsOrig = (HashMap) savedInstanceState.getSerializable("PartsOrig");
                Boolean _privateOrig = savedInstanceState.getBoolean("PrivateOrig");
                if (_privateOrig != null)
                    privateOrig = _privateOrig;
                notesOrig = savedInstanceState.getString("NotesOrig");
                complicationsOrig = savedInstanceState.getString("ComplicationsOrig");
                Integer _otoSideOrig = (Integer) savedInstanceState.get("Oto_SideOrig");
                if (_otoSideOrig != null)
                    otoSideOrig = _otoSideOrig;
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every branch acts only on RESULT_OK, so a cancelled chooser leaves the field and its
        // label unchanged. Request codes not listed are ignored.
        super.onActivityResult(requestCode, resultCode, data);
        Uri selectionUri;
        Cursor c;
        long id;
        String text;
        int partsCount;
        switch(requestCode) {
            case CHOOSER_CEPOD:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    // The chooser returns a numeric ChosenId. It is appended to the CEPOD table
                    // Uri and queried back to get the row's _id and Name. If nothing is found,
                    // nothing changes.
                    selectionUri = CatalogUtils.buildUriWithBundleLong(new StringBuilder(), TablesContentProvider.cepodsUri, "/", extras, "ChosenId");

                    final String[] _displayColumnPlus = { "_id", "Name" };
                    c = null;
                    try {
                        c = getActivity().getContentResolver().query(selectionUri, _displayColumnPlus, null, null, null);
                        if (c != null && c.moveToFirst()) {
                            id = c.getLong(c.getColumnIndex("_id"));
                            text = c.getString(c.getColumnIndex("Name"));
                            cepodId = id;
                            cepodView.setText(text);
                        }
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
                break;
            case CHOOSER_HOSPITAL:
                if (resultCode == Activity.RESULT_OK) {
                    // The hospital chooser returns a full row Uri rather than an id, and it is
                    // queried for _id and Name.
                    selectionUri = data.getExtras().getParcelable("vnd.android.cursor.item/Hospitals");
                    final String[] _hospitals_columns = { "_id", "Name" };
                    c = null;
                    try {
                        c = getActivity().getContentResolver().query(selectionUri, _hospitals_columns, null, null, null);
                        if (c != null && c.moveToFirst()) {
                            id = c.getLong(c.getColumnIndex("_id"));
                            text = c.getString(c.getColumnIndex("Name"));
                            hospitalId = id;
                            hospitalView.setText(text);
                        }
                    } finally {
                        if (c != null)
                            c.close();
                    }
                }
                break;
            case CHOOSER_OTO_SIDE:
                if (resultCode == Activity.RESULT_OK) {
                    // A missing ChosenId reads as 0. A code not in LimbSide.byCode is stored as
                    // UNKNOWN's code here, unlike the load path, which keeps the raw code.
                    Integer selectedId = data.getExtras().getInt("ChosenId");
                    LimbSide selected = LimbSide.byCode.get(selectedId);
                    if (selected == null)
                        selected = LimbSide.UNKNOWN;
                    otoSideId = selected.code;
                    otoSideView.setText(selected.label);
                }
                break;
            case CHOOSER_OP_DESCRIPTION:
                if (resultCode == Activity.RESULT_OK) {
                    // The operation chooser returns a row Uri. The same query returns the
                    // operation's parts count next to its _id and Description.
                    selectionUri = data.getExtras().getParcelable("vnd.android.cursor.item/OperationDescriptions");
                    final String[] _operationsColumnsPlus = { "od._id", "Description", "count(op.PartId) as PartsCount" };
                    c = null;
                    try {
                        c = getActivity().getContentResolver().query(selectionUri, _operationsColumnsPlus, null, null, null);
                        if (c != null && c.moveToFirst()) {
                            id = c.getLong(c.getColumnIndex("_id"));
                            text = c.getString(c.getColumnIndex("Description"));
                            partsCount = c.getInt(c.getColumnIndex("PartsCount"));
                            // The parts picked for another operation do not belong to this one.
                            if (ChangeDetector.longChanged(id, operationId))
                                parts = null;
                            operationId = id;
                            operationView.setText(text);
                            // The parts button is enabled only when the chosen operation has
                            // parts.
                            partsButton.setEnabled(partsCount > 0);
                        }
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
                break;
            case CHOOSER_ASA_GRADE:
                if (resultCode == Activity.RESULT_OK) {
                    selectionUri = CatalogUtils.buildUriWithBundleLong(new StringBuilder(), TablesContentProvider.asaGradesUri, "/", data.getExtras(), "ChosenId");
                    final String[] _displayColumnPlus = { "_id", "Name" };
                    c = null;
                    try {
                        c = getActivity().getContentResolver().query(selectionUri, _displayColumnPlus, null, null, null);

                        if (c != null && c.moveToFirst()) {
                            id = c.getLong(c.getColumnIndex("_id"));
                            text = c.getString(c.getColumnIndex("Name"));
                            asaGradeId = id;
                            asaGradeView.setText(text);
                        }
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
                break;
            case PARTS_CHOOSER:
                if (resultCode == Activity.RESULT_OK) {
                    // The chooser's map replaces the field as a new object. partsOrig therefore
                    // keeps the starting contents, and hasChanged can tell the two apart.
                    parts = (HashMap)data.getExtras().getSerializable("Parts");
                }
                break;
            case CHOOSER_CONSULTANT:
                if (resultCode == Activity.RESULT_OK) {
                    // The consultant chooser returns a row Uri, queried for _id and DisplayString.
                    selectionUri = data.getExtras().getParcelable("vnd.android.cursor.item/Consultants");
                    final String[] _consultantColumnsPlus = { "_id", "DisplayString" };
                    c = null;
                    try {
                        c = getActivity().getContentResolver().query(selectionUri, _consultantColumnsPlus, null, null, null);
                        if (c != null && c.moveToFirst()) {
                            id = c.getLong(c.getColumnIndex("_id"));
                            text = c.getString(c.getColumnIndex("DisplayString"));
                            consultantId = id;
                            consultantView.setText(text);
                        }
                    } finally {
                        if (c != null)
                            c.close();
                    }
                }
                break;
            case CHOOSER_SUPERVISION:
                if (resultCode == Activity.RESULT_OK) {
                    // Same id-to-Uri pattern as CEPOD, reading Text from the supervision codes
                    // table.
                    selectionUri = CatalogUtils.buildUriWithBundleLong(new StringBuilder(), TablesContentProvider.supervisionCodesUri, "/", data.getExtras(), "ChosenId");
                    final String[] _displayColumnPlus = { "_id", "Text" };
                    c = null;
                    try {
                        c = getActivity().getContentResolver().query(selectionUri, _displayColumnPlus, null, null, null);
                        if (c != null && c.moveToFirst()) {
                            id = c.getLong(c.getColumnIndex("_id"));
                            text = c.getString(c.getColumnIndex("Text"));
                            supervisionId = id;
                            supervisionView.setText(text);
                        }
                    } finally {
                        if (c != null)
                            c.close();
                    }
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view field is assigned again here, so after the views are re-created the fields
        // point at the new views.
        View view = inflater.inflate(R.layout.oto, container, false);
        specialityLabel = (TextView)view.findViewById(R.id.tv_speciality);
        patientIdInput = (EditText)view.findViewById(R.id.et_patientid);
        opDateView = (TextView)view.findViewById(R.id.tv_op_date);
        supervisionView = (TextView)view.findViewById(R.id.tv_supervision);
        cepodView = (TextView)view.findViewById(R.id.tv_cepod);
        asaGradeView = (TextView)view.findViewById(R.id.tv_asagrade);
        operationView = (TextView)view.findViewById(R.id.tv_operation);
        hospitalView = (TextView)view.findViewById(R.id.tv_hospital);
        consultantView = (TextView)view.findViewById(R.id.tv_consultant);
        partsButton = (Button)view.findViewById(R.id.parts_button);
        // The parts button starts disabled, or as it was before the views were re-created. It is
        // enabled only after an operation with at least one part is known.
        partsButton.setEnabled(savedInstanceState != null && savedInstanceState.getBoolean("PartsEnabled"));
        privateCheck = (CheckBox)view.findViewById(R.id.cb_private);
        notesInput = (EditText)view.findViewById(R.id.et_notes);
        complicationsInput = (EditText)view.findViewById(R.id.et_complications);
        otoSideView = (TextView)view.findViewById(R.id.tv_side);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only non-null values are written. A missing key is how null comes back in
        // onActivityCreated. Dates go in as milliseconds.
        super.onSaveInstanceState(outState);
        if (operationDate != null)
            outState.putLong("OperationDate", operationDate.getTime());
        if (supervisionId != null)
            outState.putLong("Supervision", supervisionId);
        if (cepodId != null)
            outState.putLong("Cepod", cepodId);
        if (asaGradeId != null)
            outState.putLong("AsaGrade", asaGradeId);
        if (operationId != null)
            outState.putLong("Operation", operationId);
        if (hospitalId != null)
            outState.putLong("Hospital", hospitalId);
        if (consultantId != null)
            outState.putLong("Consultant", consultantId);
        if (parts != null)
            outState.putSerializable("Parts", parts);
        // Saved because a restore does not query the parts count again. onCreateView and
        // onActivityCreated both read it back.
        outState.putBoolean("PartsEnabled", partsButton.isEnabled());
        // The checkbox, patient id, notes and complications are not saved here. Only their
        // snapshots are, and their current state is left to the views' own saved state.
        if (otoSideId != null)
            outState.putInt("Oto_Side", otoSideId);
        if (patientIdOrig != null)
            outState.putString("PatientIdOrig", patientIdOrig);
        if (opDateOrig != null)
            outState.putLong("OperationDateOrig", opDateOrig.getTime());
        if (supervisionIdOrig != null)
            outState.putLong("SupervisionOrig", supervisionIdOrig);
        if (cepodIdOrig != null)
            outState.putLong("CepodOrig", cepodIdOrig);
        if (asaGradeIdOrig != null)
            outState.putLong("AsaGradeOrig", asaGradeIdOrig);
        if (operationIdOrig != null)
            outState.putLong("OperationOrig", operationIdOrig);
        if (hospitalIdOrig != null)
            outState.putLong("HospitalOrig", hospitalIdOrig);
        if (consultantIdOrig != null)
            outState.putLong("ConsultantOrig", consultantIdOrig);
        if (partsOrig != null)
            outState.putSerializable("PartsOrig", partsOrig);
        // Written whenever privateOrig is set. A missing key reads back as false.
        if (privateOrig != null)
            outState.putBoolean("PrivateOrig", privateOrig);
        if (notesOrig != null)
            outState.putString("NotesOrig", notesOrig);
        if (complicationsOrig != null)
            outState.putString("ComplicationsOrig", complicationsOrig);
        if (otoSideOrig != null)
            outState.putInt("Oto_SideOrig", otoSideOrig);
    }

    @Override
    public void onSelected(View v) {
        Intent intent;
        View focus;
        // Each case clears the current focus before opening a chooser or picker. Unknown view ids
        // do nothing.
        switch(v.getId()) {
            case R.id.tv_operation:
                /* clear the focus of the current field before opening a chooser */
                focus = v.getRootView().findFocus();
                if (focus != null) {
                    focus.clearFocus();
                }
                // The current operation, if any, is passed as a Uri so the chooser can start from
                // it.
                intent = new Intent(getActivity(), OperationsLevel1Activity.class);
                intent.putExtra("Speciality", speciality);
                if (operationId != null)
                    CatalogUtils.putUriExtra(new StringBuilder().append(TablesContentProvider.operationDescriptionsUri).append("/"), operationId, intent, "OpDescriptionUri");
                startActivityForResult(intent, CHOOSER_OP_DESCRIPTION);
                break;
            case R.id.tv_hospital:
                focus = v.getRootView().findFocus();
                if (focus != null) {
                    focus.clearFocus();
                }
                // The hospital chooser gets the speciality and, if one is chosen, the current
                // hospital's row Uri.
                intent = new Intent(getActivity(), DisplayHospitalsLevel1Activity.class);
                intent.putExtra("Speciality", speciality);
                if (hospitalId != null)
                    CatalogUtils.putUriExtra(new StringBuilder().append(TablesContentProvider.hospitalsUri).append("/"), hospitalId, intent, "HospitalUri");
                startActivityForResult(intent, CHOOSER_HOSPITAL);
                break;
            case R.id.tv_op_date:
                focus = v.getRootView().findFocus();
                if (focus != null) {
                    focus.clearFocus();
                }
                // A row stored without a date opens the picker at the default date. The fragment tag
                // is passed so the picker can deliver its result, and the picker's own tag,
                // OpDatePicker, is what onDateSelected matches.
                DatePickerFragment.newInstance((operationDate != null ? operationDate : getLastOpDate()).getTime(), getTag()).show(getFragmentManager(), "OpDatePicker");
                break;
            case R.id.tv_consultant:
                focus = v.getRootView().findFocus();
                if (focus != null) {
                    focus.clearFocus();
                }
                // Unlike the other choosers, no speciality is passed. The current consultant is
                // sent under the same key the chooser uses to return its result.
                intent = new Intent(getActivity(), ConsultantChooserActivity.class);
                if (consultantId != null)
                    CatalogUtils.putUriExtra(new StringBuilder().append(UserSettingsContentProvider.consultantsUri).append("/"), consultantId, intent, "vnd.android.cursor.item/Consultants");
                startActivityForResult(intent, CHOOSER_CONSULTANT);
                break;
            case R.id.parts_button:
                focus = v.getRootView().findFocus();
                if (focus != null) {
                    focus.clearFocus();
                }
                // operationId is passed without a null check. The button is enabled only after an
                // operation with at least one part is known, through a load, a chooser result or a
                // restore. The current map goes along so the chooser can show the existing
                // choices.
                intent = new Intent(getActivity(), OperationPartsActivity.class);
                CatalogUtils.putUriExtra(new StringBuilder().append(TablesContentProvider.operationDescriptionsUri).append("/"), operationId, intent, "vnd.android.cursor.item/OperationDescriptions");
                intent.putExtra("Parts", parts);
                startActivityForResult(intent, PARTS_CHOOSER);
                break;
            case R.id.tv_supervision:
                focus = v.getRootView().findFocus();
                if (focus != null) {
                    focus.clearFocus();
                }
                // Supervision rows whose Class equals excludedClass are filtered out: "C" by
                // default, and "T" when the signed-in user's grade is "CON". If there is no user
                // info, "C" is used.
                String excludedClass = "C";
                UserInfo userInfo = AccountStore.getUserInfo(getActivity());
                if (userInfo != null && userInfo.m_grade.equals("CON"))
                    excludedClass = "T";
                intent = new Intent(getActivity(), SimpleParamChooserActivity.class);
                intent.putExtra("uri", TablesContentProvider.supervisionCodesUri);
                intent.putExtra("projection", AccountStore.supervisionProjection);
                intent.putExtra("sortOrder", "SupervisionId");
                intent.putExtra("selectionString", "Speciality=? AND Class!=?");
                intent.putExtra("selectionArgs", new String[]{ speciality, excludedClass });
                intent.putExtra("DisplayColumn", "Text");
                // CurrentId is sent only when an id exists, so the chooser can mark the current
                // choice.
                if (supervisionId != null)
                    intent.putExtra("CurrentId", supervisionId);
                startActivityForResult(intent, CHOOSER_SUPERVISION);
                break;
            case R.id.tv_cepod:
                focus = v.getRootView().findFocus();
                if (focus != null) {
                    focus.clearFocus();
                }
                intent = new Intent(getActivity(), SimpleParamChooserActivity.class);
                intent.putExtra("uri", TablesContentProvider.cepodsUri);
                intent.putExtra("projection", ChangeDetector.cepodProjection);
                intent.putExtra("sortOrder", "DisplayOrder");
                // Only CEPOD rows of this speciality with an id above 0 are offered, in
                // DisplayOrder.
                intent.putExtra("selectionString", "Speciality=? AND CepodId>0");
                intent.putExtra("selectionArgs", new String[]{ speciality });
                intent.putExtra("DisplayColumn", "Name");
                if (cepodId != null)
                    intent.putExtra("CurrentId", cepodId);
                startActivityForResult(intent, CHOOSER_CEPOD);
                break;
            case R.id.tv_asagrade:
                focus = v.getRootView().findFocus();
                if (focus != null) {
                    focus.clearFocus();
                }
                intent = new Intent(getActivity(), SimpleParamChooserActivity.class);
                intent.putExtra("uri", TablesContentProvider.asaGradesUri);
                intent.putExtra("projection", AccountStore.asaGradeProjection);
                intent.putExtra("sortOrder", "DisplayOrder");
                // ASA grades are filtered the same way, by speciality and an id above 0, in
                // DisplayOrder.
                intent.putExtra("selectionString", "Speciality=? AND AsaGradeId>0");
                intent.putExtra("selectionArgs", new String[]{ speciality });
                intent.putExtra("DisplayColumn", "Name");
                if (asaGradeId != null)
                    intent.putExtra("CurrentId", asaGradeId);
                startActivityForResult(intent, CHOOSER_ASA_GRADE);
                break;
            case R.id.tv_side:
                focus = v.getRootView().findFocus();
                if (focus != null) {
                    focus.clearFocus();
                }
                // The side chooser is generic over enums and receives the LimbSide class name. Its
                // answer comes back as a ChosenId code handled under CHOOSER_OTO_SIDE.
                intent = new Intent(getActivity(), EnumChooserActivity.class);
                intent.putExtra("EnumName", LimbSide.class.getName());
                if (otoSideId != null)
                    intent.putExtra("CurrentId", otoSideId);
                startActivityForResult(intent, CHOOSER_OTO_SIDE);
                break;
        }
    }
}
