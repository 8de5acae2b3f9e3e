/*
 * Loads one paediatric operation record into an edit form, or fills in defaults for a new one. The
 * user changes values through chooser activities and a date picker, and the result goes to
 * saveOperation. onCreateView only binds the views. onActivityCreated then runs its load once per
 * instance, guarded by initialised: it hides the fields listed for the speciality, fills every
 * view and its "original" copy from the source row or from preferences, adds the retained age
 * sub-fragment, and lays any saved bundle values over what it loaded. onSelected starts a chooser
 * with a request code, and onActivityResult matches that code, reads the chosen row back by URI
 * and stores its id and label. isValid, hasChanged and save all look up the age sub-fragment by
 * tag, so they rely on onActivityCreated having added it first.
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

import app.telterex.AccountStore;
import app.telterex.ConsultantPrefs;
import app.telterex.DeviceIdProvider;
import app.telterex.DisplayField;
import app.telterex.DisplayFieldsCache;
import app.telterex.HospitalPrefs;
import app.telterex.OperationFieldsLaparoscopy;
import app.telterex.PatientIdEntryType;

import app.sync.CatalogUtils;

import app.util.ChangeDetector;
import app.model2.Speciality;
import app.model2.UserInfo;

import app.data.OperationProjection;

import clinical.audit.codes.ApproachType;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import net.lansaria.mobileelogbook.R;
import net.lansaria.mobileelogbook.activities.ConsultantChooserActivity;
import net.lansaria.mobileelogbook.activities.DiagnosisGroupsActivity;
import net.lansaria.mobileelogbook.activities.DisplayHospitalsLevel1Activity;
import net.lansaria.mobileelogbook.activities.EnumChooserActivity;
import net.lansaria.mobileelogbook.activities.OperationPartsActivity;
import net.lansaria.mobileelogbook.activities.OperationsLevel1Activity;
import net.lansaria.mobileelogbook.activities.SimpleParamChooserActivity;
import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;
import net.lansaria.mobileelogbook.contentproviders.UserSettingsContentProvider;

/**
 * Edit screen for one paediatric operation record. Each editable value is kept twice: the current
 * value and an "original" copy taken when the record was loaded or defaulted. hasChanged
 * compares the two sets, so any new field needs both copies plus matching save and restore keys.
 */
public final class PaedOperationFragment extends BaseOperationFragment implements DateSelectionListener
{
    /**
     * Set once in onActivityCreated to the device's locale date format. Every display of
     * operationDate goes through it, so it must be set before any date is shown.
     */
    public DateFormat dateFormat = null;
    /**
     * Row URI of the record being edited. It stays null for a new record and for a duplicate, and
     * save hands it to saveOperation, which then inserts instead of updating.
     */
    public Uri operationUri = null;
    /**
     * Taken from the hosting activity's "Speciality" extra; onActivityCreated throws when it is
     * missing. It filters the chooser queries and keys the consultant and hospital preference
     * lookups.
     */
    public String speciality = null;

    /**
     * Bound in onCreateView from the paed layout. Shows the LongName of the speciality row, not
     * the short key held in speciality.
     */
    public TextView specialityView = null;
    public EditText patientIdField;
    public EditText notesField;
    public CheckBox privateCheckBox;
    public TextView consultantView;
    public TextView hospitalView;
    public TextView operationView;
    public TextView asaGradeView;
    public TextView cepodView;
    public TextView supervisionView;
    public TextView operationDateView;
    /**
     * Enabled only when the current operation has at least one part (PartsCount > 0). Its enabled
     * state is also saved and restored as "PartsEnabled".
     */
    public Button partsButton = null;
    public EditText complicationsField;
    public EditText gestationField;
    public TextView primaryDiagnosisView;
    public TextView laparoscopyView;

    /**
     * Current values edited by the form. Each one has an original* counterpart below, and
     * hasChanged compares the two.
     */
    public Date operationDate = null;
    /**
     * Chooser ids are row ids; null means nothing chosen. isValid treats null and 0 alike as
     * missing for the required ones, and save leaves both out.
     */
    public Long supervisionId = null;
    public Long cepodId = null;
    public Long asaGradeId = null;
    public Long operationId = null;
    public Long hospitalId = null;
    public Long consultantId = null;
    /**
     * Raw map from part id to involvement, both Integer when loaded from the record's Parts
     * sub-URI; otherwise it holds whatever OperationPartsActivity returns. It is set to null when
     * a different operation is chosen, because those parts belong to the old operation.
     */
    public HashMap parts = null;
    /**
     * An ApproachType code, so it is an Integer where the other ids are Long.
     */
    public Integer laparoscopyId = null;
    public Long primaryDiagnosisId = null;

    /**
     * Snapshot taken at load or when defaulting, used only by hasChanged. Each one is saved and
     * restored under a key ending in "Orig".
     */
    public String originalPatientId = null;
    public Date originalOperationDate = null;
    public Long originalSupervisionId = null;
    public Long originalCepodId = null;
    public Long originalAsaGradeId = null;
    public Long originalOperationId = null;
    public Long originalHospitalId = null;
    public Long originalConsultantId = null;
    /**
     * After a load this refers to the same map object as parts. Code that edits parts must replace
     * the map, not change it in place, or hasChanged would find no difference.
     */
    public HashMap originalParts = null;
    /**
     * Boxed so that "never set" (null) can be told from false. The restore path reads it with
     * getBoolean, which turns a missing key into false.
     */
    public Boolean originalPrivate = null;
    public String originalNotes = null;
    public String originalComplications = null;
    /**
     * Compared by editIntChanged against the gestation field's text, not against a parsed field.
     */
    public Integer originalGestation = null;
    public Integer originalLaparoscopy = null;
    /**
     * Set only when the stored diagnosis id is non-null and non-zero, so a stored 0 leaves both
     * this and primaryDiagnosisId null.
     */
    public Long originalPrimaryDiagnosisId = null;

    /**
     * Guards the one-time load in onActivityCreated. A new instance starts at false, so it reloads
     * from the intent and then applies the saved bundle.
     */
    public boolean initialised = false;

