/*
 * Drives an Android form for a single operation record. It fills the views from a stored row, from
 * per-speciality defaults, or from saved instance state, then lets the user change values through
 * chooser activities and a date picker, and finally turns the form into ContentValues for
 * saveOperation. onCreateView binds the views, onActivityCreated loads data once per instance and
 * then lets saved state override it, and onSaveInstanceState writes those same keys back. Each
 * editable value has a current field and an ...Orig field: hasChanged compares the pairs, isValid
 * marks missing fields, and save writes the current values. Age entry is delegated to a child
 * fragment tagged "AgeFragment", which hasChanged, isValid and save all expect to exist.
 */
package app.ui.operation;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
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
import app.telterex.OperationFieldsPba;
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
 * All form state lives in public fields, so the lifecycle callbacks, the chooser results and the
 * hasChanged, isValid and save calls all read and write the same values instead of passing them
 * around. The class implements DateSelectionListener so the operation date picker can report the
 * chosen date back through onDateSelected.
 */
public final class OrthoOperationFragment
        extends BaseOperationFragment
        implements DateSelectionListener
{

    /**
     * Read from the intent extra "Speciality" and required. It keys the speciality long-name
     * query, the display-field cache, the consultant and hospital preferences and the chooser
     * selection arguments, and it is passed on to saveOperation.
     */
    public String speciality = null;

    /**
     * Set to the loaded row's uri only when the intent did not ask for a duplicate. It stays null
     * for a new record and for a duplicate, and save hands whichever value it holds to
     * saveOperation.
     */
    public Uri operationUri = null;

    /**
     * Locale date format, created in onActivityCreated. Every date label uses it, so
     * onDateSelected and the loading code must not run before it is set.
     */
    public DateFormat _dateFormat = null;

    /* View objects */
    public TextView specialityView = null;
    /**
     * These references are filled in onCreateView, and every later method dereferences them, so
     * none of those methods may run before the view exists.
     */
    public EditText patientIdInput = null;
    public TextView operationDateView = null;
    public TextView supervisionView = null;
    public TextView cepodView = null;
    public TextView asaGradeView = null;
    public TextView operationView = null;
    public TextView hospitalView = null;
    public TextView consultantView = null;
    /**
     * Its enabled state is form state in its own right. It follows the part count of the loaded or
     * chosen operation and is saved and restored under "PartsEnabled".
     */
    public Button partsButton = null;
    /**
     * The checked states are written to the row as booleans and compared with the Boolean
     * originals in hasChanged.
     */
    public CheckBox privateCheck = null;
    public CheckBox pbaCheck = null;
    public CheckBox ewtrCheck = null;
    public CheckBox outOfHoursCheck = null;
    public CheckBox nhsCheck = null;
    public EditText notesInput = null;
    public EditText complicationsInput = null;

    /* Current (to be saved) values for every dynamic element */
    public Date operationDate = null;
    /**
     * Row ids picked through chooser activities; null means nothing is chosen yet. isValid and
     * save treat 0 the same as null, so 0 never counts as a real choice.
     */
    public Long supervisionId = null;
    public Long cepodId = null;
    public Long asaGradeId = null;
    public Long operationId = null;
    public Long hospitalId = null;
    public Long consultantId = null;
    /**
     * Maps part id to involvement value. It is loaded from the operation's "Parts" sub-uri,
     * replaced by the parts activity result (request 106), and cleared to null when a different
     * operation is chosen. It is sent both to the parts activity and to saveOperation.
     */
    public HashMap<Integer, Integer> partsMap = null;

    /* For change-detection */
    public String patientIdOrig = null;
    /**
     * The ...Orig values hold what the form started with, either loaded from the row or set from
     * defaults for a new record. hasChanged compares them with the current values, and they
     * survive recreation through onSaveInstanceState.
     */
    public Date operationDateOrig = null;
    public Long supervisionIdOrig = null;
    public Long cepodIdOrig = null;
    public Long asaGradeIdOrig = null;
    public Long operationIdOrig = null;
    public Long hospitalIdOrig = null;
    public Long consultantIdOrig = null;
    /**
     * Stays null for a new record, because parts are only read when an existing row is loaded;
     * hasChanged then reports a change only once partsMap becomes non-null.
     */
    public HashMap<Integer, Integer> partsOrig = null;
    /**
     * Set from the checkbox state after loading rather than from the raw column, so the original
     * is whatever the user first saw. These stay null when no row was loaded.
     */
    public Boolean privateOrig = null;
    public Boolean pbaOrig = null;
    public Boolean ewtrOrig = null;
    public Boolean outOfHoursOrig = null;
    public Boolean nhsOrig = null;
    public String notesOrig = null;
    public String complicationsOrig = null;

    /**
     * Makes the loading block in onActivityCreated run only once per fragment instance.
     * Saved-state restoration sits inside that same block, so it also runs only on that first
     * call.
     */
    public boolean _initialized = false;


    /**
     * Only inflates and binds views; it loads no data, because onActivityCreated needs the
     * activity's intent and its layout to do that.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.ortho, container, false);

        specialityView = (TextView) view
                .findViewById(R.id.tv_speciality);

        patientIdInput = (EditText) view
                .findViewById(R.id.et_patientid);

        operationDateView = (TextView) view
                .findViewById(R.id.tv_op_date);

        supervisionView = (TextView) view
                .findViewById(R.id.tv_supervision);

        cepodView = (TextView) view
                .findViewById(R.id.tv_cepod);

        asaGradeView = (TextView) view
                .findViewById(R.id.tv_asagrade);

        operationView = (TextView) view
                .findViewById(R.id.tv_operation);

        hospitalView = (TextView) view
                .findViewById(R.id.tv_hospital);

        consultantView = (TextView) view
                .findViewById(R.id.tv_consultant);

        partsButton = (Button) view
                .findViewById(R.id.parts_button);
        // On first creation there is no saved state, so the button starts disabled. It is enabled
        // later only when the loaded or chosen operation has at least one part. After recreation
        // it takes back the value that onSaveInstanceState stored.
        partsButton.setEnabled(savedInstanceState != null && savedInstanceState.getBoolean("PartsEnabled"));

        privateCheck = (CheckBox) view
                .findViewById(R.id.cb_private);

        pbaCheck = (CheckBox) view
                .findViewById(R.id.cb_pba);

        ewtrCheck = (CheckBox) view
                .findViewById(R.id.cb_ewtr);

        outOfHoursCheck = (CheckBox) view
                .findViewById(R.id.cb_outofhours);

        nhsCheck = (CheckBox) view
                .findViewById(R.id.cb_nhs);

        notesInput = (EditText) view
                .findViewById(R.id.et_notes);
        complicationsInput = (EditText) view
                .findViewById(R.id.et_complications);

        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState)
    {
        // The base class runs first, so anything it sets up is ready before this fragment loads
        // its fields.
        super.onActivityCreated(savedInstanceState);

        // When true, the row is loaded into the form but operationUri stays null, so the save goes
        // to saveOperation without the original row's uri.
        boolean duplicate = false;
        // One cursor variable is reused for several queries below. Each use closes it before the
        // variable is reassigned.
        Cursor cursor = null;

        // The intent extras must be present, because bundle is dereferenced straight away to read
        // "Speciality".
        Bundle bundle = getActivity().getIntent().getExtras();

        /*
         * We're potentially re-entered here by the system (i.e. Android); we
         * must only load fields initially, not if they were saved
         */
        if (!_initialized) {
            _initialized = true;

            // A missing speciality throws, so the starting activity must always supply it.
            speciality = bundle.getString("Speciality");
            if (speciality == null)
                throw new RuntimeException("Speciality not supplied!");

            /* Hide any fields marked to be hidden */
            Set<String> displayFields = DisplayFieldsCache.loadFields(speciality);
            // Each cached field name is looked up in OperationFieldsPba.fieldsByName, and the view
            // with that resource id is set to GONE, so it takes no layout space. The lookup
            // searches the activity's view tree, so every listed resource id must exist in the
            // activity's layout.
            for (String fieldName : displayFields) {
                DisplayField df = (DisplayField) OperationFieldsPba.fieldsByName.get(fieldName);
                View field = getActivity().findViewById(df.resourceId);
                field.setVisibility(View.GONE);
            }

            // The patient id keyboard follows the user's preference: free text without suggestions
            // for ALPHANUMERIC, and digits only otherwise.
            PatientIdEntryType patIdType = PatientIdEntryType.fromPreferences(getActivity());
            if (patIdType == PatientIdEntryType.ALPHANUMERIC)
                patientIdInput.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            else
                patientIdInput.setInputType(InputType.TYPE_CLASS_NUMBER);

            UserInfo userInfo = AccountStore.getUserInfo(getActivity());
            // The group_spr views are shown only when the grade is exactly "SPR". Calling equals
            // on the literal means a null grade simply leaves the group hidden.
            if ("SPR".equals(userInfo.m_grade)) {
                View view = getActivity().findViewById(R.id.group_spr);
                view.setVisibility(View.VISIBLE);
            }

            getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

            // android.text.format.DateFormat gives the user's locale and settings date format. It
            // differs from java.text.DateFormat, which is only the type of the field.
            _dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

            Uri specialitiesUri = TablesContentProvider.specialitiesUri;
            // Looks up the speciality by its short name. When no row matches, the label keeps its
            // layout text.
            cursor = getActivity().getContentResolver().query(specialitiesUri, Speciality.columns,
                            "Name=?", new String[] { speciality }, null);
            if (cursor != null && cursor.moveToFirst()) {
                String longName = cursor.getString(cursor.getColumnIndex("LongName"));
                specialityView.setText(longName);
            }
            // Closed here because the same variable is about to be reused for the operation query.
            if (cursor != null)
                cursor.close();

            /* Examine the URI of the operation to be loaded */
            Uri uri = bundle.getParcelable("vnd.android.cursor.item/operation");
            // Read even when no uri is supplied, but it has an effect only on the existing-row
            // path.
            duplicate = bundle.getBoolean("Duplicate", false);

            // A uri means the form edits or duplicates an existing row; without one, the else
            // branch sets up defaults for a new record.
            if (uri != null) {
                // One query returns both the ids and the label columns ("Description", "Name",
                // "DisplayString") that are read below, so OperationProjection.PROJECTION must
                // include all of them.
                cursor = getActivity().getContentResolver().query(uri, OperationProjection.PROJECTION, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // Get the field values
                    String patientId = cursor.getString(cursor.getColumnIndex("PatientId"));
                    patientIdInput.setText(patientId);
                    patientIdOrig = patientId;

                    // The age fragment is retained and tagged, so after recreation it is found
                    // here and is not added a second time.
                    Fragment fragment = getFragmentManager().findFragmentByTag("AgeFragment");
                    if (fragment == null) {
                        long dateOfBirth = cursor.getLong(cursor
                                .getColumnIndex("DateOfBirth"));

                        // A DateOfBirth of 0 is taken to mean no date of birth, so the
                        // years-and-months form is filled from AgeYears and AgeMonths. Any other
                        // value goes to the date-of-birth form as a timestamp.
                        if (dateOfBirth == 0) {
                            Integer years = CatalogUtils.getIntegerColumn(cursor,
                                    "AgeYears");
                            Integer months = CatalogUtils.getIntegerColumn(cursor,
                                    "AgeMonths");
                            fragment = new YearsMonthsFragment();

                            Bundle args = new Bundle();
                            args.putInt("age_years", years);
                            args.putInt("age_months", months);
                            fragment.setArguments(args);

                        } else {
                            fragment = new AgeFormFragment(0);

                            Bundle args = new Bundle();
                            args.putLong("DateOfBirth", dateOfBirth);
                            fragment.setArguments(args);
                        }

                        // Retaining the instance keeps the age input across configuration changes
                        // without it having to be rebuilt from the row.
                        fragment.setRetainInstance(true);

                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        // Added into R.id.fragment_placeholder under the tag that hasChanged,
                        // isValid and save use to find it.
                        ft.add(R.id.fragment_placeholder, fragment, "AgeFragment");
                        ft.commit();
                    }

                    Long operationDateSeconds;
                    // The column holds seconds and Date needs milliseconds. For example, 90
                    // seconds becomes 90,000 ms. save divides by 1000 again, so any sub-second
                    // part is dropped on the way back.
                    operationDateSeconds = CatalogUtils.getLongColumn(cursor,
                            "OperationDate");
                    if (operationDateSeconds != null) {
                        operationDate = new Date(operationDateSeconds * 1000);
                        // The original and the current value start out as the same Date, so a form
                        // left untouched reports no date change.
                        operationDateOrig = operationDate;
                        operationDateView.setText(_dateFormat.format(operationDate));
                    }

                    // Only the id is stored in the operation row. The visible text is fetched from
                    // the supervision codes table, using a uri built from supervisionCodesUri, "/"
                    // and the id.
                    supervisionId = CatalogUtils.getLongColumn(cursor,
                            "Supervision");
                    supervisionIdOrig = supervisionId;
                    if (supervisionId != null) {
                        Cursor cursor2 = null;
                        Uri contentUri = CatalogUtils.buildUriWithLong(
                                new StringBuilder().append(TablesContentProvider.supervisionCodesUri).append("/"),
                                supervisionId);
                        // Only "Text" is read; "_id" is part of the projection but is not used
                        // here.
                        String[] supvProjection = { "_id", "Text" };
                        try {
                            cursor2 = getActivity().getContentResolver().query(contentUri, supvProjection, null, null, null);
                            if (cursor2 != null && cursor2.moveToFirst()) {
                                String supervision = cursor2.getString(cursor2.getColumnIndex("Text"));
                                supervisionView.setText(supervision);
                            }
                        } finally {
                            // Closed in finally so that a failed query or read does not leak the
                            // cursor.
                            if (cursor2 != null)
                                cursor2.close();
                        }
                    }

                    // Same pattern as supervision: the id comes from the row and the label from
                    // the cepods table's "Name" column.
                    cepodId = CatalogUtils.getLongColumn(cursor,
                            "Cepod");
                    cepodIdOrig = cepodId;
                    if (cepodId != null) {
                        Cursor cursor2 = null;
                        Uri contentUri = CatalogUtils.buildUriWithLong(
                                new StringBuilder().append(TablesContentProvider.cepodsUri).append("/"), cepodId);
                        String[] cepodProjection = { "_id", "Name" };
                        try {
                            cursor2 = getActivity().getContentResolver().query(contentUri, cepodProjection, null, null, null);
                            if (cursor2 != null && cursor2.moveToFirst()) {
                                String cepod = cursor2.getString(cursor2.getColumnIndex("Name"));
                                cepodView.setText(cepod);
                            }
                        } finally {
                            if (cursor2 != null)
                                cursor2.close();
                        }
                    }

                    // Same pattern again, with the label taken from the ASA grades table's "Name"
                    // column.
                    asaGradeId = CatalogUtils.getLongColumn(cursor,
                            "AsaGrade");
                    asaGradeIdOrig = asaGradeId;
                    if (asaGradeId != null) {
                        Cursor cursor2 = null;
                        Uri contentUri = CatalogUtils.buildUriWithLong(
                                new StringBuilder().append(TablesContentProvider.asaGradesUri).append("/"), asaGradeId);
                        String[] asaGradeProjection = { "_id", "Name" };
                        try {
                            cursor2 = getActivity().getContentResolver().query(contentUri, asaGradeProjection, null, null, null);
                            if (cursor2 != null && cursor2.moveToFirst()) {
                                String asaGrade = cursor2.getString(cursor2.getColumnIndex("Name"));
                                asaGradeView.setText(asaGrade);
                            }
                        } finally {
                            if (cursor2 != null)
                                cursor2.close();
                        }
                    }

                    Long storedOperationId = CatalogUtils.getLongColumn(
                            cursor, "Operation");
                    // The original id is recorded even when it is null, but the current id is only
                    // set when the column is present. This keeps a null id on both sides, so
                    // hasChanged sees no change.
                    operationIdOrig = storedOperationId;
                    // The operation's description comes from the main cursor. A second query
                    // against operationDescriptionsUri/id counts its parts only to decide whether
                    // the parts button is usable.
                    if (storedOperationId != null) {
                        operationId = storedOperationId;
                        String operation = cursor.getString(cursor.getColumnIndex("Description"));
                        operationView.setText(operation);

                        Cursor cursor2 = null;
                        String[] projection = new String[] { "od._id",
                                "Description",
                                "count(op.PartId) as PartsCount" };
                        try {
                            cursor2 = getActivity().getContentResolver().query(
                                Uri.parse(
                                    TablesContentProvider.operationDescriptionsUri
                                    + "/" + operationId), projection, null, null, null);
                            if (cursor2 != null && cursor2.moveToFirst()) {
                                int numParts = cursor2.getInt(cursor2.getColumnIndex("PartsCount"));
                                // For example, a count of 3 enables the button, and a count of 0
                                // leaves it disabled.
                                partsButton.setEnabled(numParts > 0);
                            }
                        } finally {
                            if (cursor2 != null)
                                cursor2.close();
                        }
                    }

                    Long storedHospitalId = CatalogUtils.getLongColumn(
                            cursor, "Hospital");
                    // Same scheme as the operation: the original is always recorded, while the
                    // current id and its label are set only when the column is not null.
                    hospitalIdOrig = storedHospitalId;
                    if (storedHospitalId != null) {
                        hospitalId = storedHospitalId;
                        String hospital = cursor.getString(cursor.getColumnIndex("Name"));
                        hospitalView.setText(hospital);
                    }

                    // When the column is null, consultantId keeps its earlier value, which is null
                    // on a fresh instance, and the label shows "UNKNOWN".
                    if (!cursor.isNull(cursor.getColumnIndex(
                            "Consultant"))) {
                        consultantId = CatalogUtils.getLongColumn(
                                cursor, "Consultant");
                        String consultant = cursor.getString(
                            cursor.getColumnIndex("DisplayString"));
                        consultantView.setText(consultant);
                    } else
                        consultantView.setText("UNKNOWN");
                    // Recorded after either branch so that the current and original consultant ids
                    // start out equal.
                    consultantIdOrig = consultantId;

                    /*
                     * Load the parts from the separate backend table, and set up
                     * partsMap, required in case the parts are edited (onActivityResult)
                     */
                    Cursor cursor2 = null;
                    try {
                        partsMap = new HashMap<Integer, Integer>();
                        Uri partsUri = uri.buildUpon()
                                .appendPath("Parts")
                                .build();
                        // The uri is the operation's own uri with "Parts" appended, so it returns
                        // only this record's parts.
                        cursor2 = getActivity().getContentResolver().query(partsUri, DeviceIdProvider.partsColumns, null, null, null);
                        cursor2.moveToFirst();
                        // If a PartId appears in more than one row, put overwrites it, so the last
                        // row read wins.
                        while (!cursor2.isAfterLast()) {
                            Integer partId = cursor2.getInt(cursor2.getColumnIndex("PartId"));
                            Integer involvement = cursor2.getInt(cursor2.getColumnIndex("PartInvolvement"));
                            partsMap.put(partId, involvement);
                            cursor2.moveToNext();
                        }
                        // partsOrig points to the same map object as partsMap. They only diverge
                        // when request code 106 replaces partsMap with a new map, and that
                        // replacement is what hasChanged detects.
                        partsOrig = partsMap;
                    } finally {
                        if (cursor2 != null)
                            cursor2.close();
                    }

                    // The box is checked only when the value equals 1; any other value leaves the
                    // layout default.
                    Integer isPrivate = cursor.getInt(cursor.getColumnIndex("Private"));
                    if (isPrivate != null)
                        if (isPrivate.equals(1))
                            privateCheck.setChecked(true);
                    privateOrig = privateCheck.isChecked();

                    // getIntegerColumn can return null for a null column, and that leaves the box
                    // unchecked. The same scheme applies to the EWTR, out-of-hours and NHS flags
                    // below.
                    Integer isOrthoPba = CatalogUtils.getIntegerColumn(cursor, "Ortho_PBA");
                    if (isOrthoPba != null)
                        if (isOrthoPba.equals(1))
                            pbaCheck.setChecked(true);
                    pbaOrig = pbaCheck.isChecked();

                    Integer isOrthoEwtr = CatalogUtils.getIntegerColumn(cursor, "Ortho_EWTR");
                    if (isOrthoEwtr != null)
                        if (isOrthoEwtr.equals(1))
                            ewtrCheck.setChecked(true);
                    ewtrOrig = ewtrCheck.isChecked();

                    Integer isOrthoOutOfHours = CatalogUtils.getIntegerColumn(cursor,
                            "Ortho_OutOfHours");
                    if (isOrthoOutOfHours != null)
                        if (isOrthoOutOfHours.equals(1))
                            outOfHoursCheck.setChecked(true);
                    outOfHoursOrig = outOfHoursCheck.isChecked();

                    Integer isOrthoNHS = CatalogUtils.getIntegerColumn(cursor,
                            "Ortho_NHS");
                    if (isOrthoNHS != null)
                        if (isOrthoNHS.equals(1))
                            nhsCheck.setChecked(true);
                    nhsOrig = nhsCheck.isChecked();

                    // A null column gives a null string here, and the original keeps that null for
                    // hasChanged.
                    String notes = cursor.getString(cursor.getColumnIndex("Notes"));
                    notesInput.setText(notes);
                    notesOrig = notes;

                    String complications = cursor.getString(cursor.getColumnIndex("Complications"));
                    complicationsInput.setText(complications);
                    complicationsOrig = complications;

                }
                // Closed whether or not a row was found, because the query may return an empty
                // cursor.
                if (cursor != null)
                    cursor.close();
                // For a duplicate the uri is dropped, so save does not pass the source row's uri
                // to saveOperation.
                if (!duplicate)
                    operationUri = uri;
            }
            else {
                Fragment fragment = getFragmentManager().findFragmentByTag("AgeFragment");
                if (fragment == null) {
                    // An age entry mode of 1 selects the years-and-months form; any other mode
                    // selects the date-of-birth form.
                    int ageEntryMode = CatalogUtils.getAgeEntryMode(getActivity());
                    if (ageEntryMode == 1)
                        fragment = new YearsMonthsFragment();
                    else
                        fragment = new AgeFormFragment(0);
                    fragment.setRetainInstance(true);

                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(R.id.fragment_placeholder, fragment, "AgeFragment");
                    ft.commit();
                }

                // For a new record the date comes from the base class, and the original is set to
                // the same Date so that it does not count as a change.
                operationDate = BaseOperationFragment.getLastOpDate();
                operationDateOrig = operationDate;
                operationDateView.setText(_dateFormat.format(operationDate));

                // Shown until the preferred consultant, if there is one, replaces it below.
                consultantView.setText("UNKNOWN");

                // The preference stores a GMNum per speciality. It is turned into a consultants
                // row id, and both the current and original ids are set, so the preset does not
                // count as an edit.
                String consultant = ConsultantPrefs.getConsultant(speciality);
                if (consultant != null) {
                    final String[] projection = new String[] { "_id", "DisplayString" };
                    try {
                        Uri consultantsUri = UserSettingsContentProvider.consultantsUri;
                        String[] args = new String[] { consultant };
                        cursor = getActivity().getContentResolver().query(consultantsUri, projection, "GMNum=?", args, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            Long id = cursor.getLong(cursor.getColumnIndex("_id"));
                            String displayStr = cursor.getString(cursor
                                    .getColumnIndex("DisplayString"));
                            consultantId = id;
                            consultantIdOrig = id;
                            consultantView.setText(displayStr);
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                }

                // -1 means no preferred hospital for this speciality. Otherwise the hospitals row
                // is matched on both speciality and HospitalId, and its "_id" becomes hospitalId;
                // that row id is a different value from HospitalId.
                int hospital = HospitalPrefs.getHospital(speciality);
                if (hospital != -1) {
                    final String[] projection = new String[] { "_id", "Name" };
                    try {
                        String[] args = new String[] { speciality, Integer.toString(hospital) };
                        Uri hospitalsUri = TablesContentProvider.hospitalsUri;
                        cursor = getActivity().getContentResolver().query(hospitalsUri, projection,
                                        "Speciality=? AND HospitalId=?", args, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            Long id = cursor.getLong(cursor.getColumnIndex("_id"));
                            String displayStr = cursor.getString(cursor.getColumnIndex("Name"));
                            hospitalId = id;
                            hospitalIdOrig = id;
                            hospitalView.setText(displayStr);
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                }
            }

            /* Must be called after previous, to override */
            if (savedInstanceState != null) {
                // A key is missing when its value was null, and reads back as null. The chooser
                // labels come back with the views' own state.
                Long opDate = (Long) savedInstanceState.get("OperationDate");
                // The value is stored as epoch milliseconds and rebuilt into a Date. If the key is
                // absent, the date loaded above stays in place.
                if (opDate != null)
                    operationDate = new Date(opDate);

                // Using get with a cast keeps a missing id as null, whereas getLong would return
                // 0. isValid would then flag it as missing either way.
                supervisionId = (Long) savedInstanceState.get("Supervision");

                cepodId = (Long) savedInstanceState.get("Cepod");

                asaGradeId = (Long) savedInstanceState.get("AsaGrade");

                operationId = (Long) savedInstanceState.get("Operation");

                hospitalId = (Long) savedInstanceState.get("Hospital");

                consultantId = (Long) savedInstanceState.get("Consultant");

                // Restores the map that onSaveInstanceState stored with putSerializable; a missing
                // key gives null.
                partsMap = (HashMap<Integer, Integer>) savedInstanceState.getSerializable("Parts");
                // Applied again here because this value must override whatever the operation query
                // above set on the button.
                partsButton.setEnabled(savedInstanceState.getBoolean("PartsEnabled"));

                /* Restore the 'original' values, for change-detection */
                patientIdOrig = savedInstanceState.getString("PatientIdOrig");

                // The originals also override what was just loaded or defaulted, so the change
                // comparison carries on across recreation.
                Long opDateOrig = (Long) savedInstanceState.get("OperationDateOrig");
                if (opDateOrig != null)
                    operationDateOrig = new Date(opDateOrig);

                supervisionIdOrig = (Long) savedInstanceState.get("SupervisionOrig");
                cepodIdOrig = (Long) savedInstanceState.get("CepodOrig");
                asaGradeIdOrig = (Long) savedInstanceState.get("AsaGradeOrig");
                operationIdOrig = (Long) savedInstanceState.get("OperationOrig");
                hospitalIdOrig = (Long) savedInstanceState.get("HospitalOrig");
                consultantIdOrig = (Long) savedInstanceState.get("ConsultantOrig");

                // After this restore, partsOrig and partsMap are separate objects even if they
                // were shared before, so hasChanged relies on HashMap.equals comparing their
                // entries.
                partsOrig = (HashMap<Integer, Integer>) savedInstanceState.getSerializable("PartsOrig");

                // getBoolean returns false for a missing key, so an original that was null is
                // restored as false. The checkbox comparisons in hasChanged treat null and false
                // alike, so the result does not change.
                privateOrig = savedInstanceState.getBoolean("PrivateOrig");
                pbaOrig = savedInstanceState.getBoolean("Ortho_PBAOrig");
                ewtrOrig = savedInstanceState.getBoolean("Ortho_EWTROrig");
                outOfHoursOrig = savedInstanceState.getBoolean("Ortho_OutOfHoursOrig");
                nhsOrig = savedInstanceState.getBoolean("Ortho_NHSOrig");
                notesOrig = savedInstanceState.getString("NotesOrig");
                complicationsOrig = savedInstanceState.getString("ComplicationsOrig");
            }
        }
    }

    /**
     * Mirrors the restore code in onActivityCreated key by key. A null value is left out instead
     * of written, which is why the restore code reads null for it.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        // The base class saves its own state first, and this method then adds the form's keys to
        // the same bundle.
        super.onSaveInstanceState(outState);

        /* Save the current values */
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

        if (partsMap != null)
            outState.putSerializable("Parts", partsMap);
        // Always written, because onCreateView and the restore code both read it without checking
        // that it exists.
        outState.putBoolean("PartsEnabled", partsButton.isEnabled());

        /* Save the 'original' values, for change-detection */
        if (patientIdOrig != null)
            outState.putString("PatientIdOrig", patientIdOrig);

        if (operationDateOrig != null)
            outState.putLong("OperationDateOrig", operationDateOrig.getTime());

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

        if (privateOrig != null)
            outState.putBoolean("PrivateOrig", privateOrig);

        if (pbaOrig != null)
            outState.putBoolean("Ortho_PBAOrig", pbaOrig);

        if (ewtrOrig != null)
            outState.putBoolean("Ortho_EWTROrig", ewtrOrig);

        if (outOfHoursOrig != null)
            outState.putBoolean("Ortho_OutOfHoursOrig", outOfHoursOrig);

        if (nhsOrig != null)
            outState.putBoolean("Ortho_NHSOrig", nhsOrig);

        if (notesOrig != null)
            outState.putString("NotesOrig", notesOrig);

        if (complicationsOrig != null)
            outState.putString("ComplicationsOrig", complicationsOrig);
    }

    /**
     * Dispatches taps by view id. Each branch first clears any focused view so that a text field
     * finishes editing before the chooser opens. Request codes pair with onActivityResult: 103
     * hospital, 104 operation, 105 consultant, 106 parts, 107 supervision, 108 CEPOD and 109 ASA
     * grade. The date view opens a dialog instead, which answers through onDateSelected.
     */
    @Override
    public void onSelected(View view)
    {
        int viewId = view.getId();
        if (viewId == R.id.tv_operation) {
            View f = view.getRootView().findFocus();
            if (f != null)
                f.clearFocus();
            Intent intent = new Intent(getActivity(), OperationsLevel1Activity.class);
            intent.putExtra("Speciality", speciality);

            // The current choice is passed as a row uri so the chooser can start from it; with no
            // choice, no extra is sent.
            if (operationId != null) {
                StringBuilder uriPrefix = new StringBuilder().append(TablesContentProvider.operationDescriptionsUri).append("/");
                CatalogUtils.putUriExtra(uriPrefix, operationId, intent,
                        "OpDescriptionUri");
            }
            startActivityForResult(intent, 104);

        } else if (viewId == R.id.tv_hospital) {
            View f = view.getRootView().findFocus();
            if (f != null)
                f.clearFocus();
            Intent intent = new Intent(getActivity(), DisplayHospitalsLevel1Activity.class);
            intent.putExtra("Speciality", speciality);

            if (hospitalId != null) {
                StringBuilder uriPrefix = new StringBuilder().append(TablesContentProvider.hospitalsUri).append("/");
                CatalogUtils.putUriExtra(uriPrefix, hospitalId, intent,
                        "HospitalUri");
            }
            startActivityForResult(intent, 103);

        } else if (viewId == R.id.tv_op_date) {
            View f = view.getRootView().findFocus();
            if (f != null)
                f.clearFocus();
            // operationDate is set from the row, from now(), or from the restored state; a row
            // stored without a date opens the picker at the default date.
            DatePickerFragment dialog = DatePickerFragment.newInstance((operationDate != null ? operationDate : getLastOpDate()).getTime(), getTag());
            // The tag "OpDatePicker" must match the check in onDateSelected, or the picked date is
            // ignored.
            dialog.show(getFragmentManager(), "OpDatePicker");

        } else if (viewId == R.id.tv_consultant) {
            View f = view.getRootView().findFocus();
            if (f != null)
                f.clearFocus();
            Intent intent = new Intent(getActivity(), ConsultantChooserActivity.class);

            if (consultantId != null) {
                StringBuilder uriPrefix = new StringBuilder().append(UserSettingsContentProvider.consultantsUri).append("/");
                CatalogUtils.putUriExtra(uriPrefix, consultantId, intent, "vnd.android.cursor.item/Consultants");
            }
            startActivityForResult(intent, 105);

        } else if (viewId == R.id.parts_button) {
            View f = view.getRootView().findFocus();
            if (f != null)
                f.clearFocus();
            // The button is enabled only after an operation with parts has been loaded or chosen,
            // because the uri built below needs operationId.
            Intent intent = new Intent(getActivity(), OperationPartsActivity.class);

            /* Pass along the operation id */
            StringBuilder uriPrefix = new StringBuilder().append(TablesContentProvider.operationDescriptionsUri).append("/");
            CatalogUtils.putUriExtra(uriPrefix, operationId, intent, "vnd.android.cursor.item/OperationDescriptions");

            // partsMap may be null here, for example for a new record, or after another operation
            // was chosen and the old parts were dropped.
            intent.putExtra("Parts", partsMap);
            startActivityForResult(intent, 106);

        } else if (viewId == R.id.tv_supervision) {
            View f = view.getRootView().findFocus();
            if (f != null)
                f.clearFocus();
            UserInfo userInfo = AccountStore.getUserInfo(getActivity());
            // The selection excludes codes whose Class equals klass. A user whose grade is "CON"
            // gets "T" excluded; every other user, or a missing user record, gets "C" excluded.
            String klass = "C"; // default
            // userInfo.m_grade is dereferenced here without a null check. A user with a null grade
            // would throw.
            if (userInfo != null && userInfo.m_grade.equals("CON"))
                klass = "T";
            Intent intent = new Intent(getActivity(), SimpleParamChooserActivity.class);
            // SimpleParamChooserActivity is generic: the table uri, projection, sort order,
            // selection and display column all come in as extras. The same chooser serves the
            // CEPOD and ASA grade branches below.
            intent.putExtra("uri", TablesContentProvider.supervisionCodesUri);
            intent.putExtra("projection", AccountStore.supervisionProjection);
            intent.putExtra("sortOrder", "SupervisionId");
            intent.putExtra("selectionString", "Speciality=? AND Class!=?");
            intent.putExtra("selectionArgs", new String[] { speciality, klass });
            intent.putExtra("DisplayColumn", "Text");

            // Passed as a plain long under "CurrentId", unlike the uri extras that the other
            // choosers use.
            if (supervisionId != null)
                intent.putExtra("CurrentId", supervisionId);

            startActivityForResult(intent, 107);

        } else if (viewId == R.id.tv_cepod) {
            View f = view.getRootView().findFocus();
            if (f != null)
                f.clearFocus();
            Intent intent = new Intent(getActivity(), SimpleParamChooserActivity.class);
            intent.putExtra("uri", TablesContentProvider.cepodsUri);
            intent.putExtra("projection", ChangeDetector.cepodProjection);
            intent.putExtra("sortOrder", "DisplayOrder");
            // CepodId>0 hides rows with a zero or negative id, which are never offered as a
            // choice.
            intent.putExtra("selectionString", "Speciality=? AND CepodId>0");
            intent.putExtra("selectionArgs", new String[] { speciality });
            intent.putExtra("DisplayColumn", "Name");

            if (cepodId != null)
                intent.putExtra("CurrentId", cepodId);

            startActivityForResult(intent, 108);

        } else if (viewId == R.id.tv_asagrade) {
            View f = view.getRootView().findFocus();
            if (f != null)
                f.clearFocus();
            Intent intent = new Intent(getActivity(), SimpleParamChooserActivity.class);
            intent.putExtra("uri", TablesContentProvider.asaGradesUri);
            intent.putExtra("projection", AccountStore.asaGradeProjection);
            intent.putExtra("sortOrder", "DisplayOrder");
            // As with CEPOD, AsaGradeId>0 keeps zero and negative ids out of the list.
            intent.putExtra("selectionString", "Speciality=? AND AsaGradeId>0");
            intent.putExtra("selectionArgs", new String[] { speciality });
            intent.putExtra("DisplayColumn", "Name");
            if (asaGradeId != null)
                intent.putExtra("CurrentId", asaGradeId);
            startActivityForResult(intent, 109);

        }
    }

    /**
     * Only the operation date picker's tag is handled; any other tag reaching this listener is
     * ignored.
     */
    @Override
    public final void onDateSelected(String tag, Calendar date) {
        if ("OpDatePicker".equals(tag)) {
            // The whole Calendar instant is kept, including the time of day. save later truncates
            // it to whole seconds.
            operationDate = date.getTime();
            operationDateView.setText(_dateFormat.format(operationDate));
        }
    }

    /**
     * Each branch returns early unless the result is RESULT_OK, and on OK it expects data with
     * extras. The chosen row is queried again for its id and label. If that query finds no row,
     * the previous selection and label stay as they were.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 105) {
            if (resultCode != Activity.RESULT_OK)
                return;

            Uri selectedUri = null;
            final Bundle bundle = data.getExtras();
            // The consultant chooser returns a full row uri under this key, the same key
            // onSelected uses to send the current choice.
            selectedUri = bundle.getParcelable("vnd.android.cursor.item/Consultants");

            /* Get the selected row and show its display string */
            Cursor cursor = null;
            final String[] projection = new String[] { "_id", "DisplayString" };
            try {
                cursor = getActivity().getContentResolver().query(selectedUri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    Long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    String displayStr = cursor.getString(cursor
                            .getColumnIndex("DisplayString"));
                    consultantId = id;
                    consultantView.setText(displayStr);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }

        } else if (requestCode == 103) {
            if (resultCode != Activity.RESULT_OK)
                return;

            Uri selectedUri = null;
            final Bundle bundle = data.getExtras();
            // The hospital chooser returns its choice as a row uri under the "Hospitals" item key.
            selectedUri = bundle.getParcelable("vnd.android.cursor.item/Hospitals");

            Cursor cursor = null;
            final String[] projection = new String[] { "_id", "Name" };
            try {
                cursor = getActivity().getContentResolver().query(selectedUri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    Long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    String displayStr = cursor.getString(cursor.getColumnIndex("Name"));
                    hospitalId = id;
                    hospitalView.setText(displayStr);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }

        } else if (requestCode == 107) {
            if (resultCode != Activity.RESULT_OK)
                return;

            final Bundle bundle = data.getExtras();
            // The simple chooser returns only a "ChosenId" long. It is appended to the table uri
            // after "/" to make a row uri for the label query.
            Uri contentUri = CatalogUtils.buildUriWithBundleLong(new StringBuilder(),
                    TablesContentProvider.supervisionCodesUri, "/", bundle, "ChosenId");

            Cursor cursor = null;
            final String[] projection = new String[] { "_id", "Text" };
            try {
                cursor = getActivity().getContentResolver().query(contentUri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    Long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    String displayStr = cursor.getString(cursor.getColumnIndex("Text"));
                    supervisionId = id;
                    supervisionView.setText(displayStr);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }

        } else if (requestCode == 108) {
            if (resultCode != Activity.RESULT_OK)
                return;

            final Bundle bundle = data.getExtras();
            // Same "ChosenId" handling as supervision, this time against the cepods table.
            Uri contentUri = CatalogUtils.buildUriWithBundleLong(new StringBuilder(),
                    TablesContentProvider.cepodsUri, "/", bundle, "ChosenId");

            Cursor cursor = null;
            final String[] projection = new String[] { "_id", "Name" };
            try {
                cursor = getActivity().getContentResolver().query(contentUri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    Long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    String displayStr = cursor.getString(cursor.getColumnIndex("Name"));
                    cepodId = id;
                    cepodView.setText(displayStr);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }

        } else if (requestCode == 109) {
            if (resultCode != Activity.RESULT_OK)
                return;

            final Bundle bundle = data.getExtras();
            // Same "ChosenId" handling again, against the ASA grades table.
            Uri contentUri = CatalogUtils.buildUriWithBundleLong(new StringBuilder(),
                    TablesContentProvider.asaGradesUri, "/", bundle, "ChosenId");

            Cursor cursor = null;
            final String[] projection = new String[] { "_id", "Name" };
            try {
                cursor = getActivity().getContentResolver().query(contentUri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    Long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    String displayStr = cursor.getString(cursor.getColumnIndex("Name"));
                    asaGradeId = id;
                    asaGradeView.setText(displayStr);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }

        } else if (requestCode == 104) {
            if (resultCode != Activity.RESULT_OK)
                return;

            /* Set the operation id and description */
            final Bundle bundle = data.getExtras();
            // The operation chooser returns a description row uri. The same projection used during
            // loading also returns the part count.
            Uri contentUri = bundle.getParcelable("vnd.android.cursor.item/OperationDescriptions");

            Cursor cursor = null;
            final String[] projection = new String[] { "od._id",
                    "Description",
                    "count(op.PartId) as PartsCount" };
            try {
                cursor = getActivity().getContentResolver().query(contentUri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    Long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    String displayStr = cursor.getString(cursor.getColumnIndex("Description"));
                    // For example, if the user picks the same operation again, the ids are equal,
                    // partsMap is kept, and only the label and button are refreshed.
                    int numParts = cursor.getInt(cursor.getColumnIndex("PartsCount"));
                    // The parts picked for another operation do not belong to this one.
                    if (ChangeDetector.longChanged(id, operationId))
                        partsMap = null;
                    operationId = id;
                    operationView.setText(displayStr);

                    // The parts button follows the newly chosen operation. An operation with no
                    // parts disables it.
                    partsButton.setEnabled(numParts > 0);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }

        } else if (requestCode == 106) {
            if (resultCode != Activity.RESULT_OK)
                return;

            final Bundle bundle = data.getExtras();
            // This replaces the map with the edited copy returned by OperationPartsActivity. The
            // new object is what makes partsMap differ from partsOrig in hasChanged.
            partsMap = (HashMap<Integer, Integer>) bundle.getSerializable("Parts");
        }
    }

    /**
     * Checks each field in turn and returns true at the first difference, so the order of the
     * checks only affects speed, not the result. The age fragment must be attached, because it is
     * cast and called without a null check.
     */
    @Override
    public final boolean hasChanged() {
        if (ChangeDetector.textChanged(patientIdInput, patientIdOrig))
            return true;

        /* The age fragment is responsible for change-detection */
        Fragment fragment = getFragmentManager().findFragmentByTag("AgeFragment");
        AgeFormInput ai = (AgeFormInput) fragment;
        // For the age fields, hasInput is what this method treats as a change; no original age
        // value is kept here.
        if (ai.hasInput())
            return true;

        // operationDate and operationDateOrig are both set in onActivityCreated, or both null for
        // a row stored without a date.
        if (!ChangeDetector.areEqual(operationDate, operationDateOrig))
            return true;

        // longChanged compares each current id with its original, for the supervision, CEPOD, ASA
        // grade, operation, hospital and consultant ids.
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

        // Both null counts as unchanged. Otherwise HashMap.equals compares the entries, so {5→1}
        // against {5→1} is equal, while {5→1} against {5→2} is a change.
        if (partsMap == null) {
            if (partsOrig != null)
                return true;
        } else if (!partsMap.equals(partsOrig))
            return true;

        // Each checkbox needs two checks because its original may be null. A null original behaves
        // like false: for example, an original of null with the box unchecked is no change, and
        // with the box checked it is a change.
        if (privateCheck.isChecked()) {
            if (privateOrig == null || !privateOrig)
                return true;
        }
        if (!privateCheck.isChecked()) {
            if (privateOrig != null && privateOrig)
                return true;
        }

        if (pbaCheck.isChecked()) {
            if (pbaOrig == null || !pbaOrig)
                return true;
        }
        if (!pbaCheck.isChecked()) {
            if (pbaOrig != null && pbaOrig)
                return true;
        }

        if (ewtrCheck.isChecked()) {
            if (ewtrOrig == null || !ewtrOrig)
                return true;
        }
        if (!ewtrCheck.isChecked()) {
            if (ewtrOrig != null && ewtrOrig)
                return true;
        }

        if (outOfHoursCheck.isChecked()) {
            if (outOfHoursOrig == null || !outOfHoursOrig)
                return true;
        }
        if (!outOfHoursCheck.isChecked()) {
            if (outOfHoursOrig != null && outOfHoursOrig)
                return true;
        }

        if (nhsCheck.isChecked()) {
            if (nhsOrig == null || !nhsOrig)
                return true;
        }
        if (!nhsCheck.isChecked()) {
            if (nhsOrig != null && nhsOrig)
                return true;
        }

        // The free-text fields are compared last, using the same helper as the patient id.
        if (ChangeDetector.textChanged(notesInput, notesOrig))
            return true;

        if (ChangeDetector.textChanged(complicationsInput, complicationsOrig))
            return true;

        return false;
    }

    /**
     * Every check runs with no early return, so all missing fields show their errors together, and
     * each field that passes has an earlier error cleared.
     */
    @Override
    public final boolean isValid()
    {
        boolean ok = true;

        // An empty patient id fails; its content is not checked, since the keyboard type chosen in
        // onActivityCreated only limits entry.
        String patientId = patientIdInput.getText().toString();
        if (patientId.length() == 0) {
            patientIdInput.setError("Missing patient id");
            ok = false;
        }
        else
            patientIdInput.setError(null);

        /* Validate the age fragment */
        Fragment fragment = getFragmentManager().findFragmentByTag("AgeFragment");
        AgeFormInput ai = (AgeFormInput) fragment;
        // The age fragment validates its own fields and shows its own errors; here only its result
        // is folded into ok.
        if (!ai.validate())
            ok = false;

        // 0 is treated like null.
        if (operationId == null || operationId == 0) {
            operationView.setError("Missing operation");
            ok = false;
        }
        else
            operationView.setError(null);

        if (hospitalId == null || hospitalId == 0) {
            hospitalView.setError("Missing hospital");
            ok = false;
        }
        else
            hospitalView.setError(null);

        if (supervisionId == null || supervisionId == 0) {
            supervisionView.setError("Missing supervision");
            ok = false;
        }
        else
            supervisionView.setError(null);

        if (cepodId == null || cepodId == 0) {
            cepodView.setError("Missing CEPOD");
            ok = false;
        }
        else
            cepodView.setError(null);

        if (asaGradeId == null || asaGradeId == 0) {
            asaGradeView.setError("Missing ASA Grade");
            ok = false;
        }
        else
            asaGradeView.setError(null);

        return ok;
    }

    /**
     * Builds the row values from the form and hands them to saveOperation. It does not call
     * isValid itself, so a missing required field is simply left out of values.
     */
    @Override
    public final Uri save(ContentValues values) {
        String s = patientIdInput.getText().toString();
        // An empty patient id puts no key at all, so values carries no PatientId.
        if (s.length() != 0)
            values.put("PatientId", s);

        /* Get field values from the age fragment */
        Fragment fragment = getFragmentManager().findFragmentByTag("AgeFragment");
        AgeFormInput ai = (AgeFormInput) fragment;
        // The age fragment adds its own columns, either the date of birth or the age in years and
        // months depending on which form it is.
        ai.putValues(values);

        /* Stored in seconds */
        if (operationDate != null)
            values.put("OperationDate",
                    operationDate.getTime() / 1000);
        // Null or 0 ids are left out of values rather than written as null, so the values never
        // hold a null or 0 for these columns.
        if (supervisionId != null && supervisionId != 0)
            values.put("Supervision", supervisionId);
        if (cepodId != null && cepodId != 0)
            values.put("Cepod", cepodId);
        if (asaGradeId != null && asaGradeId != 0)
            values.put("AsaGrade", asaGradeId);

        if (operationId != null && operationId != 0)
            values.put("Operation", operationId);
        if (hospitalId != null && hospitalId != 0)
            values.put("Hospital", hospitalId);
        if (consultantId != null && consultantId != 0)
            values.put("Consultant", consultantId);

        // The checkboxes are always written, so each save stores an explicit true or false for
        // every flag.
        values.put("Private", privateCheck.isChecked());
        values.put("Ortho_PBA", pbaCheck.isChecked());
        values.put("Ortho_EWTR", ewtrCheck.isChecked());
        values.put("Ortho_OutOfHours", outOfHoursCheck.isChecked());
        values.put("Ortho_NHS", nhsCheck.isChecked());

        // Empty text is stored as null, so clearing the field clears a stored value.
        String notes = notesInput.getText().toString();
        values.put("Notes", notes.length() > 0 ? notes : null);

        String complications = complicationsInput.getText().toString();
        values.put("Complications", complications.length() > 0 ? complications : null);

        // operationUri is null for a new or duplicated record and holds the loaded row's uri
        // otherwise. partsMap may be null, and speciality is passed along with it; whatever
        // saveOperation returns is returned here.
        return saveOperation(values, operationUri, partsMap, speciality);
    }

}
