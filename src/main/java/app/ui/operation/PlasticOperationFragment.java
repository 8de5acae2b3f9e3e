/*
 * Edits one operation record for a single speciality. onCreateView binds the layout's views, and
 * onActivityCreated fills them once: from an existing record's content uri, or for a new record
 * from the last date and the consultant and hospital preferences. A saved instance state is then
 * allowed to override those values. Taps on chooser fields go through onSelected, which starts a
 * picker activity or the date dialog, and onActivityResult or onDateSelected store the chosen id
 * and label. The *Orig fields are the baseline that hasChanged compares against, isValid marks
 * missing required fields, and save copies the current values into ContentValues for the base
 * class's saveOperation. The age input is a separate fragment found by AGE_FRAGMENT_TAG, and
 * hasChanged, isValid and save all consult it.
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
import app.telterex.OperationFieldsBasic;
import app.telterex.PatientIdEntryType;

import app.sync.CatalogUtils;

import app.util.ChangeDetector;
import app.model2.Speciality;
import app.model2.UserInfo;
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

/**
 * Implements DateSelectionListener so that the date picker shown from onSelected can hand the
 * picked date back through onDateSelected.
 */
public final class PlasticOperationFragment
extends BaseOperationFragment
implements DateSelectionListener {

    /**
     * Tag under which the date picker dialog is shown. onDateSelected ignores selections that
     * arrive with any other tag.
     */
    private static final String DATE_PICKER_FRAGMENT_TAG = "OpDatePicker";
    /**
     * Tag of the age entry fragment. Every lookup by this tag casts the result to AgeFormInput, so
     * whichever age fragment gets added must implement that interface.
     */
    private static final String AGE_FRAGMENT_TAG = "AgeFragment";

    // Request codes for the chooser activities
    private static final int HOSPITAL_CHOSEN = 103;
    private static final int OPERATION_DESCRIPTION_CHOSEN = 104;
    private static final int CONSULTANT_CHOSEN = 105;
    private static final int PARTS_CHOSEN = 106;
    /**
     * Supervision and CEPOD results both come from the same generic chooser activity, so only
     * these two request codes tell them apart in onActivityResult.
     */
    private static final int SUPERVISION_CHOSEN = 107;
    private static final int CEPOD_CHOSEN = 108;

    /**
     * Takes the picked moment as the operation date and shows it in the short date format.
     * dateFormat must already have been set by onActivityCreated. The *Orig baseline is left
     * alone, so picking a different day counts as a change in hasChanged.
     */
    @Override
    public final void onDateSelected(final String fragmentTag, final Calendar calendar) {

        if (DATE_PICKER_FRAGMENT_TAG.equals(fragmentTag)) {

            this.operationDate = calendar.getTime();
            this.dateView.setText(this.dateFormat.format(this.operationDate));
        }
    }

    /**
     * Short date format for the device locale, set in onActivityCreated and used for every date
     * shown in dateView.
     */
    public DateFormat dateFormat = null;
    /**
     * Current operation date. It stays null when a loaded record has no stored OperationDate.
     */
    public Date operationDate = null;
    /**
     * Speciality code taken from the launching intent. It filters the speciality, hospital,
     * supervision and CEPOD lookups and keys the consultant and hospital preferences.
     */
    public String specialityCode = null;
    /**
     * Content uri of the record being edited. It is null for a new record, and it is set to null
     * for a duplicate once the duplicate has been loaded.
     */
    public Uri operationUri = null;
    /**
     * These ids hold provider row ids of the chosen items. isValid and save treat both null and
     * zero as not chosen.
     */
    public Long supervisionId = null;
    public Long cepodId = null;
    public Long operationId = null;
    public Long hospitalId = null;
    public Long consultantId = null;
    /**
     * Maps part id to involvement, both Integer, as read from the record's Parts rows or returned
     * by the parts chooser. It becomes null when a different operation is chosen.
     */
    public HashMap parts = null;
    /**
     * Set on the first onActivityCreated call, so later calls on the same instance neither reload
     * the fields nor overwrite what the user has edited.
     */
    public boolean loaded = false;

    /**
     * View references are bound in onCreateView. Every other method that reads them relies on that
     * having run first.
     */
    public TextView specialityView = null;
    public EditText patientIdField;
    public TextView dateView = null;
    public TextView supervisionView = null;
    public TextView cepodView = null;
    public TextView operationView;
    public TextView hospitalView;
    public TextView consultantView;
    /**
     * Enabled only while the current operation has at least one part, or as restored from saved
     * state.
     */
    public Button partsButton = null;
    public CheckBox privateCheckBox = null;
    public EditText notesField = null;
    public EditText complicationsField = null;

    /**
     * The *Orig fields hold the values as first loaded or defaulted. hasChanged compares
     * against them.
     */
    public String patientIdOrig = null;
    public Date operationDateOrig = null;
    public Long supervisionOrig = null;
    public Long cepodOrig = null;
    public Long operationOrig = null;
    public Long hospitalOrig = null;
    public Long consultantOrig = null;
    public HashMap partsOrig = null;
    /**
     * Boolean rather than boolean, so an unset baseline can be null. hasChanged treats null the
     * same as false.
     */
    public Boolean privateOrig = null;
    public String notesOrig = null;
    public String complicationsOrig = null;

    /**
     * Returns true at the first field found to differ from its baseline, checking in field order.
     * The age fragment has no baseline here: it counts as changed whenever its hasInput returns
     * true.
     */
    @Override
    public final boolean hasChanged() {

        if (ChangeDetector.textChanged(this.patientIdField, this.patientIdOrig)) return true;
        if (((AgeFormInput)this.getFragmentManager().findFragmentByTag(AGE_FRAGMENT_TAG)).hasInput()) return true;
        // A record stored without a date has neither date, which is no change.
        if (!ChangeDetector.areEqual(this.operationDate, this.operationDateOrig)) return true;
        if (ChangeDetector.longChanged(supervisionId, this.supervisionOrig)) return true;
        if (ChangeDetector.longChanged(cepodId, this.cepodOrig)) return true;
        if (ChangeDetector.longChanged(operationId, this.operationOrig)) return true;
        if (ChangeDetector.longChanged(hospitalId, this.hospitalOrig)) return true;
        if (ChangeDetector.longChanged(consultantId, this.consultantOrig)) return true;
        // Parts are compared by map equality. A null map against a non-null baseline is a change.
        // A different map object holding the same part-to-involvement pairs is not a change. An
        // empty map against a null baseline is a change, because equals(null) is false.
        if (this.parts == null) {
            if (this.partsOrig != null) return true;
        }
        else {
            if (!this.parts.equals(this.partsOrig)) return true;
        }
        // Together with the next check this treats a null privateOrig as unchecked. Checked
        // against a null or false baseline is a change, and unchecked against a true baseline is a
        // change.
        if (this.privateCheckBox.isChecked()) {
            if (this.privateOrig == null || !this.privateOrig) return true;
        }
        if (!this.privateCheckBox.isChecked()) {
            if (this.privateOrig != null && this.privateOrig) return true;
        }
        if (ChangeDetector.textChanged(this.notesField, this.notesOrig)) return true;
        if (ChangeDetector.textChanged(this.complicationsField, this.complicationsOrig)) return true;

        return false;
    }

    /**
     * Copies the form into operationValues and returns whatever saveOperation returns. An empty
     * patient id and unchosen ids leave their keys out of operationValues, whereas Private, Notes
     * and Complications are always put.
     */
    @Override
    public final Uri save(final ContentValues operationValues) {

        {
            final String patientId = this.patientIdField.getText().toString();
            // The age values are added by the age fragment itself on the next line, under keys it
            // chooses.
            if (patientId.length() != 0) operationValues.put("PatientId", patientId);
        }

        ((AgeFormInput)this.getFragmentManager().findFragmentByTag(AGE_FRAGMENT_TAG)).putValues(operationValues);
        // The date is stored in whole seconds. For example, a getTime() of 5,999 ms is put as 5,
        // and loading multiplies 5 back to 5,000 ms, so sub-second parts are dropped.
        if (this.operationDate != null) operationValues.put("OperationDate", this.operationDate.getTime() / 1000);
        // Zero is treated as "not chosen" here as well as null, which matches isValid.
        if (this.supervisionId != null && this.supervisionId != 0) operationValues.put("Supervision", this.supervisionId);
        if (this.cepodId != null && this.cepodId != 0) operationValues.put("Cepod", this.cepodId);
        if (this.operationId != null && this.operationId != 0) operationValues.put("Operation", this.operationId);
        if (this.hospitalId != null && this.hospitalId != 0) operationValues.put("Hospital", this.hospitalId);
        if (this.consultantId != null && this.consultantId != 0) operationValues.put("Consultant", this.consultantId);
        // Always put, so an unchecked box is written as false. Loading reads the column back as an
        // int and treats only 1 as checked.
        operationValues.put("Private", this.privateCheckBox.isChecked());

        // Empty text is stored as null, so clearing the field clears a stored value.
        {
            final String notes = this.notesField.getText().toString();
            operationValues.put("Notes", notes.length() > 0 ? notes : null);
        }

        {
            final String complications = this.complicationsField.getText().toString();
            operationValues.put("Complications", complications.length() > 0 ? complications : null);
        }

        // The parts map and speciality go to saveOperation separately from the ContentValues. The
        // uri is null for new and duplicated operations.
        return super.saveOperation(operationValues, this.operationUri, this.parts, this.specialityCode);
    }

    /**
     * Checks every required field instead of stopping at the first failure, so all missing fields
     * show their errors together. A field that passes has its error cleared, so markers left from
     * an earlier attempt disappear. Consultant, date, parts, private, notes and complications are
     * not checked here.
     */
    @Override
    public final boolean isValid() {

        boolean isValid = true;

        if (this.patientIdField.getText().toString().length() == 0) {
            this.patientIdField.setError("Missing patient id");
            isValid = false;
        }
        else {
            this.patientIdField.setError(null);
        }

        // Only the age fragment's validate result is folded into the overall answer. Any error
        // display for age is up to that fragment.
        if (!((AgeFormInput)this.getFragmentManager().findFragmentByTag(AGE_FRAGMENT_TAG)).validate()) {
            isValid = false;
        }

        if (this.operationId == null || this.operationId == 0) {
            this.operationView.setError("Missing operation");
            isValid = false;
        }
        else {
            this.operationView.setError(null);
        }

        if (this.hospitalId == null || this.hospitalId == 0) {
            this.hospitalView.setError("Missing hospital");
            isValid = false;
        }
        else {
            this.hospitalView.setError(null);
        }

        if (this.supervisionId == null || this.supervisionId == 0) {
            this.supervisionView.setError("Missing supervision");
            isValid = false;
        }
        else {
            this.supervisionView.setError(null);
        }

        if (this.cepodId == null || this.cepodId == 0) {
            this.cepodView.setError("Missing CEPOD");
            isValid = false;
        }
        else {
            this.cepodView.setError(null);
        }

        return isValid;
    }

    /**
     * Fills the form once per instance. Steps run in order: dateFormat is set before any date is
     * shown, either the record or the preferences are loaded, and the saved-state block runs last
     * so it overrides both. A new instance created after the activity is re-created has loaded
     * false, so it reloads from the provider and then applies the saved state.
     */
    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Extras come from the hosting activity's intent, not from this fragment's arguments.
        // getExtras must not be null here, because Speciality is read from it straight away.
        final Bundle args = getActivity().getIntent().getExtras();

        if (!this.loaded) {
            this.loaded = true;
            this.specialityCode = args.getString("Speciality");
            if (this.specialityCode == null) throw new RuntimeException("Speciality not supplied!");

            // Hide the fields listed for this speciality
            final Set<String> displayFields = DisplayFieldsCache.loadFields(this.specialityCode);
            DisplayField field = null;
            for (final String name : displayFields) {
                // Each listed name must be a key of OperationFieldsBasic.fieldsByName, and its
                // resourceId must be found in the activity's view tree, for the lookup and
                // setVisibility to succeed.
                field = (DisplayField) OperationFieldsBasic.fieldsByName.get(name);
                final View fieldView = getActivity().findViewById(field.resourceId);
                fieldView.setVisibility(View.GONE);
            }

            // Determine if Patient Id is to be made as alpha numeric or numeric only input
            final PatientIdEntryType patientEntryType = PatientIdEntryType.fromPreferences(getActivity());
            if (patientEntryType == PatientIdEntryType.ALPHANUMERIC) {
                this.patientIdField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
            else {
                this.patientIdField.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            this.getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);   // Provides up arrow navigation

            this.dateFormat = android.text.format.DateFormat.getDateFormat(getActivity()); // Short version

            // Looks up the speciality row by Name in order to show its LongName. When no row
            // matches, the speciality view keeps the text from the layout.
            Cursor cursor = getActivity().getContentResolver().query(
                TablesContentProvider.specialitiesUri,
                Speciality.columns,
                "Name=?",
                new String[] { this.specialityCode },
                null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    final String longname = cursor.getString(cursor.getColumnIndex("LongName"));
                    this.specialityView.setText(longname);
                }
            }
            finally { if (cursor != null) cursor.close(); }

            // An operation uri in the extras means an existing record is being edited. If
            // Duplicate is also true, the record is loaded and then detached from its uri.
            this.operationUri = args.getParcelable("vnd.android.cursor.item/operation");
            final boolean duplicate = args.getBoolean("Duplicate", false);

            if (this.operationUri != null) {
                // The one row from this query supplies the patient id, age, date, chooser ids, the
                // operation, hospital and consultant labels, private, notes and complications.
                cursor = getActivity().getContentResolver().query(this.operationUri, OperationProjection.PROJECTION, null, null, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {

                        final String patientId = cursor.getString(cursor.getColumnIndex("PatientId"));
                        this.patientIdField.setText(patientId);
                        this.patientIdOrig = patientId;  // INITIAL

                        // The age fragment is added only when none is already registered under the
                        // tag. A retained one survives re-creation, and this check keeps a second
                        // one from being stacked on top of it.
                        if (this.getFragmentManager().findFragmentByTag(AGE_FRAGMENT_TAG) == null) {
                            final long dob = cursor.getLong(cursor.getColumnIndex("DateOfBirth"));
                            Fragment ageFragment;
                            // A DateOfBirth of 0 means the record holds an age in years and
                            // months, so those two columns seed a YearsMonthsFragment. Any other
                            // value seeds an AgeFormFragment with that birth date.
                            if (dob == 0L) {
                                final Integer ageYears = CatalogUtils.getIntegerColumn(cursor, "AgeYears");
                                final Integer ageMonths = CatalogUtils.getIntegerColumn(cursor, "AgeMonths");
                                ageFragment = new YearsMonthsFragment();
                                final Bundle ageArgs = new Bundle();
                                ageArgs.putInt("age_years", ageYears);
                                ageArgs.putInt("age_months", ageMonths);
                                ageFragment.setArguments(ageArgs);
                            }
                            else {
                                ageFragment = new AgeFormFragment(0);
                                final Bundle ageArgs = new Bundle();
                                ageArgs.putLong("DateOfBirth", dob);
                                ageFragment.setArguments(ageArgs);
                            }
                            // Retaining the age fragment keeps its instance and its entered values
                            // across activity re-creation. That is why the tag lookup above can
                            // find it again.
                            ageFragment.setRetainInstance(true);
                            final FragmentTransaction ft = this.getFragmentManager().beginTransaction();
                            ft.add(R.id.fragment_placeholder, ageFragment, AGE_FRAGMENT_TAG);
                            ft.commit();
                        }

                        // OperationDate may be null. In that case operationDate and its baseline
                        // stay null, and dateView keeps its layout text until a date is picked.
                        final Long operationDate = CatalogUtils.getLongColumn(cursor, "OperationDate");
                        if (operationDate != null) {
                            this.operationDate = new Date(operationDate.longValue() * 1000L);
                            this.operationDateOrig = this.operationDate; // INITIAL
                            this.dateView.setText(this.dateFormat.format(this.operationDate));
                        }

                        // The supervision id comes from the record row, but its label needs a
                        // second query by id against the supervision codes table. If that row is
                        // missing, the id is still kept and the view keeps its layout text.
                        this.supervisionId = CatalogUtils.getLongColumn(cursor, "Supervision");
                        this.supervisionOrig = this.supervisionId; // INITIAL
                        if (this.supervisionId != null) {
                            final Uri supervisionUri = CatalogUtils.buildUriWithLong(new StringBuilder().append(TablesContentProvider.supervisionCodesUri).append("/"), this.supervisionId);
                            final String[] projection = { "_id", "Text" };
                            Cursor supervisionChosen = null;
                            try {
                                supervisionChosen = getActivity().getContentResolver().query(supervisionUri, projection, null, null, null);
                                if (supervisionChosen != null && supervisionChosen.moveToFirst()) {
                                    final String supervisionText = supervisionChosen.getString(supervisionChosen.getColumnIndex("Text"));
                                    this.supervisionView.setText(supervisionText);
                                }
                            }
                            finally { if (supervisionChosen != null) supervisionChosen.close(); }
                        }

                        // Same pattern as supervision: the id comes from the record, and the Name
                        // label comes from a lookup in the CEPOD table by that id.
                        this.cepodId = CatalogUtils.getLongColumn(cursor, "Cepod");
                        this.cepodOrig = this.cepodId; // INITIAL
                        if (this.cepodId != null) {
                            final Uri cepodUri = CatalogUtils.buildUriWithLong(new StringBuilder().append(TablesContentProvider.cepodsUri).append("/"), this.cepodId);
                            final String[] projection = { "_id", "Name" };
                            Cursor cepodChosen = null;
                            try {
                                cepodChosen = getActivity().getContentResolver().query(cepodUri, projection, null, null, null);
                                if (cepodChosen != null && cepodChosen.moveToFirst()) {
                                    final String cepodName = cepodChosen.getString(cepodChosen.getColumnIndex("Name"));
                                    this.cepodView.setText(cepodName);
                                }
                            }
                            finally { if (cepodChosen != null) cepodChosen.close(); }
                        }

                        // Unlike supervision and CEPOD, the operation's label comes from the
                        // record's own Description column. The extra query is only there to count
                        // the operation's parts and enable the parts button when the count is
                        // above zero.
                        this.operationOrig = CatalogUtils.getLongColumn(cursor, "Operation"); // INITIAL
                        if (this.operationOrig != null) {
                            this.operationId  = this.operationOrig;
                            final String displayString = cursor.getString(cursor.getColumnIndex("Description"));
                            this.operationView.setText(displayString);
                            final String[] projection = { "od._id", "Description", "count(op.PartId) as PartsCount" };
                            Cursor chosen = null;
                            try {
                                chosen = getActivity().getContentResolver().query(Uri.parse(TablesContentProvider.operationDescriptionsUri + "/" + this.operationOrig), projection, null, null, null);
                                if (chosen != null && chosen.moveToFirst()) {
                                    final int partsCount = chosen.getInt(chosen.getColumnIndex("PartsCount"));
                                    this.partsButton.setEnabled(partsCount > 0);
                                }
                            }
                            finally { if (chosen != null) chosen.close(); }
                        }

                        // The hospital label is the record row's Name column, so no separate
                        // lookup is needed.
                        this.hospitalOrig = CatalogUtils.getLongColumn(cursor, "Hospital"); // INITIAL
                        if (this.hospitalOrig != null) {
                            this.hospitalId  = this.hospitalOrig;
                            final String hospitalText = cursor.getString(cursor.getColumnIndex("Name"));
                            this.hospitalView.setText(hospitalText);
                        }

                        // A null Consultant column shows UNKNOWN and leaves consultantId, and
                        // therefore its baseline, null.
                        if (!cursor.isNull(cursor.getColumnIndex("Consultant"))) {
                            this.consultantId = CatalogUtils.getLongColumn(cursor, "Consultant");
                            final String displayString = cursor.getString(cursor.getColumnIndex("DisplayString"));
                            this.consultantView.setText(displayString);
                        }
                        else {
                            this.consultantView.setText("UNKNOWN");
                        }
                        this.consultantOrig = this.consultantId; // INITIAL

                        Cursor partsCursor = null;
                        try {
                            // Each row of the record's Parts sub-uri becomes one map entry keyed
                            // by PartId, so a repeated PartId keeps the involvement of the last
                            // such row. With no rows the map is empty rather than null, because
                            // isAfterLast is true for an empty cursor.
                            this.parts = new HashMap<Integer, Integer>();
                            partsCursor = getActivity().getContentResolver().query(
                                this.operationUri.buildUpon().appendPath("Parts").build(),
                                DeviceIdProvider.partsColumns,
                                null,
                                null,
                                null);
                            partsCursor.moveToFirst();
                            while (!partsCursor.isAfterLast()) {
                                final Integer partId = partsCursor.getInt(partsCursor.getColumnIndex("PartId"));
                                final Integer partInvolvement = partsCursor.getInt(partsCursor.getColumnIndex("PartInvolvement"));
                                this.parts.put(partId, partInvolvement);
                                partsCursor.moveToNext();
                            }
                            // The baseline refers to the same map object as parts. Later choices
                            // replace parts with a new map or with null instead of editing this
                            // one, so the baseline stays as loaded.
                            this.partsOrig = this.parts; // INITIAL
                        }
                        finally { if (partsCursor != null) partsCursor.close(); }

                        // Only a stored 1 checks the box. Any other value, such as 0, leaves the
                        // box as the layout set it, and the baseline is read back from the box
                        // itself.
                        final Integer priv = cursor.getInt(cursor.getColumnIndex("Private"));
                        if (priv != null && priv.equals(1)) this.privateCheckBox.setChecked(true);
                        this.privateOrig = this.privateCheckBox.isChecked(); // INITIAL

                        // Notes and complications are taken from the record as they are, including
                        // null, and become their baselines. save writes them back as null when the
                        // field is empty.
                        final String notes = cursor.getString(cursor.getColumnIndex("Notes"));
                        this.notesField.setText(notes);
                        this.notesOrig = notes; // INITIAL

                        final String complications = cursor.getString(cursor.getColumnIndex("Complications"));
                        this.complicationsField.setText(complications);
                        this.complicationsOrig = complications; // INITIAL
                    }
                }
                finally { if (cursor != null) cursor.close(); }

                // Dropping the uri after loading makes saveOperation write a new row. The loaded
                // values still count as the baseline for change detection.
                if (duplicate) this.operationUri = null; // If we are duplicating, treat it as a new op
            }
            else { // New operation
                if (this.getFragmentManager().findFragmentByTag(AGE_FRAGMENT_TAG) == null) {
                    Fragment ageFragment;
                    // For a new record, the kind of age input follows the age entry mode setting.
                    // Any mode other than 1 gets the birth-date form.
                    final int ageEntryMode = CatalogUtils.getAgeEntryMode(getActivity());
                    if (ageEntryMode == 1) { // years and months entry
                        ageFragment = new YearsMonthsFragment();
                    }
                    else {
                        ageFragment = new AgeFormFragment(0);
                    }
                    ageFragment.setRetainInstance(true);
                    final FragmentTransaction ft = this.getFragmentManager().beginTransaction();
                    ft.add(R.id.fragment_placeholder, ageFragment, AGE_FRAGMENT_TAG);
                    ft.commit();
                }

                // A new record's date defaults to getLastOpDate, and the same value becomes its
                // baseline, so leaving the date untouched is not a change.
                this.operationDate = getLastOpDate();
                this.operationDateOrig = this.operationDate; // INITIAL
                this.dateView.setText(this.dateFormat.format(this.operationDate));

                // Consultant Preference
                final String consultGenMedNum = ConsultantPrefs.getConsultant(this.specialityCode);
                // The stored preference is matched against GMNum in the consultants table. When
                // there is no preference or no row matches, consultantId stays null and the view
                // shows UNKNOWN.
                if (consultGenMedNum != null) {
                    final String[] projection = { "_id", "DisplayString" };
                    Cursor consultantCursor = null;
                    try {
                        consultantCursor = getActivity().getContentResolver().query(
                            UserSettingsContentProvider.consultantsUri,
                            projection,
                            "GMNum=?",
                            new String[] { consultGenMedNum },
                            null);
                        if (consultantCursor != null && consultantCursor.moveToFirst()) {
                            final long consultantId = consultantCursor.getLong(consultantCursor.getColumnIndex("_id"));
                            final String displayString = consultantCursor.getString(consultantCursor.getColumnIndex("DisplayString"));
                            this.consultantId = consultantId;
                            this.consultantOrig = this.consultantId; // INITIAL
                            this.consultantView.setText(displayString);
                        }
                        else {
                            this.consultantView.setText("UNKNOWN");
                        }
                    }
                    finally { if (consultantCursor != null) consultantCursor.close(); }
                }
                else {
                    this.consultantView.setText("UNKNOWN");
                }

                // A stored value of -1 means no hospital preference. Otherwise the row is looked
                // up by speciality and HospitalId, and the row's _id, not the preference value
                // itself, becomes hospitalId. When nothing matches, hospitalId stays null and the
                // view keeps its layout text.
                final int hospitalid = HospitalPrefs.getHospital(this.specialityCode);
                if (hospitalid != -1) {
                    final String[] projection = { "_id", "Name" };
                    Cursor hospitalCursor = null;
                    try {
                        hospitalCursor = getActivity().getContentResolver().query(
                            TablesContentProvider.hospitalsUri,
                            projection,
                            "Speciality=? AND HospitalId=?",
                            new String[] { this.specialityCode, Integer.toString(hospitalid) },
                            null);
                        if (hospitalCursor != null && hospitalCursor.moveToFirst()) {
                            final long hospitalId = hospitalCursor.getLong(hospitalCursor.getColumnIndex("_id"));
                            final String name = hospitalCursor.getString(hospitalCursor.getColumnIndex("Name"));
                            this.hospitalId = hospitalId;
                            this.hospitalOrig = this.hospitalId; // INITIAL
                            this.hospitalView.setText(name);
                        }
                    }
                    finally { if (hospitalCursor != null) hospitalCursor.close(); }
                }
            }

            // A restored state overrides what was just read from the provider or prefs; the chooser
            // labels come back with the views' own state.
            if (savedInstanceState != null) {
                // These keys are written only when the value was non-null, so a missing key reads
                // back as null.
                final Long opDate = (Long)savedInstanceState.get("OperationDate");
                if (opDate != null) {
                    this.operationDate = new Date(opDate.longValue());
                }
                this.supervisionId = (Long)savedInstanceState.get("Supervision");
                this.cepodId = (Long)savedInstanceState.get("Cepod");
                this.operationId = (Long)savedInstanceState.get("Operation");
                this.hospitalId = (Long)savedInstanceState.get("Hospital");
                this.consultantId = (Long)savedInstanceState.get("Consultant");
                this.parts = (HashMap)savedInstanceState.getSerializable("Parts");
                // The flag saved from the button is applied again here, after the loading code
                // above may already have set it from the part count.
                this.partsButton.setEnabled(savedInstanceState.getBoolean("PartsEnabled"));
                this.patientIdOrig = savedInstanceState.getString("PatientIdOrig");
                final Long opDateOrig = (Long)savedInstanceState.get("OperationDateOrig");
                if (opDateOrig != null) {
                    this.operationDateOrig = new Date(opDateOrig.longValue());
                }
                this.supervisionOrig = (Long)savedInstanceState.get("SupervisionOrig");
                this.cepodOrig = (Long)savedInstanceState.get("CepodOrig");
                this.operationOrig = (Long)savedInstanceState.get("OperationOrig");
                this.hospitalOrig = (Long)savedInstanceState.get("HospitalOrig");
                this.consultantOrig = (Long)savedInstanceState.get("ConsultantOrig");
                this.partsOrig = (HashMap)savedInstanceState.getSerializable("PartsOrig");
                // getBoolean returns false when the key is absent, so a baseline that was null
                // comes back as false. hasChanged treats those two the same.
                this.privateOrig = savedInstanceState.getBoolean("PrivateOrig");
                this.notesOrig = savedInstanceState.getString("NotesOrig");
                this.complicationsOrig = savedInstanceState.getString("ComplicationsOrig");
            }
        }
    }

    /**
     * Each branch acts only on RESULT_OK, so a cancelled chooser leaves the current choice in
     * place. The returned item is queried again to get both its _id and its display text. None of
     * the branches touch the *Orig baseline, so each new choice shows up in hasChanged.
     */
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == HOSPITAL_CHOSEN) {

            if (resultCode == Activity.RESULT_OK) {
                final Bundle args = data.getExtras();
                final Uri uri = args.getParcelable("vnd.android.cursor.item/Hospitals");
                final String[] projection = { "_id", "Name" };
                try (final Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null)) {
                    // When the returned uri matches no row, the previous hospital id and label
                    // stay as they were.
                    if (cursor != null && cursor.moveToFirst()) {
                        final long hospitalId = cursor.getLong(cursor.getColumnIndex("_id"));
                        final String name = cursor.getString(cursor.getColumnIndex("Name"));
                        this.hospitalId = hospitalId;
                        this.hospitalView.setText(name);
                    }
                } // end try
            }
        }
        else if (requestCode == OPERATION_DESCRIPTION_CHOSEN) {

            if (resultCode == Activity.RESULT_OK) {
                final Bundle args = data.getExtras();
                final Uri uri = args.getParcelable("vnd.android.cursor.item/OperationDescriptions");
                final String[] projection = { "od._id", "Description", "count(op.PartId) as PartsCount" };
                try (final Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        final long operationId = cursor.getLong(cursor.getColumnIndex("_id"));
                        final String description = cursor.getString(cursor.getColumnIndex("Description"));
                        final int partsCount = cursor.getInt(cursor.getColumnIndex("PartsCount"));
                        // The parts picked for another operation do not belong to this one.
                        if (ChangeDetector.longChanged(operationId, this.operationId)) this.parts = null;
                        // Choosing the same operation again keeps the parts picked so far, because
                        // parts are dropped only when the id differs. For example, going from id
                        // 12 to 12 keeps the map, while going from 12 to 15 nulls it.
                        this.operationId  = operationId;
                        this.operationView.setText(description);
                        // The button follows the new operation's part count: a count of 0 disables
                        // it, and any positive count enables it.
                        this.partsButton.setEnabled(partsCount > 0);
                    }
                } // end try
            }
        }
        else if (requestCode == CONSULTANT_CHOSEN) {

            if (resultCode == Activity.RESULT_OK) {
                final Bundle args = data.getExtras();
                final Uri uri = args.getParcelable("vnd.android.cursor.item/Consultants");
                final String[] projection = { "_id", "DisplayString" };
                try (final Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        final long consultantId = cursor.getLong(cursor.getColumnIndex("_id"));
                        final String displayString = cursor.getString(cursor.getColumnIndex("DisplayString"));
                        this.consultantId = consultantId;
                        this.consultantView.setText(displayString);
                    }
                } // end try
            }
        }
        else if (requestCode == PARTS_CHOSEN) {

            if (resultCode == Activity.RESULT_OK) {
                // The returned map replaces parts outright, even with the same contents.
                // hasChanged compares maps by equality, so identical contents still do not count
                // as a change.
                this.parts = (HashMap)data.getExtras().getSerializable("Parts");
            }
        }
        else if (requestCode == SUPERVISION_CHOSEN) {

            if (resultCode == Activity.RESULT_OK) {
                final Bundle extras = data.getExtras();
                final StringBuilder builder = new StringBuilder();
                // The chooser returns the chosen row's id under ChosenId. That id is appended to
                // the table uri, after a slash, to form the item uri queried below.
                final Uri supervisionUri = CatalogUtils.buildUriWithBundleLong(builder, TablesContentProvider.supervisionCodesUri, "/", extras, "ChosenId");
                final String[] projection = { "_id", "Text" };
                try (final Cursor supervisionChosen = getActivity().getContentResolver().query(supervisionUri, projection, null, null, null))  {
                    if (supervisionChosen != null && supervisionChosen.moveToFirst()) {
                        final long supervisionId = supervisionChosen.getLong(supervisionChosen.getColumnIndex("_id"));
                        final String supervisionText = supervisionChosen.getString(supervisionChosen.getColumnIndex("Text"));
                        this.supervisionId = supervisionId;
                        this.supervisionView.setText(supervisionText);
                    }
                }
            }
        }
        else if (requestCode == CEPOD_CHOSEN) {

            if (resultCode == Activity.RESULT_OK) {
                final Bundle extras = data.getExtras();
                final StringBuilder builder = new StringBuilder();
                // Built the same way as the supervision uri, from the CEPOD table uri and the
                // ChosenId extra.
                final Uri cepodUri = CatalogUtils.buildUriWithBundleLong(builder, TablesContentProvider.cepodsUri, "/", extras, "ChosenId");
                final String[] projection = { "_id", "Name" };
                try (final Cursor cepodChosen = getActivity().getContentResolver().query(cepodUri, projection, null, null, null)) {
                    if (cepodChosen != null && cepodChosen.moveToFirst()) {
                        final long cepodId = cepodChosen.getLong(cepodChosen.getColumnIndex("_id"));
                        final String cepodName = cepodChosen.getString(cepodChosen.getColumnIndex("Name"));
                        this.cepodId = cepodId;
                        this.cepodView.setText(cepodName);
                    }
                }
            }
        }
    }

    /**
     * Inflates the plastic layout and caches its views in fields. It sets no values except the
     * parts button's enabled state, because onActivityCreated fills the rest afterwards.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View layoutView = inflater.inflate(R.layout.plastic, container, false);

        this.specialityView = (TextView)layoutView.findViewById(R.id.tv_speciality);
        this.patientIdField = (EditText)layoutView.findViewById(R.id.et_patientid);
        this.dateView = (TextView)layoutView.findViewById(R.id.tv_op_date);
        this.supervisionView = (TextView)layoutView.findViewById(R.id.tv_supervision);
        this.cepodView = (TextView)layoutView.findViewById(R.id.tv_cepod);
        this.operationView = (TextView)layoutView.findViewById(R.id.tv_operation);
        this.hospitalView = (TextView)layoutView.findViewById(R.id.tv_hospital);
        this.consultantView = (TextView)layoutView.findViewById(R.id.tv_consultant);
        this.partsButton = (Button)layoutView.findViewById(R.id.parts_button);
        // The button starts disabled until an operation with parts is loaded or chosen, or as it
        // was before the fragment's views were re-created.
        this.partsButton.setEnabled(savedInstanceState != null && savedInstanceState.getBoolean("PartsEnabled"));
        this.privateCheckBox = (CheckBox)layoutView.findViewById(R.id.cb_private);
        this.notesField = (EditText)layoutView.findViewById(R.id.et_notes);
        this.complicationsField = (EditText)layoutView.findViewById(R.id.et_complications);

        return layoutView;
    }

    /**
     * Writes each nullable value only when it is non-null, so a missing key reads back as null in
     * onActivityCreated. Dates go in as milliseconds here, not the seconds used in storage, so
     * 5,999 ms survives exactly. The current patient id, notes, complications and private values
     * are not written here; their EditText and CheckBox views keep their own state.
     */
    @Override
    public final void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);

        if (this.operationDate != null) outState.putLong("OperationDate", this.operationDate.getTime());
        if (this.supervisionId != null) outState.putLong("Supervision", this.supervisionId);
        if (this.cepodId != null) outState.putLong("Cepod", this.cepodId);
        if (this.operationId != null) outState.putLong("Operation", this.operationId);
        if (this.hospitalId != null) outState.putLong("Hospital", this.hospitalId);
        if (this.consultantId != null) outState.putLong("Consultant", this.consultantId);
        if (this.parts != null) outState.putSerializable("Parts", this.parts);
        // Always written, and read both in onCreateView and in onActivityCreated.
        outState.putBoolean("PartsEnabled", this.partsButton.isEnabled());
        if (this.patientIdOrig != null) outState.putString("PatientIdOrig", this.patientIdOrig);
        if (this.operationDateOrig != null) outState.putLong("OperationDateOrig", this.operationDateOrig.getTime());
        if (this.supervisionOrig != null) outState.putLong("SupervisionOrig", this.supervisionOrig);
        if (this.cepodOrig != null) outState.putLong("CepodOrig", this.cepodOrig);
        if (this.operationOrig != null) outState.putLong("OperationOrig", this.operationOrig);
        if (this.hospitalOrig != null) outState.putLong("HospitalOrig", this.hospitalOrig);
        if (this.consultantOrig != null) outState.putLong("ConsultantOrig", this.consultantOrig);
        if (this.partsOrig != null) outState.putSerializable("PartsOrig", this.partsOrig);
        if (this.privateOrig != null) outState.putBoolean("PrivateOrig", this.privateOrig);
        if (this.notesOrig != null) outState.putString("NotesOrig", this.notesOrig);
        if (this.complicationsOrig != null) outState.putString("ComplicationsOrig", this.complicationsOrig);
    }

    /**
     * Dispatches a tap by view id. Each branch first clears focus from whichever view holds it,
     * then either starts a chooser for a result or shows the date picker. When a current choice is
     * set, it is passed along as an extra.
     */
    @Override
    public void onSelected(final View view) {

        final int viewId = view.getId();

        if (viewId == R.id.tv_operation) {
            final View v = view.getRootView().findFocus();
            if (v != null)v.clearFocus();

            final Intent i = new Intent(getActivity(), OperationsLevel1Activity.class);
            i.putExtra("Speciality", this.specialityCode);
            // Only a chosen operation is passed, as its item uri under OpDescriptionUri. The
            // speciality is always passed.
            if (this.operationId != null) {
                final StringBuilder uriPrefix = new StringBuilder().append(TablesContentProvider.operationDescriptionsUri).append("/");
                CatalogUtils.putUriExtra(uriPrefix, this.operationId, i, "OpDescriptionUri");
            }
            startActivityForResult(i, OPERATION_DESCRIPTION_CHOSEN);
        }
        else if (viewId == R.id.tv_hospital) {
            final View v = view.getRootView().findFocus();
            if (v != null)v.clearFocus();

            final Intent i = new Intent(getActivity(), DisplayHospitalsLevel1Activity.class);
            i.putExtra("Speciality", this.specialityCode);
            if (this.hospitalId != null) {
                final StringBuilder uriPrefix = new StringBuilder().append(TablesContentProvider.hospitalsUri).append("/");
                CatalogUtils.putUriExtra(uriPrefix, this.hospitalId, i, "HospitalUri");
            }
            startActivityForResult(i, HOSPITAL_CHOSEN);
        }
        else if (viewId == R.id.tv_op_date) {
            final View v = view.getRootView().findFocus();
            if (v != null)v.clearFocus();

            // A record stored without a date opens the picker at the default date. The fragment's
            // tag is passed on, presumably so the selection can be routed back.
            final DatePickerFragment dateFragment = DatePickerFragment.newInstance((this.operationDate != null ? this.operationDate : getLastOpDate()).getTime(), getTag());
            dateFragment.show(getFragmentManager(), DATE_PICKER_FRAGMENT_TAG);
        }
        else if (viewId == R.id.tv_consultant) {
            final View v = view.getRootView().findFocus();
            if (v != null)v.clearFocus();

            // The consultant chooser gets no speciality extra, unlike the operation and hospital
            // choosers, only the current consultant's item uri when one is set.
            final Intent i = new Intent(getActivity(), ConsultantChooserActivity.class);
            if (this.consultantId != null) {
                final StringBuilder uriPrefix = new StringBuilder().append(UserSettingsContentProvider.consultantsUri).append("/");
                CatalogUtils.putUriExtra(uriPrefix, this.consultantId, i, "vnd.android.cursor.item/Consultants");
            }
            startActivityForResult(i, CONSULTANT_CHOSEN);
        }
        else if (viewId == R.id.parts_button) {
            final View v = view.getRootView().findFocus();
            if (v != null)v.clearFocus();

            // The parts chooser gets the current operation's item uri and the current map, which
            // may be null. Its result comes back whole under Parts and replaces the map.
            final Intent i = new Intent(getActivity(), OperationPartsActivity.class);
            final StringBuilder uriPrefix = new StringBuilder().append(TablesContentProvider.operationDescriptionsUri).append("/");
            CatalogUtils.putUriExtra(uriPrefix, this.operationId, i, "vnd.android.cursor.item/OperationDescriptions");
            i.putExtra("Parts", this.parts);
            startActivityForResult(i, PARTS_CHOSEN);
        }
        else if (viewId == R.id.tv_supervision) {
            final View v = view.getRootView().findFocus();
            if (v != null)v.clearFocus();

            final UserInfo user = AccountStore.getUserInfo(getActivity());
            // The user's grade decides which Class value is left out of the supervision list.
            // Grade CON excludes T, and any other grade, or no stored user, excludes C.
            final String classExclude = (user != null && user.m_grade.equals("CON")) ? "T" : "C";
            final Intent i = new Intent(getActivity(), SimpleParamChooserActivity.class);
            // SimpleParamChooserActivity takes the table uri, projection, sort order, selection
            // and display column as extras, so the same activity serves the CEPOD list below.
            i.putExtra("uri", TablesContentProvider.supervisionCodesUri);
            i.putExtra("projection", AccountStore.supervisionProjection);
            i.putExtra("sortOrder", "SupervisionId");
            i.putExtra("selectionString", "Speciality=? AND Class!=?");
            i.putExtra("selectionArgs", new String[] { this.specialityCode, classExclude });
            i.putExtra("DisplayColumn", "Text");
            if (this.supervisionId != null) i.putExtra("CurrentId", this.supervisionId);
            this.startActivityForResult(i, SUPERVISION_CHOSEN);
        }
        else if (viewId == R.id.tv_cepod) {
            final View v = view.getRootView().findFocus();
            if (v != null)v.clearFocus();

            final Intent i = new Intent(getActivity(), SimpleParamChooserActivity.class);
            i.putExtra("uri", TablesContentProvider.cepodsUri);
            i.putExtra("projection", ChangeDetector.cepodProjection);
            i.putExtra("sortOrder", "DisplayOrder");
            // Only CepodId values 3 and 4 for this speciality are offered, sorted by DisplayOrder,
            // with the Name column shown.
            i.putExtra("selectionString", "Speciality=? AND CepodId IN (3,4)");
            i.putExtra("selectionArgs", new String[] { this.specialityCode });
            i.putExtra("DisplayColumn", "Name");
            if (this.cepodId != null) i.putExtra("CurrentId", this.cepodId);
            this.startActivityForResult(i, CEPOD_CHOSEN);
        }
    }
}