    /**
     * Every branch first takes focus off whatever view holds it, such as a text field being typed
     * into, before another activity or dialog takes over. Each branch then opens one chooser.
     * Views whose id matches no branch are ignored.
     */
    @Override
    public void onSelected(View selectedView)
    {
        final int resId = selectedView.getId();
        if(resId == R.id.tv_operation)
        {
            View view = selectedView.getRootView().findFocus();
            if(view != null) view.clearFocus();
            Intent intent = new Intent(getActivity(), OperationsLevel1Activity.class);
            intent.putExtra("Speciality", speciality);
            // When an operation is already chosen, its row URI is passed as OpDescriptionUri; with
            // no operation, no URI extra is sent.
            if(operationId != null)
            {
                // The prefix ends in a slash. putUriExtra receives it with the id and stores the
                // result under the given extra key.
                StringBuilder opUriStr = new StringBuilder().append(TablesContentProvider.operationDescriptionsUri).append("/");
                CatalogUtils.putUriExtra(opUriStr, operationId, intent, "OpDescriptionUri");
            }
            // Request code 104 must match the operation case in onActivityResult; that method
            // throws for any code it does not handle.
            startActivityForResult(intent, 104);
        }
        else if(resId == R.id.tv_hospital)
        {
            View view = selectedView.getRootView().findFocus();
            if(view != null) view.clearFocus();
            Intent intent = new Intent(getActivity(), DisplayHospitalsLevel1Activity.class);
            // The hospital chooser is filtered by speciality in the same way as the operation
            // chooser; its result comes back in case 103.
            intent.putExtra("Speciality", speciality);
            if(hospitalId != null)
            {
                StringBuilder hospitalUriStr = new StringBuilder().append(TablesContentProvider.hospitalsUri).append("/");
                CatalogUtils.putUriExtra(hospitalUriStr, hospitalId, intent, "HospitalUri");
            }
            startActivityForResult(intent, 103);
        }
        else if(resId == R.id.tv_op_date)
        {
            View view = selectedView.getRootView().findFocus();
            if(view != null) view.clearFocus();
            // operationDate is set by onActivityCreated, either from the record or from the current
            // date; a record stored without a date opens the picker at the default date. The
            // picker replies through onDateSelected with this tag.
            final DatePickerFragment dlg = DatePickerFragment.newInstance((operationDate != null ? operationDate : getLastOpDate()).getTime(), getTag());
            // "OpDatePicker" is the dialog's fragment tag, and onDateSelected only accepts a reply
            // whose picker name equals this string.
            dlg.show(getFragmentManager(), "OpDatePicker");
        }
        else if(resId == R.id.tv_consultant)
        {
            View view = selectedView.getRootView().findFocus();
            if(view != null) view.clearFocus();
            // The consultant chooser gets no speciality, so consultants are not filtered per
            // speciality here, unlike when the default is picked on a new record.
            Intent intent = new Intent(getActivity(), ConsultantChooserActivity.class);
            if(consultantId != null)
            {
                StringBuilder consultantUriStr = new StringBuilder().append(UserSettingsContentProvider.consultantsUri).append("/");
                // The extra key is the item MIME type string, which is the same key case 105 reads
                // back from the result.
                CatalogUtils.putUriExtra(consultantUriStr, consultantId, intent, "vnd.android.cursor.item/Consultants");
            }
            startActivityForResult(intent, 105);
        }
        else if(resId == R.id.parts_button)
        {
            View view = selectedView.getRootView().findFocus();
            if(view != null) view.clearFocus();
            // This branch expects operationId to be set, because the button is only enabled once
            // an operation with parts has been loaded, chosen or restored.
            Intent intent = new Intent(getActivity(), OperationPartsActivity.class);
            StringBuilder partsUriStr = new StringBuilder().append(TablesContentProvider.operationDescriptionsUri).append("/");
            CatalogUtils.putUriExtra(partsUriStr, operationId, intent, "vnd.android.cursor.item/OperationDescriptions");
            // The current map, which may be null, is passed so the chooser can start from it. Its
            // reply replaces parts wholesale in case 106.
            intent.putExtra("Parts", parts);
            startActivityForResult(intent, 106);
        }
        else if(resId == R.id.tv_supervision)
        {
            View view = selectedView.getRootView().findFocus();
            if(view != null) view.clearFocus();
            // Supervision rows are filtered by Class: a user whose grade is "CON" has class "T"
            // rows hidden, and every other user, including when no user info is found, has class
            // "C" rows hidden. For example, grade CON gives selectionArgs {speciality, "T"}.
            UserInfo currentUser = AccountStore.getUserInfo(getActivity());
            String _class = "C";
            if(currentUser != null && currentUser.m_grade.equals("CON")) _class = "T";
            Intent intent = new Intent(getActivity(), SimpleParamChooserActivity.class);
            // SimpleParamChooserActivity is generic. It receives the table URI, the projection,
            // the sort order, the selection, the column to show as label and the current id, and
            // it replies with a numeric "ChosenId".
            intent.putExtra("uri", TablesContentProvider.supervisionCodesUri);
            intent.putExtra("projection", AccountStore.supervisionProjection);
            intent.putExtra("sortOrder", "SupervisionId");
            intent.putExtra("selectionString", "Speciality=? AND Class!=?");
            String[] selectionArgs = { speciality, _class };
            intent.putExtra("selectionArgs", selectionArgs);
            intent.putExtra("DisplayColumn", "Text");
            if(supervisionId != null) intent.putExtra("CurrentId", supervisionId);
            // Request code 107 is matched by the supervision case, which rebuilds the row URI from
            // ChosenId.
            startActivityForResult(intent,  107);
        }
        else if(resId == R.id.tv_cepod)
        {
            View view = selectedView.getRootView().findFocus();
            if(view != null) view.clearFocus();

            Intent intent = new Intent(getActivity(), SimpleParamChooserActivity.class);
            intent.putExtra("uri", TablesContentProvider.cepodsUri);
            intent.putExtra("projection", ChangeDetector.cepodProjection);
            intent.putExtra("sortOrder", "DisplayOrder");
            // CepodId>0 keeps rows with id 0 or below out of the list, consistent with isValid
            // treating 0 as missing.
            intent.putExtra("selectionString", "Speciality=? AND CepodId>0");
            String[] selectionArgs = { speciality };
            intent.putExtra("selectionArgs", selectionArgs);
            intent.putExtra("DisplayColumn", "Name");
            if(cepodId != null) intent.putExtra("CurrentId", cepodId);
            startActivityForResult(intent,  108);
        }
        else if(resId == R.id.tv_asagrade)
        {
            View view = selectedView.getRootView().findFocus();
            if(view != null) view.clearFocus();
            Intent intent = new Intent(getActivity(), SimpleParamChooserActivity.class);
            intent.putExtra("uri", TablesContentProvider.asaGradesUri);
            intent.putExtra("projection", AccountStore.asaGradeProjection);
            intent.putExtra("sortOrder", "DisplayOrder");
            // As with CEPOD, AsaGradeId>0 hides the zero row, which isValid would reject anyway.
            intent.putExtra("selectionString", "Speciality=? AND AsaGradeId>0");
            String[] selectionArgs = { speciality };
            intent.putExtra("selectionArgs", selectionArgs);
            intent.putExtra("DisplayColumn", "Name");
            if(asaGradeId != null) intent.putExtra("CurrentId", asaGradeId);
            startActivityForResult(intent,  109);
        }
        else if(resId == R.id.tv_prmi_diagnosis)
        {
            View view = selectedView.getRootView().findFocus();
            if(view != null) view.clearFocus();
            // The diagnosis chooser receives only the speciality and no current id, and it replies
            // with a row URI rather than a numeric id.
            Intent intent = new Intent(getActivity(), DiagnosisGroupsActivity.class);
            intent.putExtra("Speciality", speciality);
            startActivityForResult(intent, 110);
        }
        else if(resId == R.id.tv_laparoscopy)
        {
            View view = selectedView.getRootView().findFocus();
            if(view != null) view.clearFocus();
            Intent intent = new Intent(getActivity(), EnumChooserActivity.class);
            // The chooser is given the enum's class name and replies with an int code in
            // "ChosenId", which case 111 maps back through ApproachType.byCode.
            String enumName = ApproachType.class.getName();
            intent.putExtra("EnumName", enumName);
            if(laparoscopyId != null) intent.putExtra("CurrentId", laparoscopyId);
            startActivityForResult(intent, 111);
        }
    }

    /**
     * Each case acts only on RESULT_OK, so a cancelled chooser leaves the field and its label
     * unchanged. URI-based results are queried again so that id and label come from the same row,
     * and an empty cursor changes nothing. The default throws, so every new request code started
     * in onSelected needs a case here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // One cursor variable serves all cases, and each case closes it in its own finally block.
        Cursor cursor = null;
        String[] projection = null;
        switch(requestCode)
        {
            case 103: // hospital
                if(resultCode == Activity.RESULT_OK)
                {
                    Bundle bundle = data.getExtras();
                    // The hospital chooser replies with a row URI stored under the item MIME type
                    // key.
                    Uri chosenUri = bundle.getParcelable("vnd.android.cursor.item/Hospitals");
                    projection = new String[] { "_id", "Name" };
                    try
                    {
                        cursor = getActivity().getContentResolver().query(chosenUri, projection, null, null, null);
                        if(cursor != null && cursor.moveToFirst())
                        {
                            // The stored id is read from the row's _id, not parsed from the URI.
                            final long lHospitalId = cursor.getLong(cursor.getColumnIndex("_id"));
                            final String hospitalName = cursor.getString(cursor.getColumnIndex("Name"));
                            hospitalId = lHospitalId;
                            hospitalView.setText(hospitalName);
                        }
                    }
                    finally
                    {
                        if(cursor != null) cursor.close();
                    }
                }
                break;
            case 104: // operation
                if(resultCode == Activity.RESULT_OK)
                {
                    Bundle bundle = data.getExtras();
                    Uri chosenUri = bundle.getParcelable("vnd.android.cursor.item/OperationDescriptions");
                    // The parts count decides whether the parts button is usable. The parts picked
                    // for another operation are cleared, as they do not belong to this one.
                    projection = new String[] { "od._id", "Description", "count(op.PartId) as PartsCount" };
                    try
                    {
                        cursor = getActivity().getContentResolver().query(chosenUri, projection, null, null, null);
                        if(cursor != null && cursor.moveToFirst())
                        {
                            // The parts count and the description come from the same query, so the
                            // button state always matches the operation just shown.
                            final long lOperationId = cursor.getLong(cursor.getColumnIndex("_id"));
                            final String description = cursor.getString(cursor.getColumnIndex("Description"));
                            final int partsCount = cursor.getInt(cursor.getColumnIndex("PartsCount"));
                            // Example: if operation 12 was current and 15 is picked, parts becomes
                            // null. hasChanged then reports a change whenever originalParts was
                            // non-null, even if it was empty.
                            if(ChangeDetector.longChanged(lOperationId, operationId)) parts = null;
                            operationId = lOperationId;
                            operationView.setText(description);
                            // An operation with no parts disables the button, so the parts chooser
                            // cannot be opened for it.
                            partsButton.setEnabled(partsCount > 0);
                        }
                    }
                    finally
                    {
                        if(cursor != null) cursor.close();
                    }
                }
                break;
            case 105: // consultant
                if(resultCode == Activity.RESULT_OK)
                {
                    Bundle bundle = data.getExtras();
                    // Consultants come from the user-settings provider, not from the shared tables
                    // provider, so this URI points there.
                    Uri chosenUri = bundle.getParcelable("vnd.android.cursor.item/Consultants");
                    projection = new String[] { "_id", "DisplayString" };
                    try
                    {
                        cursor = getActivity().getContentResolver().query(chosenUri, projection, null, null, null);
                        if(cursor != null && cursor.moveToFirst())
                        {
                            final long lConsultantId = cursor.getLong(cursor.getColumnIndex("_id"));
                            final String consultantName = cursor.getString(cursor.getColumnIndex("DisplayString"));
                            consultantId = lConsultantId;
                            consultantView.setText(consultantName);
                        }
                    }
                    finally
                    {
                        if(cursor != null) cursor.close();
                    }
                }
                break;
            case 106: // parts
                if(resultCode == Activity.RESULT_OK)
                {
                    Bundle bundle = data.getExtras();
                    // The chooser's map replaces parts; the button state and the original copy are
                    // left alone.
                    parts = (HashMap)bundle.getSerializable("Parts");
                }
                break;
            case 107: // supervision
                if(resultCode == Activity.RESULT_OK)
                {
                    Bundle bundle = data.getExtras();
                    // Here the chooser replied with a numeric ChosenId. buildUriWithBundleLong
                    // joins the base URI, the "/" separator and that id; for example, ChosenId 3
                    // gives the supervision codes URI followed by "/3".
                    Uri chosenUri = CatalogUtils.buildUriWithBundleLong(new StringBuilder(), TablesContentProvider.supervisionCodesUri, "/", bundle, "ChosenId");
                    projection = new String[] { "_id", "Text" };
                    try
                    {
                        cursor = getActivity().getContentResolver().query(chosenUri, projection, null, null, null);
                        if(cursor != null && cursor.moveToFirst())
                        {
                            final long lSupervisionId = cursor.getLong(cursor.getColumnIndex("_id"));
                            final String supervisionText = cursor.getString(cursor.getColumnIndex("Text"));
                            supervisionId = lSupervisionId;
                            supervisionView.setText(supervisionText);
                        }
                    }
                    finally
                    {
                        if(cursor != null) cursor.close();
                    }
                }
                break;
            case 108: // cepod
                if(resultCode == Activity.RESULT_OK)
                {
                    Bundle bundle = data.getExtras();
                    // The same pattern is used with the CEPOD table, so the label comes from its
                    // Name column.
                    Uri chosenUri = CatalogUtils.buildUriWithBundleLong(new StringBuilder(), TablesContentProvider.cepodsUri, "/", bundle, "ChosenId");
                    projection = new String[] { "_id", "Name" };
                    try
                    {
                        cursor = getActivity().getContentResolver().query(chosenUri, projection, null, null, null);
                        if(cursor != null && cursor.moveToFirst())
                        {
                            final long lCepodId = cursor.getLong(cursor.getColumnIndex("_id"));
                            final String cepodName = cursor.getString(cursor.getColumnIndex("Name"));
                            cepodId = lCepodId;
                            cepodView.setText(cepodName);
                        }
                    }
                    finally
                    {
                        if(cursor != null) cursor.close();
                    }
                }
                break;
            case 109: // ASA grade
                if(resultCode == Activity.RESULT_OK)
                {
                    Bundle bundle = data.getExtras();
                    // The same pattern is used with the ASA grade table and its Name column.
                    Uri chosenUri = CatalogUtils.buildUriWithBundleLong(new StringBuilder(), TablesContentProvider.asaGradesUri, "/", bundle, "ChosenId");
                    projection = new String[] { "_id", "Name" };
                    try
                    {
                        cursor = getActivity().getContentResolver().query(chosenUri, projection, null, null, null);
                        if(cursor != null && cursor.moveToFirst())
                        {
                            final long lAsaGradeId = cursor.getLong(cursor.getColumnIndex("_id"));
                            final String asaGradeName = cursor.getString(cursor.getColumnIndex("Name"));
                            asaGradeId = lAsaGradeId;
                            asaGradeView.setText(asaGradeName);
                        }
                    }
                    finally
                    {
                        if(cursor != null) cursor.close();
                    }
                }
                break;
            case 110: // Diagnosis
                if(resultCode == Activity.RESULT_OK)
                {
                    Bundle bundle = data.getExtras();
                    // The diagnosis chooser replies with a row URI under the OperationDiagnosis
                    // MIME type key.
                    Uri chosenUri = bundle.getParcelable("vnd.android.cursor.item/OperationDiagnosis");
                    projection = new String[] { "_id", "Name" };
                    try
                    {
                        cursor = getActivity().getContentResolver().query(chosenUri, projection, null, null, null);
                        if(cursor != null && cursor.moveToFirst())
                        {
                            final long diagnosisId = cursor.getLong(cursor.getColumnIndex("_id"));
                            final String name = cursor.getString(cursor.getColumnIndex("Name"));
                            primaryDiagnosisId = diagnosisId;
                            primaryDiagnosisView.setText(name);
                        }
                    }
                    finally
                    {
                        if(cursor != null) cursor.close();
                    }
                }
                break;
            case 111: // laparoscopy
                if(resultCode == Activity.RESULT_OK)
                {
                    Bundle bundle = data.getExtras();
                    // A code missing from byCode falls back to UNKNOWN, so laparoscopyId here
                    // always ends up as the code of a known ApproachType. This differs from the
                    // load path, which keeps an unknown stored code.
                    final Integer typeCode = bundle.getInt("ChosenId");
                    ApproachType at = ApproachType.byCode.get(typeCode);
                    if(at == null) at = ApproachType.UNKNOWN;
                    laparoscopyId = at.code;
                    laparoscopyView.setText(at.label);
                }
                break;
            default:
                // Reached for any request code not started by onSelected, including codes meant
                // for other fragments that reach this method.
                throw new IllegalArgumentException("Unexpected request code: " + requestCode);
        }
    }

    /**
     * Replies from other pickers are ignored. Only the current date changes; originalOperationDate
     * is left alone, so a new day makes hasChanged return true.
     */
    @Override
    public void onDateSelected(final String picker, final Calendar c)
    {
        if("OpDatePicker".equals(picker))
        {
            operationDate = c.getTime();
            operationDateView.setText(dateFormat.format(operationDate));
        }
    }

    /**
     * Binds view references only. Data is filled in later by onActivityCreated, which depends on
     * these fields being set.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.paed, container, false);

        specialityView = (TextView)view.findViewById(R.id.tv_speciality);
        patientIdField = (EditText)view.findViewById(R.id.et_patientid);
        operationDateView = (TextView)view.findViewById(R.id.tv_op_date);
        supervisionView = (TextView)view.findViewById(R.id.tv_supervision);
        cepodView = (TextView)view.findViewById(R.id.tv_cepod);
        asaGradeView = (TextView)view.findViewById(R.id.tv_asagrade);
        operationView = (TextView)view.findViewById(R.id.tv_operation);
        hospitalView = (TextView)view.findViewById(R.id.tv_hospital);
        consultantView = (TextView)view.findViewById(R.id.tv_consultant);
        partsButton = (Button)view.findViewById(R.id.parts_button);
        // The button stays disabled until a chosen operation is known to have parts, or keeps its
        // state when the views are re-created.
        partsButton.setEnabled(savedInstanceState != null && savedInstanceState.getBoolean("PartsEnabled"));
        privateCheckBox = (CheckBox)view.findViewById(R.id.cb_private);
        notesField = (EditText)view.findViewById(R.id.et_notes);
        complicationsField = (EditText)view.findViewById(R.id.et_complications);
        gestationField = (EditText)view.findViewById(R.id.et_gestation);
        primaryDiagnosisView = (TextView)view.findViewById(R.id.tv_prmi_diagnosis);
        laparoscopyView = (TextView)view.findViewById(R.id.tv_laparoscopy);

        return view;
    }

    /**
     * The hosting activity's intent supplies the speciality, the source record URI and the
     * Duplicate flag. Everything below runs only on the first call for this instance.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Bundle extras = getActivity().getIntent().getExtras();

        if(!initialised)
        {
            initialised = true;
            // A missing speciality stops the screen here, because every chooser and preference
            // lookup below needs it.
            speciality = extras.getString("Speciality");
            if(speciality == null) throw new RuntimeException("Speciality not supplied!");

            // Each field name returned for the speciality is looked up in
            // OperationFieldsLaparoscopy.fieldsByName, and the view with that DisplayField's
            // resourceId is set GONE. Every returned name is expected to be a key there. The view
            // is found through the activity, so the fragment's view must already be attached,
            // which is true by this callback.
            Set<String> fieldNames = DisplayFieldsCache.loadFields(speciality);
            for(String fieldName: fieldNames)
            {
                final DisplayField df = (DisplayField)OperationFieldsLaparoscopy.fieldsByName.get(fieldName);
                getActivity().findViewById(df.resourceId).setVisibility(View.GONE);
            }

            // With an alphanumeric patient id, the field gets a text keyboard without suggestions;
            // every other setting gets a numeric keyboard.
            PatientIdEntryType entryType = PatientIdEntryType.fromPreferences(getActivity());
            if(entryType == PatientIdEntryType.ALPHANUMERIC)
            {
                patientIdField.setInputType(
                        android.text.InputType.TYPE_CLASS_TEXT |
                        android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
            else
            {
                patientIdField.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
            }

            getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

            // This must be set before the date is formatted in either branch below.
            dateFormat = android.text.format.DateFormat.getDateFormat( getActivity() );

            // The speciality row is looked up by its Name to show LongName; if no row matches, the
            // view keeps its layout text.
            Cursor cursor = getActivity().getContentResolver().query(
                    TablesContentProvider.specialitiesUri,
                    Speciality.columns,
                    "Name=?",
                    new String[] { speciality },
                    null
                    );
            if(cursor != null && cursor.moveToFirst())
            {
                String longName = cursor.getString(cursor.getColumnIndex("LongName"));
                specialityView.setText(longName);
            }

            if(cursor != null) cursor.close();

            // A null source URI means a new record, which takes the defaults branch below.
            Uri sourceUri = extras.getParcelable("vnd.android.cursor.item/operation");

            // Duplicate loads everything from the source record but keeps operationUri null, so
            // save inserts a copy instead of overwriting the source.
            final boolean duplicate = extras.getBoolean("Duplicate", false);

            if(sourceUri != null)
            {
                // One joined row supplies the record's own columns and the joined labels read
                // below, such as Description, Name and DisplayString.
                Cursor c = getActivity().getContentResolver().query(sourceUri, OperationProjection.PROJECTION, null, null, null);
                try
                {
                    if(c != null && c.moveToFirst())
                    {
                        String patientId = c.getString(c.getColumnIndex("PatientId"));
                        patientIdField.setText(patientId);
                        // Each loaded value is copied to its original* field at once, so an
                        // untouched form compares as unchanged.
                        originalPatientId = patientId;

                        // Age
                        Fragment f = getFragmentManager().findFragmentByTag("AgeFragment");
                        // The age fragment is retained and found by tag. Adding it only when it is
                        // absent avoids stacking a second copy after recreation. isValid,
                        // hasChanged and save all assume it exists.
                        if(f == null)
                        {
                            // A DateOfBirth of 0 means no birth date is stored. The age form is
                            // then built in mode 1 from the stored years, months and days;
                            // otherwise it is built in mode 0 from the birth date in milliseconds.
                            final long ms = c.getLong(c.getColumnIndex("DateOfBirth"));
                            if(ms == 0)
                            {
                                final Integer years = CatalogUtils.getIntegerColumn(c, "AgeYears");
                                final Integer months = CatalogUtils.getIntegerColumn(c, "AgeMonths");
                                final Integer days = CatalogUtils.getIntegerColumn(c, "Paed_AgeDays");
                                f = new AgeFormFragment(1);
                                final Bundle args = new Bundle();
                                args.putInt("age_years", years);
                                args.putInt("age_months", months);
                                args.putInt("age_days", days);
                                f.setArguments(args);
                            }
                            else
                            {
                                f = new AgeFormFragment(0);
                                final Bundle args = new Bundle();
                                args.putLong("DateOfBirth", ms);
                                f.setArguments(args);
                            }
                            // Retaining the instance keeps the age form and its input across
                            // re-creation, which is what lets the tag lookup above find it again.
                            f.setRetainInstance(true);
                            FragmentTransaction tx = getFragmentManager().beginTransaction();
                            tx.add(R.id.fragment_placeholder, f, "AgeFragment");
                            tx.commit();
                        }

                        // A record without an operation date leaves both operationDate and its
                        // original null; the picker then opens at getLastOpDate.
                        Long op_date = CatalogUtils.getLongColumn(c, "OperationDate");
                        if(op_date != null)
                        {
                            // OperationDate is stored in whole seconds. For example, 1700000000
                            // becomes 1700000000000 ms. save divides by 1000 again, so
                            // sub-second precision is dropped.
                            operationDate = new Date(op_date * 1000); // stored in seconds
                            originalOperationDate = operationDate;
                            operationDateView.setText(dateFormat.format(operationDate));
                        }

                        // The stored id is kept even if the code row has gone; in that case only
                        // the label stays blank.
                        supervisionId = CatalogUtils.getLongColumn(c, "Supervision");
                        originalSupervisionId = supervisionId;
                        if(supervisionId != null)
                        {
                            // The earlier cursor is already closed. Resetting it to null means the
                            // finally block closes only a cursor opened in this try.
                            cursor = null;
                            try
                            {
                                StringBuilder supervisionUriString = new StringBuilder().append(TablesContentProvider.supervisionCodesUri).append("/"); // Long gets appended
                                Uri supervisionUri = CatalogUtils.buildUriWithLong(supervisionUriString, supervisionId);
                                String[] projection = { "_id", "Text" };
                                cursor = getActivity().getContentResolver().query(supervisionUri, projection, null, null, null);
                                if(cursor != null && cursor.moveToFirst()) supervisionView.setText(cursor.getString(cursor.getColumnIndex("Text")));
                            }
                            finally
                            {
                                if(cursor != null) cursor.close();
                            }
                        }

                        cepodId = CatalogUtils.getLongColumn(c, "Cepod");
                        originalCepodId = cepodId;
                        if(cepodId != null)
                        {
                            cursor = null;
                            try
                            {
                                StringBuilder cepodUriString = new StringBuilder().append(TablesContentProvider.cepodsUri).append("/"); // Long gets appended
                                Uri cepodUri = CatalogUtils.buildUriWithLong(cepodUriString, cepodId);
                                String[] projection = { "_id", "Name" };
                                cursor = getActivity().getContentResolver().query(cepodUri, projection, null, null, null);
                                if(cursor != null && cursor.moveToFirst()) cepodView.setText(cursor.getString(cursor.getColumnIndex("Name")));
                            }
                            finally
                            {
                                if(cursor != null) cursor.close();
                            }
                        }

                        asaGradeId = CatalogUtils.getLongColumn(c, "AsaGrade");
                        originalAsaGradeId = asaGradeId;
                        if(asaGradeId != null)
                        {
                            cursor = null;
                            try
                            {
                                StringBuilder asaGradeUriString = new StringBuilder().append(TablesContentProvider.asaGradesUri).append("/"); // Long gets appended
                                Uri asaGradeUri = CatalogUtils.buildUriWithLong(asaGradeUriString, asaGradeId);
                                String[] projection = { "_id", "Name" };
                                cursor = getActivity().getContentResolver().query(asaGradeUri, projection, null, null, null);
                                if(cursor != null && cursor.moveToFirst()) asaGradeView.setText(cursor.getString(cursor.getColumnIndex("Name")));
                            }
                            finally
                            {
                                if(cursor != null) cursor.close();
                            }
                        }

                        // The description comes from the joined main row. The second query exists
                        // only to count parts, so the parts button starts in the right state.
                        Long lOperationId = CatalogUtils.getLongColumn(c, "Operation");
                        originalOperationId = lOperationId;
                        if(lOperationId != null)
                        {
                            operationId = lOperationId;
                            String description = c.getString(c.getColumnIndex("Description"));
                            operationView.setText(description);
                            String[] projection = { "od._id", "Description", "count(op.PartId) as PartsCount" };
                            cursor = null;
                            try
                            {
                                cursor = getActivity().getContentResolver().query(
                                        Uri.parse(TablesContentProvider.operationDescriptionsUri + "/" + lOperationId),
                                        projection,
                                        null,
                                        null,
                                        null
                                );
                                if(cursor != null && cursor.moveToFirst())
                                {
                                    int partsCount = cursor.getInt(cursor.getColumnIndex("PartsCount"));
                                    partsButton.setEnabled(partsCount > 0);
                                }
                            }
                            finally
                            {
                                if(cursor != null) cursor.close();
                            }
                        }

                        // The hospital label is the joined Name column of the main row, so no
                        // extra query is needed.
                        Long lHospitalId = CatalogUtils.getLongColumn(c, "Hospital");
                        originalHospitalId = lHospitalId;
                        if(lHospitalId != null)
                        {
                            hospitalId = lHospitalId;
                            String name = c.getString(c.getColumnIndex("Name"));
                            hospitalView.setText(name);
                        }

                        // When the Consultant column is null, consultantId is not touched, so it
                        // stays null on a fresh instance, and the label reads "UNKNOWN". The
                        // original is copied from whatever consultantId holds.
                        String consultantName = "UNKNOWN";
                        if(!c.isNull(c.getColumnIndex("Consultant")))
                        {
                            consultantId = CatalogUtils.getLongColumn(c, "Consultant");
                            consultantName = c.getString(c.getColumnIndex("DisplayString"));
                        }
                        consultantView.setText(consultantName);
                        originalConsultantId = consultantId;

                        try
                        {
                            // The record's parts come from its Parts sub-URI, with each row
                            // putting PartId to PartInvolvement. For example, rows (4,1) and (7,2)
                            // give {4=1, 7=2}, and a repeated PartId keeps its last value.
                            parts = new HashMap();
                            cursor = getActivity().getContentResolver().query(
                                    sourceUri.buildUpon().appendPath("Parts").build(),
                                    DeviceIdProvider.partsColumns,
                                    null,
                                    null,
                                    null
                            );
                            // For an empty cursor, moveToFirst fails and isAfterLast is true, so
                            // the loop does not run and parts becomes an empty map rather than
                            // null.
                            for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
                            {
                                final Integer partId = cursor.getInt(cursor.getColumnIndex("PartId"));
                                final Integer partInvolvement = cursor.getInt(cursor.getColumnIndex("PartInvolvement"));
                                parts.put(partId, partInvolvement);
                            }
                            // This is the same object as parts, not a copy.
                            originalParts = parts;
                        }
                        finally
                        {
                            if(cursor != null) cursor.close();
                        }

                        // Calculate whether this is a private case
                        Integer intBool = c.getInt(c.getColumnIndex("Private"));
                        if(intBool != null && intBool.equals(1)) privateCheckBox.setChecked(true);
                        originalPrivate = privateCheckBox.isChecked();

                        // A null Notes column sets empty text and a null original, which
                        // textChanged is then given as the baseline.
                        final String notes = c.getString(c.getColumnIndex("Notes"));
                        notesField.setText(notes);
                        originalNotes = notes;

                        final String complications = c.getString(c.getColumnIndex("Complications"));
                        complicationsField.setText(complications);
                        originalComplications = complications;

                        // Gestation text is shown only when a value is stored. An empty field
                        // against a null original counts as unchanged only if editIntChanged
                        // treats it so.
                        Integer gestation = CatalogUtils.getIntegerColumn(c, "Paed_Gestation");
                        originalGestation = gestation;
                        if(gestation != null) gestationField.setText(gestation.toString());

                        // An unknown stored code shows the UNKNOWN label but keeps the stored code
                        // in laparoscopyId, so saving without touching it writes the same code
                        // back.
                        laparoscopyId = CatalogUtils.getIntegerColumn(c, "Paed_Laparoscopy");
                        originalLaparoscopy = laparoscopyId;
                        if(laparoscopyId != null)
                        {
                            ApproachType at = ApproachType.byCode.get(laparoscopyId);
                            if(at == null) at = ApproachType.UNKNOWN;
                            laparoscopyView.setText(at.label);
                        }

                        // A stored 0 is treated as no diagnosis: both ids stay null and the label
                        // is not filled.
                        Long lPrimaryDiagnosisId = CatalogUtils.getLongColumn(c, "Paed_PrimaryDiagnosis");
                        if(lPrimaryDiagnosisId != null && lPrimaryDiagnosisId != 0L)
                        {
                            primaryDiagnosisId = lPrimaryDiagnosisId;
                            originalPrimaryDiagnosisId = lPrimaryDiagnosisId;
                            cursor = null;
                            try
                            {
                                String[] projection = { "_id", "Name" };
                                cursor = getActivity().getContentResolver().query(
                                        Uri.parse(TablesContentProvider.operationDiagnosisUri + "/" + lPrimaryDiagnosisId),
                                        projection, null, null, null);
                                if(cursor != null && cursor.moveToFirst())
                                {
                                    String name = cursor.getString(cursor.getColumnIndex("Name"));
                                    primaryDiagnosisView.setText(name);
                                }
                            }
                            finally
                            {
                                if(cursor != null) cursor.close();
                            }
                        }
                    }
                }
                finally
                {
                    if(c != null) c.close();
                }

                // If not duplicating, then we record the URI of base operation
                if(!duplicate) operationUri = sourceUri;
            }
            else
            {
                // New operation: add the age fragment and default the operation date
                Fragment f = getFragmentManager().findFragmentByTag("AgeFragment");
                // Only one age fragment is added. After re-creation the retained one is found by
                // tag and reused with its input.
                if(f == null)
                {
                    // The age entry preference chooses the same two modes as the load path: mode 1
                    // for years, months and days, and mode 0 for a birth date. No arguments are
                    // given, so the form starts empty.
                    if(CatalogUtils.getAgeEntryMode(getActivity()) == 1)
                    {
                        f = new AgeFormFragment(1);
                    }
                    else
                    {
                        f = new AgeFormFragment(0);
                    }
                    f.setRetainInstance(true);
                    FragmentTransaction tx = getFragmentManager().beginTransaction();
                    tx.add(R.id.fragment_placeholder, f, "AgeFragment");
                    tx.commit();
                }
                // The default date is copied to the original, so leaving it alone is not a change,
                // while picking another day is.
                operationDate = BaseOperationFragment.getLastOpDate();
                originalOperationDate = operationDate;
                operationDateView.setText(dateFormat.format(operationDate));

                // The speciality's default consultant is stored by GM number and resolved to a row
                // id with GMNum=?. When a row is found, both current and original get its id, so
                // an untouched default is not a change.
                String gmNumber = ConsultantPrefs.getConsultant(speciality);
                if(gmNumber != null)
                {
                    Cursor c = null;
                    try
                    {
                        String[] projection = {"_id", "DisplayString"};
                        String[] args = { gmNumber };
                        c = getActivity().getContentResolver().query(UserSettingsContentProvider.consultantsUri, projection, "GMNum=?", args, null);
                        if(c != null && c.moveToFirst())
                        {
                            long cId = c.getLong(c.getColumnIndex("_id"));
                            String cName = c.getString(c.getColumnIndex("DisplayString"));
                            consultantId = cId;
                            originalConsultantId = cId;
                            consultantView.setText(cName);
                        }
                        else
                        {
                            // No matching consultant row leaves consultantId null, which isValid
                            // accepts because the consultant is optional.
                            consultantView.setText("UNKNOWN");
                        }
                    }
                    finally
                    {
                        if(c != null) c.close();
                    }
                }
                else
                {
                    // No default consultant for this speciality
                    consultantView.setText("UNKNOWN");
                }

                // -1 means no default hospital. The preference holds a HospitalId that is matched
                // together with the speciality, and the row's _id is what gets stored.
                final int hospitalPref = HospitalPrefs.getHospital(speciality);
                if(hospitalPref != -1)
                {
                    Cursor c = null;
                    try
                    {
                        String[] projection = {"_id", "Name"};
                        String[] args = { speciality, Integer.toString(hospitalPref) };
                        c = getActivity().getContentResolver().query(TablesContentProvider.hospitalsUri, projection, "Speciality=? AND HospitalId=?", args, null);
                        if(c != null && c.moveToFirst())
                        {
                            long hId = c.getLong(c.getColumnIndex("_id"));
                            String hName = c.getString(c.getColumnIndex("Name"));
                            hospitalId = hId;
                            originalHospitalId = hId;
                            hospitalView.setText(hName);
                        }
                    }
                    finally
                    {
                        if(c != null) c.close();
                    }
                }

                // New records start at NOT_RECORDED, with the original set the same, so the
                // approach counts as changed only once the user picks another value.
                ApproachType at = ApproachType.NOT_RECORDED;
                laparoscopyId = at.code;
                originalLaparoscopy = at.code;
                laparoscopyView.setText(at.label);
            }

            // This runs only inside the !initialised block, after the record or the defaults have
            // been loaded, so any values saved in the bundle overwrite them. On a fresh fragment
            // instance, initialised is false, so the state gets reloaded and then restored from
            // the bundle. The chooser labels come back with the views' own state.
            if(savedInstanceState != null)
            {
                // Reused for both date keys. Dates are restored from milliseconds, the form
                // onSaveInstanceState wrote them in, not from the seconds used in the database.
                Long ms;
                // A key is missing when its value was null, and reads back as null, which leaves
                // the loaded date alone.
                if((ms = (Long)savedInstanceState.get("OperationDate")) != null) operationDate = new Date(ms);
                // Each get returns null for a missing key. A value that was null when saved
                // therefore clears whatever the load above put in, so the restored state matches
                // what the user had.
                supervisionId = (Long)savedInstanceState.get("Supervision");
                cepodId = (Long)savedInstanceState.get("Cepod");
                asaGradeId = (Long)savedInstanceState.get("AsaGrade");
                operationId = (Long)savedInstanceState.get("Operation");
                hospitalId = (Long)savedInstanceState.get("Hospital");
                consultantId = (Long)savedInstanceState.get("Consultant");
                parts = (HashMap)savedInstanceState.getSerializable("Parts");
                // getBoolean gives false for a missing key, so the button ends disabled if the
                // flag was not saved.
                partsButton.setEnabled(savedInstanceState.getBoolean("PartsEnabled"));
                // Laparoscopy was saved as an int and is read back as an Integer.
                laparoscopyId = (Integer)savedInstanceState.get("Paed_Laparoscopy");
                primaryDiagnosisId = (Long)savedInstanceState.get("Paed_PrimaryDiagnosis");

                // Originals are restored too, so hasChanged keeps comparing against the first
                // load's snapshot rather than against the reload that just ran.
                originalPatientId = savedInstanceState.getString("PatientIdOrig");
                if((ms = (Long)savedInstanceState.get("OperationDateOrig")) != null) originalOperationDate = new Date(ms);
                originalSupervisionId = (Long)savedInstanceState.get("SupervisionOrig");
                originalCepodId = (Long)savedInstanceState.get("CepodOrig");
                originalAsaGradeId = (Long)savedInstanceState.get("AsaGradeOrig");
                originalOperationId = (Long)savedInstanceState.get("OperationOrig");
                originalHospitalId = (Long)savedInstanceState.get("HospitalOrig");
                originalConsultantId = (Long)savedInstanceState.get("ConsultantOrig");
                originalParts = (HashMap)savedInstanceState.getSerializable("PartsOrig");
                // A missing key reads back as false here, so an original that was null before
                // becomes false after a restore.
                originalPrivate = savedInstanceState.getBoolean("PrivateOrig");
                originalNotes = savedInstanceState.getString("NotesOrig");
                originalComplications = savedInstanceState.getString("ComplicationsOrig");
                originalGestation = (Integer)savedInstanceState.get("Paed_GestationOrig");
                originalLaparoscopy = (Integer)savedInstanceState.get("Paed_LaparoscopyOrig");
                originalPrimaryDiagnosisId = (Long)savedInstanceState.get("Paed_PrimaryDiagnosisOrig");
            }
        }
    }

    /**
     * Null values are left out of the bundle, and they come back as null or as a default in
     * onActivityCreated. Key names must match the restore block there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only fields held outside the views are written here. The text fields and the checkbox
        // are not; their content comes back through the views' own saved state.
        if(operationDate != null) outState.putLong("OperationDate", operationDate.getTime());
        if(supervisionId != null) outState.putLong("Supervision", supervisionId);
        if(cepodId != null) outState.putLong("Cepod", cepodId);
        if(asaGradeId != null) outState.putLong("AsaGrade", asaGradeId);
        if(operationId != null) outState.putLong("Operation", operationId);
        if(hospitalId != null) outState.putLong("Hospital", hospitalId);
        if(consultantId != null) outState.putLong("Consultant", consultantId);
        if(parts != null) outState.putSerializable("Parts", parts);
        // This flag is written unconditionally because the button state cannot be rebuilt without
        // querying the parts count again.
        outState.putBoolean("PartsEnabled", partsButton.isEnabled());
        if(laparoscopyId != null) outState.putInt("Paed_Laparoscopy", laparoscopyId);
        if(primaryDiagnosisId != null) outState.putLong("Paed_PrimaryDiagnosis", primaryDiagnosisId);

        // Every original is saved under its own "Orig" key, and the keys must match the restore
        // block exactly or the value silently reads back as null.
        if(originalPatientId != null) outState.putString("PatientIdOrig", originalPatientId);
        if(originalOperationDate != null) outState.putLong("OperationDateOrig", originalOperationDate.getTime());
        if(originalSupervisionId != null) outState.putLong("SupervisionOrig", originalSupervisionId);
        if(originalCepodId != null) outState.putLong("CepodOrig", originalCepodId);
        if(originalAsaGradeId != null) outState.putLong("AsaGradeOrig", originalAsaGradeId);
        if(originalOperationId != null) outState.putLong("OperationOrig", originalOperationId);
        if(originalHospitalId != null) outState.putLong("HospitalOrig", originalHospitalId);
        if(originalConsultantId != null) outState.putLong("ConsultantOrig", originalConsultantId);
        if(originalParts != null) outState.putSerializable("PartsOrig", originalParts);
        if(originalPrivate != null) outState.putBoolean("PrivateOrig", originalPrivate);
        if(originalNotes != null) outState.putString("NotesOrig", originalNotes);
        if(originalComplications != null) outState.putString("ComplicationsOrig", originalComplications);
        if(originalGestation!= null) outState.putInt("Paed_GestationOrig", originalGestation);
        if(originalLaparoscopy != null) outState.putInt("Paed_LaparoscopyOrig", originalLaparoscopy);
        if(originalPrimaryDiagnosisId != null) outState.putLong("Paed_PrimaryDiagnosisOrig", originalPrimaryDiagnosisId);
    }

    /**
     * Checks each required field in turn and sets or clears its error, without stopping at the
     * first failure, so one call marks every missing field. The required fields are the patient
     * id, the age form, operation, hospital, supervision, CEPOD and ASA grade; consultant, notes
     * and the remaining fields are optional.
     */
    @Override
    public boolean isValid()
    {
        boolean ok = true;

        // Only empty text is rejected; a value made of spaces passes.
        if(patientIdField.getText().toString().length() == 0)
        {
            patientIdField.setError("Missing patient id");
            ok = false;
        }
        else
        {
            patientIdField.setError(null);
        }


        // The age form validates itself and shows its own errors.
        AgeFormInput afi = (AgeFormInput)getFragmentManager().findFragmentByTag("AgeFragment");
        if(!afi.validate()) ok = false;

        // Null and 0 both count as missing, matching save, which leaves out zero ids. For example,
        // operationId 0 shows "Missing operation".
        if(operationId == null || operationId == 0)
        {
            operationView.setError("Missing operation");
            ok = false;
        }
        else
        {
            operationView.setError(null);
        }

        if(hospitalId == null || hospitalId == 0)
        {
            hospitalView.setError("Missing hospital");
            ok = false;
        }
        else
        {
            hospitalView.setError(null);
        }

        if(supervisionId == null || supervisionId == 0)
        {
            supervisionView.setError("Missing supervision");
            ok = false;
        }
        else
        {
            supervisionView.setError(null);
        }

        if(cepodId == null || cepodId == 0)
        {
            cepodView.setError("Missing CEPOD");
            ok = false;
        }
        else
        {
            cepodView.setError(null);
        }

        if(asaGradeId == null || asaGradeId == 0)
        {
            asaGradeView.setError("Missing ASA Grade");
            ok = false;
        }
        else
        {
            asaGradeView.setError(null);
        }

        return ok;
    }

    /**
     * Returns true at the first difference found and false only when every pair matches. The order
     * of the checks only decides which comparison runs first, not the result.
     */
    @Override
    public boolean hasChanged()
    {
        if(ChangeDetector.textChanged(patientIdField, originalPatientId)) return true;

        AgeFormInput fragment = (AgeFormInput)getFragmentManager().findFragmentByTag("AgeFragment");
        // The age form is judged by its own hasInput, not by comparison with a stored original.
        if(fragment.hasInput()) return true;

        // Both dates are set after onActivityCreated, or both null for a record stored without one.
        if(!ChangeDetector.areEqual(operationDate, originalOperationDate)) return true;
        // Each chooser id is compared with its original through longChanged; a value picked and
        // then picked back again compares as unchanged.
        if(ChangeDetector.longChanged(supervisionId, originalSupervisionId)) return true;
        if(ChangeDetector.longChanged(cepodId, originalCepodId)) return true;
        if(ChangeDetector.longChanged(asaGradeId, originalAsaGradeId)) return true;
        if(ChangeDetector.longChanged(operationId, originalOperationId)) return true;
        if(ChangeDetector.longChanged(hospitalId, originalHospitalId)) return true;
        if(ChangeDetector.longChanged(consultantId, originalConsultantId)) return true;

        // A null map differs from any non-null original, including an empty one. Otherwise equals
        // compares the entries, for example {4=1} against {4=2} gives a change.
        if(parts == null)
        {
            if(originalParts != null) return true;
        }
        else
        {
            if(!parts.equals(originalParts)) return true;
        }

        // A ticked box is a change unless the original was true; an unticked box is a change only
        // when the original was true. For example, a new record with a null original and the box
        // unticked reports no change.
        if(privateCheckBox.isChecked())
        {
            if(originalPrivate == null || !originalPrivate) return true;
        }
        if(!privateCheckBox.isChecked())
        {
            if(originalPrivate != null && originalPrivate) return true;
        }
        if(ChangeDetector.textChanged(notesField, originalNotes)) return true;
        if(ChangeDetector.textChanged(complicationsField, originalComplications)) return true;
        // Gestation is compared as text against the Integer original, so the field is not parsed
        // here.
        if(ChangeDetector.editIntChanged(gestationField, originalGestation)) return true;
        // Laparoscopy uses integerChanged because, unlike the other ids, it is an Integer.
        if(ChangeDetector.integerChanged(laparoscopyId, originalLaparoscopy)) return true;
        if(ChangeDetector.longChanged(primaryDiagnosisId, originalPrimaryDiagnosisId)) return true;

        return false;
    }

    /**
     * Fills values only with non-empty fields and non-zero ids, so blank inputs leave the columns
     * out rather than writing empties. saveOperation then inserts when operationUri is null, as in a
     * new or duplicated record, and otherwise updates.
     */
    @Override
    public Uri save(ContentValues values)
    {
        // An empty patient id is left out of values; isValid already rejects it before a save is
        // expected.
        final String patientId = patientIdField.getText().toString();
        if(patientId.length() != 0) values.put("PatientId", patientId);

        AgeFormInput afi = (AgeFormInput)getFragmentManager().findFragmentByTag("AgeFragment");
        // The age form writes its own columns into the same values object.
        afi.putValues(values);

        // Stored in whole seconds: for example 1700000000123 ms becomes 1700000000, matching the
        // multiplication by 1000 on load.
        if(operationDate != null) values.put("OperationDate", operationDate.getTime() / 1000L);

        // Null and 0 ids are both left out, so an unset choice does not overwrite a stored value
        // on update.
        if(supervisionId != null && supervisionId !=0) values.put("Supervision", supervisionId);
        if(cepodId != null && cepodId !=0) values.put("Cepod", cepodId);
        if(asaGradeId != null && asaGradeId !=0) values.put("AsaGrade", asaGradeId);
        if(operationId != null && operationId != 0) values.put("Operation", operationId);
        if(hospitalId != null && hospitalId !=0) values.put("Hospital", hospitalId);
        if(consultantId != null && consultantId !=0) values.put("Consultant", consultantId);

        // Private is always written, so unticking the box clears a stored true.
        values.put("Private", privateCheckBox.isChecked());

        // Empty text is stored as null, so clearing the field clears a stored value.
        final String notes = notesField.getText().toString();
        values.put("Notes", notes.length() >0 ? notes : null);

        final String complications = complicationsField.getText().toString();
        values.put("Complications", complications.length() >0 ? complications : null);

        final String gestation = gestationField.getText().toString();
        // Gestation is parsed here, so input that is not a whole number throws at save. Empty
        // text stores null, so clearing the field clears a stored value.
        values.put("Paed_Gestation", gestation.length() !=0 ? Integer.valueOf(gestation) : null);

        // Laparoscopy and diagnosis follow the same rule: a null or 0 value leaves the column out
        // instead of clearing it.
        if(laparoscopyId != null && laparoscopyId != 0) values.put("Paed_Laparoscopy", laparoscopyId);
        if(primaryDiagnosisId != null && primaryDiagnosisId != 0) values.put("Paed_PrimaryDiagnosis", primaryDiagnosisId);

        // operationUri decides whether saveOperation inserts or updates, and parts (possibly null)
        // is passed separately because it is not a column of values. The returned Uri is whatever
        // saveOperation gives back.
        return saveOperation(values, operationUri, parts, speciality);
    }
}
