/*
 * Runs the general section of an operation record form. It loads a stored operation or fills in
 * defaults for a new one, lets the user pick coded values in chooser activities, checks the
 * required fields and writes the values into a ContentValues for saving. onCreateView binds the
 * widgets, and onActivityCreated fills them once from the intent's speciality, then the stored row
 * or the preferences, then any saved instance state. Each value is held as a working id with an
 * "Orig" copy taken at load time; hasChanged compares the two, and onSaveInstanceState writes both
 * so the comparison survives re-creation. onSelected starts a chooser under a request code, and
 * onActivityResult matches that code to store the returned id and label. Patient age lives in a
 * separate fragment tagged "AgeFragment", which hasChanged, isValid and save look up and cast to
 * AgeFormInput, so it has to be added before any of them run.
 */
package app.ui.operation;

import android.app.ActionBar;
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
import app.telterex.OperationFieldTable;
import app.telterex.PatientIdEntryType;

import app.sync.CatalogUtils;

import app.util.ChangeDetector;
import app.model2.Speciality;
import app.model2.UserInfo;
import app.data.OperationProjection;

import clinical.audit.codes.Complication;
import clinical.audit.codes.MortalityOutcome;
import clinical.audit.codes.OperativeApproach;
import clinical.audit.codes.TimeOfDay;
import clinical.audit.codes.YesNo;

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

/**
 * Implements DateSelectionListener so the date picker opened from onSelected reports back through
 * onDateSelected. hasChanged, isValid and save are the form methods the hosting code calls. save
 * checks no required fields itself: isValid is where an absent operation, hospital, supervision,
 * CEPOD or ASA grade is reported, and save writes only the ids it finds set and non-zero.
 */
public final class OperationGeneralFragment extends BaseOperationFragment implements DateSelectionListener {

	/*****************************************************************************************************************************
	class members
	*****************************************************************************************************************************/

	public String specialityCode = null;

	/**
	 * Set from the intent's extras when an existing record is opened, and passed unchanged to
	 * saveOperation in save. It is set back to null after a record is loaded for duplication, so
	 * save then receives the same null as it does for a brand-new entry.
	 */
	public Uri operationUri = null;

	/**
	 * Locale date format from the platform, assigned in onActivityCreated before any date is
	 * shown. onDateSelected and the load paths both format with it, so it has to be set before a
	 * date can reach the view.
	 */
	public DateFormat dateFormat = null;

	/**
	 * Held in milliseconds as a Date, but save stores whole seconds (getTime() / 1000).
	 * onSaveInstanceState keeps the full millisecond value, so a rotation does not lose precision
	 * the way a save does.
	 */
	public Date operationDate = null;

	/**
	 * Row id of the chosen supervision code. isValid and save both treat null and 0 the same, as
	 * no choice.
	 */
	public Long supervisionId = null;

	/**
	 * Row id of the chosen CEPOD entry, using the same null-or-0 rule as supervisionId.
	 */
	public Long cepodId = null;

	/**
	 * Row id of the chosen ASA grade, using the same null-or-0 rule.
	 */
	public Long asaGradeId = null;

	/**
	 * Row id of the chosen operation description. When onActivityResult receives a different id it
	 * sets parts to null. The parts button sends this id to the parts activity.
	 */
	public Long operationId = null;

	/**
	 * Row id of the chosen hospital. It may start from the speciality's preferred hospital on a
	 * new entry.
	 */
	public Long hospitalId = null;

	/**
	 * Row id of the chosen consultant. Unlike the other ids, isValid does not require it; save
	 * writes it only when it is non-null and non-zero.
	 */
	public Long consultantId = null;

	/**
	 * Map from part id to involvement, both Integer, built from the stored record's Parts rows or
	 * returned by the parts activity. null means no parts picked. It is passed as is to
	 * saveOperation and stored in the instance state as a Serializable.
	 */
	public HashMap parts = null;

	/**
	 * The coded fields here and below hold enum codes rather than row ids. save writes them
	 * whenever they are non-null, with no zero check, so the NOT_RECORDED code given to a new
	 * entry is written too.
	 */
	public Integer laparoscopyId = null;

	public Integer emergencyId = null;

	public Integer timeOfDayId = null;

	public Integer fatalOutcomeId = null;

	public Integer complicationsId = null;

	/*****************************************************************************************************************************
	UI widgets
	*****************************************************************************************************************************/

	public TextView specialityLabel = null;

	/**
	 * Its input type is set in onActivityCreated from the patient id entry preference: plain text
	 * without suggestions, or numbers only.
	 */
	public EditText patientIdEdit;

	public TextView operationDateView = null;

	public TextView supervisionView = null;

	public TextView cepodView = null;

	public TextView asaGradeView = null;

	public TextView operationView;

	/**
	 * Enabled only when the current operation has at least one defined part (PartsCount > 0). Its
	 * state is carried across re-creation under the PartsEnabled key.
	 */
	public Button partsButton = null;

	public TextView hospitalView;

	/**
	 * save writes its state every time, checked or not, so unchecking it clears a stored flag.
	 */
	public CheckBox privateCheckBox = null;

	/**
	 * Shows "UNKNOWN" whenever no consultant could be resolved, on load or from the preferred
	 * consultant.
	 */
	public TextView consultantView;

	public EditText notesEdit = null;

	public EditText complicationsEdit = null;

	public TextView laparoscopyView = null;

	public TextView emergencyView = null;

	public TextView timeOfDayView = null;

	public TextView fatalOutcomeView = null;

	public TextView complicationsView = null;

	public EditText intraOpEdit = null;

	/*****************************************************************************************************************************
	original values used to detect changes
	*****************************************************************************************************************************/

	public String patientIdOrig = null;

	/**
	 * For a new entry this is the default date, so a form left at the default reports no date
	 * change.
	 */
	public Date operationDateOrig = null;

	public Long supervisionIdOrig = null;

	public Long cepodIdOrig = null;

	public Long asaGradeIdOrig = null;

	public Long operationIdOrig = null;

	public Long hospitalIdOrig = null;

	public Long consultantIdOrig = null;

	/**
	 * After loading, this is the same map object as parts. hasChanged sees a difference only once
	 * parts is replaced, by the parts activity result or by picking another operation, with null
	 * or a map of different content.
	 */
	public HashMap partsOrig = null;

	/**
	 * A Boolean so it can be null before anything is loaded. hasChanged treats null the same as
	 * false.
	 */
	public Boolean privateOrig = null;

	public String notesOrig = null;

	public String complicationsOrig = null;

	/**
	 * The coded-field originals are set together with their working codes in both load paths, so
	 * an untouched coded field always compares equal.
	 */
	public Integer laparoscopyOrig = null;

	public Integer emergencyOrig = null;

	public Integer timeOfDayOrig = null;

	public Integer fatalOutcomeOrig = null;

	public Integer complicationsTypeOrig = null;

	public String intraOpDetailsOrig = null;

	/**
	 * Guards onActivityCreated so the loading runs once per fragment instance. A re-created
	 * instance starts at false again and reloads, and the saved state then overrides what was
	 * loaded.
	 */
	public boolean specialityLoaded = false;

	/*****************************************************************************************************************************
	public methods
	*****************************************************************************************************************************/

	@Override
	public final void onDateSelected(String fragmentTag, Calendar calendar) {
		// Only the picker shown under the tag OpDatePicker in onSelected changes the date; results
		// carrying any other tag are ignored here.
		if ("OpDatePicker".equals(fragmentTag)) {
			operationDate = calendar.getTime();
			operationDateView.setText(dateFormat.format(operationDate));
		}
	}

	/*****************************************************************************************************************************
	operation form methods
	*****************************************************************************************************************************/

	@Override
	public final int getAgeEntryMode() {
		// Mode 2, date of birth, overrides the age entry preference for this form.
		return 2;
	}

	/**
	 * Compares each working value with its Orig copy in a fixed order and returns at the first
	 * difference. Ids and codes go through the ChangeDetector helpers, text through textChanged
	 * against the widget, and parts by map equality. Any input held by the age fragment counts as
	 * a change on its own, since there is no age original to compare against.
	 */
	@Override
	public final boolean hasChanged() {
		if (ChangeDetector.textChanged(patientIdEdit, patientIdOrig)) {
			return true;
		}
		// The cast requires the fragment added under this tag in onActivityCreated to implement
		// AgeFormInput.
		AgeFormInput ageFragment = (AgeFormInput)getFragmentManager().findFragmentByTag("AgeFragment");
		if (ageFragment.hasInput()) {
			return true;
		}
		// a record stored without a date has neither date, which is no change
		if (!ChangeDetector.areEqual(operationDate, operationDateOrig)) {
			return true;
		}
		if (ChangeDetector.longChanged(supervisionId, supervisionIdOrig)) {
			return true;
		}
		if (ChangeDetector.longChanged(cepodId, cepodIdOrig)) {
			return true;
		}
		if (ChangeDetector.longChanged(asaGradeId, asaGradeIdOrig)) {
			return true;
		}
		if (ChangeDetector.longChanged(operationId, operationIdOrig)) {
			return true;
		}
		if (ChangeDetector.longChanged(hospitalId, hospitalIdOrig)) {
			return true;
		}
		if (ChangeDetector.longChanged(consultantId, consultantIdOrig)) {
			return true;
		}
		// A null map against a non-null original is a change. Otherwise equals compares keys and
		// values, so a new map with the same part ids and involvements counts as unchanged.
		if (parts == null) {
			if (partsOrig != null) {
				return true;
			}
		} else {
			if (!parts.equals(partsOrig)) {
				return true;
			}
		}
		// Example: privateOrig null with the box checked gives a change, while privateOrig null
		// with the box unchecked gives none, because null is read as false on both lines.
		if (privateCheckBox.isChecked() && ((privateOrig == null) || !privateOrig.booleanValue())) {
			return true;
		}
		if (!privateCheckBox.isChecked() && ((privateOrig != null) && privateOrig.booleanValue())) {
			return true;
		}
		if (ChangeDetector.textChanged(notesEdit, notesOrig)) {
			return true;
		}
		if (ChangeDetector.textChanged(complicationsEdit, complicationsOrig)) {
			return true;
		}
		if (ChangeDetector.integerChanged(laparoscopyId, laparoscopyOrig)) {
			return true;
		}
		if (ChangeDetector.integerChanged(emergencyId, emergencyOrig)) {
			return true;
		}
		if (ChangeDetector.integerChanged(timeOfDayId, timeOfDayOrig)) {
			return true;
		}
		if (ChangeDetector.integerChanged(fatalOutcomeId, fatalOutcomeOrig)) {
			return true;
		}
		if (ChangeDetector.integerChanged(complicationsId, complicationsTypeOrig)) {
			return true;
		}
		if (ChangeDetector.textChanged(intraOpEdit, intraOpDetailsOrig)) {
			return true;
		}
		return false;
	}

	/**
	 * Fills the caller's ContentValues column by column, then hands it to saveOperation together
	 * with the uri, parts and speciality, and returns what that call returns. Ids that are null or
	 * 0 are left out, so their keys are absent. Notes, complications and intra-op details are
	 * always put, as null when the field is empty.
	 */
	@Override
	public final Uri save(ContentValues operation) {
		String patientId = patientIdEdit.getText().toString();
		// An empty patient id is left out of the values entirely instead of being put as an empty
		// string.
		if (patientId.length() != 0) {
			operation.put("PatientId", patientId);
		}
		AgeFormInput ageFragment = (AgeFormInput)getFragmentManager().findFragmentByTag("AgeFragment");
		// The age fragment adds its own age columns to the same ContentValues.
		ageFragment.putValues(operation);

		if (operationDate != null) {
			// Example: 90,500 ms becomes 90 after integer division, and the 500 ms are dropped;
			// loading multiplies by 1000 again, giving 90,000 ms.
			operation.put("OperationDate", operationDate.getTime() / 1000);
		}
		if (supervisionId != null && supervisionId.longValue() != 0) {
			operation.put("Supervision", supervisionId);
		}
		if (cepodId != null && cepodId.longValue() != 0) {
			operation.put("Cepod", cepodId);
		}
		if (asaGradeId != null && asaGradeId.longValue() != 0) {
			operation.put("AsaGrade", asaGradeId);
		}
		if (operationId != null && operationId.longValue() != 0) {
			operation.put("Operation", operationId);
		}
		if (hospitalId != null && hospitalId.longValue() != 0) {
			operation.put("Hospital", hospitalId);
		}
		if (consultantId != null && consultantId.longValue() != 0) {
			operation.put("Consultant", consultantId);
		}
		// The checkbox state goes in as a boolean on every save.
		operation.put("Private", privateCheckBox.isChecked());
		String notes = notesEdit.getText().toString();
		// Empty text is stored as null rather than as an empty string, so clearing the field
		// clears a stored value.
		operation.put("Notes", notes.length() > 0 ? notes : null);
		String complications = complicationsEdit.getText().toString();
		operation.put("Complications", complications.length() > 0 ? complications : null);
		// The coded fields are put whenever they are non-null, including the NOT_RECORDED codes
		// set for a new entry.
		if (laparoscopyId != null) {
			operation.put("General_Laparoscopy", laparoscopyId);
		}
		if (emergencyId != null) {
			operation.put("General_Emergency", emergencyId);
		}
		if (timeOfDayId != null) {
			operation.put("General_TimeOfDay", timeOfDayId);
		}
		if (fatalOutcomeId != null) {
			operation.put("General_FatalOutcome", fatalOutcomeId);
		}
		if (complicationsId != null) {
			operation.put("General_Complications", complicationsId);
		}
		String intraOpDetails = intraOpEdit.getText().toString();
		operation.put("General_IntraOpDetails", intraOpDetails.length() > 0 ? intraOpDetails : null);

		// parts may be null here when no parts were ever loaded or picked.
		return saveOperation(operation, operationUri, parts, specialityCode);
	}

	/**
	 * Runs every check rather than stopping at the first failure, so every required field that is
	 * not set shows its error at once. Each field that passes has its error cleared, so calling
	 * this again removes stale messages. Returns true only when no check failed.
	 */
	@Override
	public final boolean isValid() {

		boolean error = false;

		// patient id
		if (patientIdEdit.getText().toString().length() == 0) {
			error = true;
			patientIdEdit.setError("Missing patient id");
		} else {
			patientIdEdit.setError(null);
		}

		// patient age
		AgeFormInput ageFragment = (AgeFormInput)getFragmentManager().findFragmentByTag("AgeFragment");
		// The age fragment decides its own validity; a false from it fails the whole form.
		if (!ageFragment.validate()) {
			error = true;
		}

		// An id of 0 is treated the same as a missing one, which matches the check save
		// uses before writing these columns.
		if ((operationId == null) || (operationId.longValue() == 0)) {
			error = true;
			operationView.setError("Missing operation");
		} else {
			operationView.setError(null);
		}

		if ((hospitalId == null) || (hospitalId.longValue() == 0)) {
			error = true;
			hospitalView.setError("Missing hospital");
		} else {
			hospitalView.setError(null);
		}

		if ((supervisionId == null) || (supervisionId.longValue() == 0)) {
			error = true;
			supervisionView.setError("Missing supervision");
		} else {
			supervisionView.setError(null);
		}

		if ((cepodId == null) || (cepodId.longValue() == 0)) {
			error = true;
			cepodView.setError("Missing CEPOD");
		} else {
			cepodView.setError(null);
		}

		if ((asaGradeId == null) || (asaGradeId.longValue() == 0)) {
			error = true;
			asaGradeView.setError("Missing ASA Grade");
		} else {
			asaGradeView.setError(null);
		}

		return !error;

	}

	/*****************************************************************************************************************************
	android life cycle methods
	*****************************************************************************************************************************/

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView, so the widget fields are already bound. Inside the
		// specialityLoaded guard, an absent Speciality extra throws. After that, the hidden fields
		// are applied, the stored record or the defaults are loaded, and saved instance state, if
		// any, overrides the ids and their Orig copies.
		super.onActivityCreated(savedInstanceState);

		// retrieve the operation uri or a speciality from the parent activity.  If operation uri is specified we're editing else entering a new operation
		Bundle bundle = getActivity().getIntent().getExtras();

		// make sure this is only executed once
		if (!specialityLoaded) {
			specialityLoaded = true;

			// The speciality code drives the hidden-field set, the label lookup, the preferred
			// consultant and hospital, and every chooser filter below.
			specialityCode = bundle.getString("Speciality");
			if (specialityCode == null) {
				throw new RuntimeException("Speciality not supplied!");
			}

			// hide the fields not used by this speciality
			Set<String> hiddenFields = DisplayFieldsCache.loadFields(specialityCode);
			// Each name in the cached set has to exist in OperationFieldTable.operationFieldIndex and map
			// to a view in the activity's layout; that field's view is then hidden.
			for (String fieldName : hiddenFields) {
				DisplayField field = (DisplayField)OperationFieldTable.operationFieldIndex.get(fieldName);
				View view = getActivity().findViewById(field.resourceId);
				view.setVisibility(View.GONE);
			}

			// set patient id input type from preferences
			PatientIdEntryType patientIdEntryType = PatientIdEntryType.fromPreferences(getActivity());
			// The alphanumeric setting gives a text keyboard without suggestions; any other
			// setting gives a numeric keypad.
			if (patientIdEntryType == PatientIdEntryType.ALPHANUMERIC) {
				patientIdEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			} else {
				patientIdEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			ActionBar actionBar = getActivity().getActionBar();
			// Shows the up arrow in the action bar.
			actionBar.setDisplayHomeAsUpEnabled(true);

			// date format used for display
			dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

			// populate speciality
			Cursor cursor = getActivity().getContentResolver().query(TablesContentProvider.specialitiesUri, Speciality.columns, "Name=?", new String[] {specialityCode}, null);
			// Looks up the speciality row by its Name column and shows its LongName. If no row
			// matches, the label keeps whatever the layout gave it.
			if (cursor != null && cursor.moveToFirst()) {
				String speciality = cursor.getString(cursor.getColumnIndex("LongName"));
				specialityLabel.setText(speciality);
			}
			if (cursor != null) {
				cursor.close();
			}

			// if editing operation get uri or duplicate operation
			operationUri = bundle.getParcelable("vnd.android.cursor.item/operation");
			// The record uri arrives under the operation item MIME type string as its key. The
			// Duplicate flag, false by default, means the record is loaded as the starting point
			// for a new one.
			boolean duplicate = bundle.getBoolean("Duplicate", false);
			// A uri means an existing record's fields are loaded; no uri means a new entry with
			// defaults.
			if (operationUri != null) {

				// load the stored operation
				Cursor opCursor = getActivity().getContentResolver().query(operationUri, OperationProjection.PROJECTION, null, null, null);
				// If the stored row cannot be read, none of the fields are filled and their Orig
				// copies stay null.
				if (opCursor != null && opCursor.moveToFirst()) {

					String patientId = opCursor.getString(opCursor.getColumnIndex("PatientId"));
					patientIdEdit.setText(patientId);
					patientIdOrig = patientId;

					//setup age entry fragment if not already setup
					Fragment fragment = getFragmentManager().findFragmentByTag("AgeFragment");
					// On re-creation the retained age fragment is already registered under the
					// tag, so it is not added a second time.
					if (fragment == null) {
						// display age fragment
						long dateOfBirth = opCursor.getLong(opCursor.getColumnIndex("DateOfBirth"));
						// A date of birth of 0 selects the years-and-months form, seeded with the
						// stored AgeYears and AgeMonths. Any other value goes to the date-of-birth
						// form as its DateOfBirth argument.
						if (dateOfBirth == 0) {
							Integer ageYears = CatalogUtils.getIntegerColumn(opCursor, "AgeYears");
							Integer ageMonths = CatalogUtils.getIntegerColumn(opCursor, "AgeMonths");
							fragment = new YearsMonthsFragment();
							Bundle argsBundle = new Bundle();
							argsBundle.putInt("age_years", ageYears);
							argsBundle.putInt("age_months", ageMonths);
							fragment.setArguments(argsBundle);
						} else {
							fragment = new AgeFormFragment(0);
							Bundle argsBundle = new Bundle();
							argsBundle.putLong("DateOfBirth", dateOfBirth);
							fragment.setArguments(argsBundle);
						}

						// Retained so its input survives re-creation. The tag is how hasChanged,
						// save and isValid find it.
						fragment.setRetainInstance(true);
						FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
						fragmentTransaction.add(R.id.fragment_placeholder, fragment, "AgeFragment");
						fragmentTransaction.commit();
					}

					// OperationDate is stored in seconds; for example, 90 becomes 90,000 ms here.
					// A NULL column leaves both the date and its original null.
					Long operationDateSeconds = CatalogUtils.getLongColumn(opCursor, "OperationDate");
					if (operationDateSeconds != null) {
						operationDate = new Date(operationDateSeconds * 1000);
						operationDateOrig = operationDate;
						operationDateView.setText(dateFormat.format(operationDate));
					}

					// Each Orig copy is taken together with its working id, so a field the user
					// never touches compares equal in hasChanged.
					supervisionId = CatalogUtils.getLongColumn(opCursor, "Supervision");
					supervisionIdOrig = supervisionId;
					if (supervisionId != null) {
						// Appends the id to the supervision codes base uri to read that row's Text
						// for display. If the row is not found, the view keeps its current text
						// while the id stays set.
						Uri supervisionUri = CatalogUtils.buildUriWithLong(new StringBuilder().append(TablesContentProvider.supervisionCodesUri).append("/"), supervisionId);
						Cursor cur = null;
						try {
							String[] columns = {"_id", "Text"};
							cur = getActivity().getContentResolver().query(supervisionUri, columns, null, null, null);
							if (cur != null && cur.moveToFirst()) {
								String supervisionText = cur.getString(cur.getColumnIndex("Text"));
								supervisionView.setText(supervisionText);
							}
						} finally {
							if (cur != null) {
								cur.close();
							}
						}
					}

					// Same pattern as supervision, showing the CEPOD row's Name.
					cepodId = CatalogUtils.getLongColumn(opCursor, "Cepod");
					cepodIdOrig = cepodId;
					if (cepodId != null) {
						Uri cepodUri = CatalogUtils.buildUriWithLong(new StringBuilder().append(TablesContentProvider.cepodsUri).append("/"), cepodId);
						Cursor cur = null;
						try {
							String[] columns = {"_id", "Name"};
							cur = getActivity().getContentResolver().query(cepodUri, columns, null, null, null);
							if (cur != null && cur.moveToFirst()) {
								String cepodName = cur.getString(cur.getColumnIndex("Name"));
								cepodView.setText(cepodName);
							}
						} finally {
							if (cur != null) {
								cur.close();
							}
						}
					}

					// Same pattern, showing the ASA grade row's Name.
					asaGradeId = CatalogUtils.getLongColumn(opCursor, "AsaGrade");
					asaGradeIdOrig = asaGradeId;
					if (asaGradeId != null) {
						Uri asaGradeUri = CatalogUtils.buildUriWithLong(new StringBuilder().append(TablesContentProvider.asaGradesUri).append("/"), asaGradeId);
						Cursor cur = null;
						try {
							String[] columns = {"_id", "Name"};
							cur = getActivity().getContentResolver().query(asaGradeUri, columns, null, null, null);
							if (cur != null && cur.moveToFirst()) {
								String asaGradeText = cur.getString(cur.getColumnIndex("Name"));
								asaGradeView.setText(asaGradeText);
							}
						} finally {
							if (cur != null) {
								cur.close();
							}
						}
					}

					// The description shown comes from the stored-row cursor's Description column,
					// so only the part count needs a separate query.
					operationIdOrig = CatalogUtils.getLongColumn(opCursor, "Operation");
					if (operationIdOrig != null) {
						operationId = operationIdOrig;
						String operationDesc = opCursor.getString(opCursor.getColumnIndex("Description"));
						operationView.setText(operationDesc);

						// enable / disable show parts button depending on number of parts defined
						Cursor cur = null;
						try {
							// The projection counts the operation's parts so the parts button is
							// enabled only when the operation defines any.
							String[] columns = {"od._id", "Description", "count(op.PartId) as PartsCount"};
							cur = getActivity().getContentResolver().query(Uri.parse(TablesContentProvider.operationDescriptionsUri + "/" + operationIdOrig), columns, null, null, null);
							if (cur != null && cur.moveToFirst()) {
								int partsCount = cur.getInt(cur.getColumnIndex("PartsCount"));
								partsButton.setEnabled(partsCount > 0);
							}
						} finally {
							if (cur != null) {
								cur.close();
							}
						}
					}

					hospitalIdOrig = CatalogUtils.getLongColumn(opCursor, "Hospital");
					if (hospitalIdOrig != null) {
						hospitalId = hospitalIdOrig;
						String hospitalName = opCursor.getString(opCursor.getColumnIndex("Name"));
						hospitalView.setText(hospitalName);
					}

					// The consultant is read only when the column is not NULL. Otherwise the label
					// shows UNKNOWN and consultantId keeps its current value, which is null on a
					// first load.
					if (!opCursor.isNull(opCursor.getColumnIndex("Consultant"))) {
						consultantId = CatalogUtils.getLongColumn(opCursor, "Consultant");
						String consultantName = opCursor.getString(opCursor.getColumnIndex("DisplayString"));
						consultantView.setText(consultantName);
					} else {
						consultantView.setText("UNKNOWN");
					}
					// The original is taken after either branch, so it matches whatever
					// consultantId now holds.
					consultantIdOrig = consultantId;

					// retrieve operation parts
					Cursor partsCur = null;
					try {
						// A fresh map is built even when the record has no parts, so an edited
						// record without parts has an empty map rather than null.
						parts = new HashMap();
						partsCur = getActivity().getContentResolver().query(operationUri.buildUpon().appendPath("Parts").build(), DeviceIdProvider.partsColumns, null, null, null);
						// Walks the rows from the first, mapping each PartId to its
						// PartInvolvement. A repeated PartId keeps the value from its last row.
						partsCur.moveToFirst();
						while (!partsCur.isAfterLast()) {
							Integer partId = partsCur.getInt(partsCur.getColumnIndex("PartId"));
							Integer involvement = partsCur.getInt(partsCur.getColumnIndex("PartInvolvement"));
							parts.put(partId, involvement);
							partsCur.moveToNext();
						}
						// Shares the map object with parts; see the comment on partsOrig.
						partsOrig = parts;
					} finally {
						if (partsCur != null) {
							partsCur.close();
						}
					}

					// Only a stored value of exactly 1 checks the box; any other value leaves it
					// unchecked.
					Integer privateVal = opCursor.getInt(opCursor.getColumnIndex("Private"));
					if ((privateVal != null) && privateVal.equals(1)) {
						privateCheckBox.setChecked(true);
					}
					// Taken from the checkbox itself, so privateOrig is non-null after a record is
					// loaded.
					privateOrig = privateCheckBox.isChecked();

					String notes = opCursor.getString(opCursor.getColumnIndex("Notes"));
					notesEdit.setText(notes);
					notesOrig = notes;

					String complications = opCursor.getString(opCursor.getColumnIndex("Complications"));
					complicationsEdit.setText(complications);
					complicationsOrig = complications;

					Integer laparoscopy = CatalogUtils.getIntegerColumn(opCursor, "General_Laparoscopy");
					laparoscopyId = laparoscopyOrig = laparoscopy;
					if (laparoscopy != null) {
						// A stored code with no enum entry is shown as UNKNOWN, but laparoscopyId
						// keeps the raw stored code, so saving unchanged writes the same code
						// back. The four coded fields below follow this same pattern.
						OperativeApproach approach = OperativeApproach.byCode.get(laparoscopyOrig);
						if (approach == null) {
							approach = OperativeApproach.UNKNOWN;
						}
						laparoscopyView.setText(approach.label);
					}

					Integer emergency = CatalogUtils.getIntegerColumn(opCursor, "General_Emergency");
					emergencyId = emergencyOrig = emergency;
					if (emergency != null) {
						YesNo yesNo = YesNo.byCode.get(emergencyOrig);
						if (yesNo == null) {
							yesNo = YesNo.UNKNOWN;
						}
						emergencyView.setText(yesNo.label);
					}

					Integer timeOfDay = CatalogUtils.getIntegerColumn(opCursor, "General_TimeOfDay");
					timeOfDayId = timeOfDayOrig = timeOfDay;
					if (timeOfDay != null) {
						TimeOfDay time = TimeOfDay.byCode.get(timeOfDayOrig);
						if (time == null) {
							time = TimeOfDay.UNKNOWN;
						}
						timeOfDayView.setText(time.label);
					}

					Integer fatalOutcome = CatalogUtils.getIntegerColumn(opCursor, "General_FatalOutcome");
					fatalOutcomeId = fatalOutcomeOrig = fatalOutcome;
					if (fatalOutcome != null) {
						MortalityOutcome outcome = MortalityOutcome.byCode.get(fatalOutcomeOrig);
						if (outcome == null) {
							outcome = MortalityOutcome.UNKNOWN;
						}
						fatalOutcomeView.setText(outcome.label);
					}

					Integer complicationsType = CatalogUtils.getIntegerColumn(opCursor, "General_Complications");
					complicationsId = complicationsTypeOrig = complicationsType;
					if (complicationsType != null) {
						Complication complication = Complication.byCode.get(complicationsTypeOrig);
						if (complication == null) {
							complication = Complication.UNKNOWN;
						}
						complicationsView.setText(complication.label);
					}

					String intraOp = opCursor.getString(opCursor.getColumnIndex("General_IntraOpDetails"));
					intraOpEdit.setText(intraOp);
					intraOpDetailsOrig = intraOp;
				}
				if (opCursor != null) {
					opCursor.close();
				}
				// if duplicating we drop operation uri
				if (duplicate) {
					// The loaded fields and their Orig copies stay as they are, so a duplicate
					// reports no change until something is edited, and save then sends a null uri.
					operationUri = null;
				}
			} else { // else entering a new operation

				//setup age entry fragment if not already setup
				Fragment fragment = getFragmentManager().findFragmentByTag("AgeFragment");
				if (fragment == null) {
					// configure age entry method
					int method = CatalogUtils.getAgeEntryMode(getActivity());
					// Age entry mode 1 gives the years-and-months form; any other mode gives the
					// date-of-birth form.
					if (method == 1) {
						fragment = new YearsMonthsFragment();
					} else {
						fragment = new AgeFormFragment(0);
					}
					fragment.setRetainInstance(true);
					FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
					fragmentTransaction.add(R.id.fragment_placeholder, fragment, "AgeFragment");
					fragmentTransaction.commit();
				}

				//default operation date
				operationDate = BaseOperationFragment.getLastOpDate();
				// The default date also becomes the original, so leaving it as it is is not a
				// change.
				operationDateOrig = operationDate;
				operationDateView.setText(dateFormat.format(operationDate));

				//default consultant
				String consultantCode = ConsultantPrefs.getConsultant(specialityCode);
				// The preferred consultant code for this speciality is matched by GMNum in the
				// user settings. A code with no matching row still shows UNKNOWN and leaves
				// consultantId null, which save then skips.
				if (consultantCode != null) {
					Cursor cursor2 = null;
					try {
						String[] columns = {"_id", "DisplayString"};
						cursor2 = getActivity().getContentResolver().query(UserSettingsContentProvider.consultantsUri, columns, "GMNum=?", new String[] {consultantCode}, null);
						if (cursor2 != null && cursor2.moveToFirst()) {
							long id = cursor2.getLong(cursor2.getColumnIndex("_id"));
							String displayString = cursor2.getString(cursor2.getColumnIndex("DisplayString"));
							consultantId = id;
							consultantIdOrig = consultantId;
							consultantView.setText(displayString);
						} else {
							consultantView.setText("UNKNOWN");
						}
					} finally {
						if (cursor2 != null) {
							cursor2.close();
						}
					}
				} else {
					consultantView.setText("UNKNOWN");
				}

				//default hospital
				int hospitalNum = HospitalPrefs.getHospital(specialityCode);
				// A value of -1 means no preferred hospital. Otherwise the row must match both the
				// speciality and the hospital number; if none does, the hospital stays unset and
				// isValid will flag it.
				if (hospitalNum != -1) {
					Cursor cursor3 = null;
					try {
						String[] columns = {"_id", "Name"};
						String[] args = {specialityCode, Integer.toString(hospitalNum)};
						cursor3 = getActivity().getContentResolver().query(TablesContentProvider.hospitalsUri, columns, "Speciality=? AND HospitalId=?", args, null);
						if (cursor3 != null && cursor3.moveToFirst()) {
							long id = cursor3.getLong(cursor3.getColumnIndex("_id"));
							String name = cursor3.getString(cursor3.getColumnIndex("Name"));
							hospitalId = id;
							hospitalIdOrig = hospitalId;
							hospitalView.setText(name);
						}
					} finally {
						if (cursor3 != null) {
							cursor3.close();
						}
					}
				}

				// A new entry starts every coded field at its NOT_RECORDED code for both the
				// working value and the original, so these count as unchanged and save writes the
				// NOT_RECORDED codes.
				laparoscopyOrig = laparoscopyId = OperativeApproach.NOT_RECORDED.code;
				laparoscopyView.setText(OperativeApproach.NOT_RECORDED.label);

				emergencyId = emergencyOrig = YesNo.NOT_RECORDED.code;
				emergencyView.setText(YesNo.NOT_RECORDED.label);

				timeOfDayOrig = timeOfDayId = TimeOfDay.NOT_RECORDED.code;
				timeOfDayView.setText(TimeOfDay.NOT_RECORDED.label);

				fatalOutcomeOrig = fatalOutcomeId = MortalityOutcome.NOT_RECORDED.code;
				fatalOutcomeView.setText(MortalityOutcome.NOT_RECORDED.label);

				complicationsTypeOrig = complicationsId = Complication.NOT_RECORDED.code;
				complicationsView.setText(Complication.NOT_RECORDED.label);
			}

			// Saved instance state is applied after the stored or default values, so on
			// re-creation it overrides whatever was just loaded from the database or from
			// preferences; the chooser labels come back with the views' own state. A value that
			// was null is not saved, and its absent key reads back as null.
			if (savedInstanceState != null) {
				// saved instance state overrides everything
				Long operationDateMillis = (Long)savedInstanceState.get("OperationDate");
				// The saved value is in milliseconds, not the database's seconds, so no scaling is
				// needed here.
				if (operationDateMillis != null) {
					operationDate = new Date(operationDateMillis);
				}

				// The (Long) casts rely on onSaveInstanceState writing these keys with putLong; a
				// key stored under another type would fail the cast here.
				supervisionId = (Long)savedInstanceState.get("Supervision");
				cepodId = (Long)savedInstanceState.get("Cepod");
				asaGradeId = (Long)savedInstanceState.get("AsaGrade");
				operationId = (Long)savedInstanceState.get("Operation");
				hospitalId = (Long)savedInstanceState.get("Hospital");
				consultantId = (Long)savedInstanceState.get("Consultant");
				parts = (HashMap)savedInstanceState.getSerializable("Parts");
				// Restores the button state again, after onCreateView set it from the same key; on
				// the edit path the part-count query may have changed it in between.
				partsButton.setEnabled(savedInstanceState.getBoolean("PartsEnabled"));

				// These keys were written with putInt, so they come back as Integer.
				laparoscopyId = (Integer)savedInstanceState.get("General_Laparoscopy");
				emergencyId = (Integer)savedInstanceState.get("General_Emergency");
				timeOfDayId = (Integer)savedInstanceState.get("General_TimeOfDay");
				fatalOutcomeId = (Integer)savedInstanceState.get("General_FatalOutcome");
				complicationsId = (Integer)savedInstanceState.get("General_Complications");

				// The patient id text itself is not in this bundle; only its original is restored
				// here, and the EditText keeps its own state.
				patientIdOrig = savedInstanceState.getString("PatientIdOrig");

				Long operationDateOrigMillis = (Long)savedInstanceState.get("OperationDateOrig");
				if (operationDateOrigMillis != null) {
					operationDateOrig = new Date(operationDateOrigMillis);
				}

				supervisionIdOrig = (Long)savedInstanceState.get("SupervisionOrig");
				cepodIdOrig = (Long)savedInstanceState.get("CepodOrig");
				asaGradeIdOrig = (Long)savedInstanceState.get("AsaGradeOrig");
				operationIdOrig = (Long)savedInstanceState.get("OperationOrig");
				hospitalIdOrig = (Long)savedInstanceState.get("HospitalOrig");
				consultantIdOrig = (Long)savedInstanceState.get("ConsultantOrig");
				partsOrig = (HashMap)savedInstanceState.getSerializable("PartsOrig");
				// getBoolean returns false for an absent key, so a privateOrig that was null
				// before re-creation comes back as false, which hasChanged treats the same way.
				privateOrig = savedInstanceState.getBoolean("PrivateOrig");
				notesOrig = savedInstanceState.getString("NotesOrig");
				complicationsOrig = savedInstanceState.getString("ComplicationsOrig");
				laparoscopyOrig = (Integer)savedInstanceState.get("General_LaparoscopyOrig");
				emergencyOrig = (Integer)savedInstanceState.get("General_EmergencyOrig");
				timeOfDayOrig = (Integer)savedInstanceState.get("General_TimeOfDayOrig");
				fatalOutcomeOrig = (Integer)savedInstanceState.get("General_FatalOutcomeOrig");
				complicationsTypeOrig = (Integer)savedInstanceState.get("General_ComplicationsOrig");
				intraOpDetailsOrig = savedInstanceState.getString("General_IntraOpDetailsOrig");
			}
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each request code matches the one onSelected uses for the same chooser, and any result
		// other than RESULT_OK leaves the form untouched. Catalogue choices come back as an item
		// uri or a ChosenId, which is queried for the row id and display text. Enum choices come
		// back as a ChosenId code. Only working values change here; the Orig copies keep their
		// loaded values for hasChanged.
		super.onActivityResult(requestCode, resultCode, data);

		// operation parts activity
		if (requestCode == 106) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				// Replaces the whole map, and hasChanged then compares it with partsOrig by
				// content.
				parts = (HashMap)extras.getSerializable("Parts");
			}

			// choose operation level 1 activity (operation browser)
		} else if (requestCode == 104) {
			if (resultCode == Activity.RESULT_OK) {
				// The chosen operation arrives as an item uri. The query returns its id, its
				// description and the count of its defined parts.
				Uri uri = data.getExtras().getParcelable("vnd.android.cursor.item/OperationDescriptions");
				Cursor cursor = null;
				try {
					String[] columns = {"od._id", "Description", "count(op.PartId) as PartsCount"};
					cursor = getActivity().getContentResolver().query(uri, columns, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						long id = cursor.getLong(cursor.getColumnIndex("_id"));
						String description = cursor.getString(cursor.getColumnIndex("Description"));
						int partsCount = cursor.getInt(cursor.getColumnIndex("PartsCount"));
						// the parts picked for another operation do not belong to this one
						if (ChangeDetector.longChanged(id, operationId)) {
							parts = null;
						}
						operationId = id;
						operationView.setText(description);

						// enable/disable show parts button depending on number of parts defined
						partsButton.setEnabled(partsCount > 0);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}

			// choose hospital level 1 activity (hospital browser)
		} else if (requestCode == 103) {
			if (resultCode == Activity.RESULT_OK) {
				// Only hospitalId changes; hospitalIdOrig keeps the loaded value, so hasChanged
				// reports a different pick.
				Uri uri = data.getExtras().getParcelable("vnd.android.cursor.item/Hospitals");
				Cursor cursor = null;
				try {
					String[] columns = {"_id", "Name"};
					cursor = getActivity().getContentResolver().query(uri, columns, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						long id = cursor.getLong(cursor.getColumnIndex("_id"));
						String name = cursor.getString(cursor.getColumnIndex("Name"));
						hospitalId = id;
						hospitalView.setText(name);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}

			// choose consultant level 1 activity
		} else if (requestCode == 105) {
			if (resultCode == Activity.RESULT_OK) {
				// Same pattern for the consultant, reading DisplayString as the label.
				Uri uri = data.getExtras().getParcelable("vnd.android.cursor.item/Consultants");
				Cursor cursor = null;
				try {
					String[] columns = {"_id", "DisplayString"};
					cursor = getActivity().getContentResolver().query(uri, columns, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						long id = cursor.getLong(cursor.getColumnIndex("_id"));
						String displayString = cursor.getString(cursor.getColumnIndex("DisplayString"));
						consultantId = id;
						consultantView.setText(displayString);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}

			// choose supervision level 1 activity
		} else if (requestCode == 107) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				// The generic chooser returns only ChosenId, which is appended to the supervision
				// codes uri to read back the row's id and Text.
				Uri fullUrl = CatalogUtils.buildUriWithBundleLong(new StringBuilder(), TablesContentProvider.supervisionCodesUri, "/", extras, "ChosenId");
				Cursor cursor = null;
				try {
					String[] columns = {"_id", "Text"};
					cursor = getActivity().getContentResolver().query(fullUrl, columns, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						long id = cursor.getLong(cursor.getColumnIndex("_id"));
						String text = cursor.getString(cursor.getColumnIndex("Text"));
						supervisionId = id;
						supervisionView.setText(text);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}

			// choose cepod level 1 activity
		} else if (requestCode == 108) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				// Same pattern against the CEPOD table, reading Name.
				Uri fullUrl = CatalogUtils.buildUriWithBundleLong(new StringBuilder(), TablesContentProvider.cepodsUri, "/", extras, "ChosenId");
				Cursor cursor = null;
				try {
					String[] columns = {"_id", "Name"};
					cursor = getActivity().getContentResolver().query(fullUrl, columns, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						long id = cursor.getLong(cursor.getColumnIndex("_id"));
						String name = cursor.getString(cursor.getColumnIndex("Name"));
						cepodId = id;
						cepodView.setText(name);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}

			// choose asa grade level 1 activity
		} else if (requestCode == 109) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				// Same pattern against the ASA grade table, reading Name.
				Uri fullUrl = CatalogUtils.buildUriWithBundleLong(new StringBuilder(), TablesContentProvider.asaGradesUri, "/", extras, "ChosenId");
				Cursor cursor = null;
				try {
					String[] columns = {"_id", "Name"};
					cursor = getActivity().getContentResolver().query(fullUrl, columns, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						long id = cursor.getLong(cursor.getColumnIndex("_id"));
						String name = cursor.getString(cursor.getColumnIndex("Name"));
						asaGradeId = id;
						asaGradeView.setText(name);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}

			// choose laparoscopic or open operation
		} else if (requestCode == 110) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				// getInt returns 0 when ChosenId is absent. A code with no enum entry becomes
				// UNKNOWN, and its code is stored, so here the working code always matches the
				// label shown.
				Integer chosenId = extras.getInt("ChosenId");
				OperativeApproach approach = OperativeApproach.byCode.get(chosenId);
				if (approach == null) {
					approach = OperativeApproach.UNKNOWN;
				}
				laparoscopyId = approach.code;
				laparoscopyView.setText(approach.label);
			}

			// choose emergency yes or no
		} else if (requestCode == 111) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				Integer chosenId = extras.getInt("ChosenId");
				// Same lookup and UNKNOWN fallback as the approach branch, for the emergency flag.
				YesNo yesNo = YesNo.byCode.get(chosenId);
				if (yesNo == null) {
					yesNo = YesNo.UNKNOWN;
				}
				emergencyId = yesNo.code;
				emergencyView.setText(yesNo.label);
			}

			// choose time of day
		} else if (requestCode == 112) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				Integer chosenId = extras.getInt("ChosenId");
				// Same lookup and fallback, for time of day.
				TimeOfDay timeOfDay = TimeOfDay.byCode.get(chosenId);
				if (timeOfDay == null) {
					timeOfDay = TimeOfDay.UNKNOWN;
				}
				timeOfDayId = timeOfDay.code;
				timeOfDayView.setText(timeOfDay.label);
			}

			// choose fatal outcome
		} else if (requestCode == 113) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				Integer chosenId = extras.getInt("ChosenId");
				// Same lookup and fallback, for the fatal outcome.
				MortalityOutcome outcome = MortalityOutcome.byCode.get(chosenId);
				if (outcome == null) {
					outcome = MortalityOutcome.UNKNOWN;
				}
				fatalOutcomeId = outcome.code;
				fatalOutcomeView.setText(outcome.label);
			}

			// choose complications type
		} else if (requestCode == 114) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				Integer chosenId = extras.getInt("ChosenId");
				// Same lookup and fallback, for the complications type.
				Complication complication = Complication.byCode.get(chosenId);
				if (complication == null) {
					complication = Complication.UNKNOWN;
				}
				complicationsId = complication.code;
				complicationsView.setText(complication.label);
			}
		}
	}

	@Override
	public final View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated without attaching to the container, leaving that to the fragment machinery. The
		// widget fields bound below are used by every later method, so onActivityCreated has to
		// run after this.
		View view = inflater.inflate(R.layout.general, container, false);

		// get widget handles
		specialityLabel = (TextView)view.findViewById(R.id.tv_speciality);
		patientIdEdit = (EditText)view.findViewById(R.id.et_patientid);
		operationDateView = (TextView)view.findViewById(R.id.tv_op_date);
		supervisionView = (TextView)view.findViewById(R.id.tv_supervision);
		cepodView = (TextView)view.findViewById(R.id.tv_cepod);
		asaGradeView = (TextView)view.findViewById(R.id.tv_asagrade);
		operationView = (TextView)view.findViewById(R.id.tv_operation);
		hospitalView = (TextView)view.findViewById(R.id.tv_hospital);
		consultantView = (TextView)view.findViewById(R.id.tv_consultant);
		partsButton = (Button)view.findViewById(R.id.parts_button);
		// The parts button starts disabled, or as it was before the views were re-created, and is
		// only enabled once an operation with at least one part is known.
		partsButton.setEnabled(savedInstanceState != null && savedInstanceState.getBoolean("PartsEnabled"));
		privateCheckBox = (CheckBox)view.findViewById(R.id.cb_private);
		notesEdit = (EditText)view.findViewById(R.id.et_notes);
		complicationsEdit = (EditText)view.findViewById(R.id.et_complications);
		intraOpEdit = (EditText)view.findViewById(R.id.et_intraop);
		laparoscopyView = (TextView)view.findViewById(R.id.tv_laparoscopy);
		emergencyView = (TextView)view.findViewById(R.id.tv_emergency);
		timeOfDayView = (TextView)view.findViewById(R.id.tv_timeofday);
		fatalOutcomeView = (TextView)view.findViewById(R.id.tv_fatal);
		complicationsView = (TextView)view.findViewById(R.id.tv_complications);

		return view;
	}

	// saves fields in the bundle
	@Override
    public final void onSaveInstanceState(Bundle outState) {
		// Writes each working value and each Orig copy that is non-null: dates as milliseconds,
		// ids with putLong, codes with putInt and parts as a Serializable map. onActivityCreated
		// reads back the same keys when the fragment is re-created. Text typed into the EditTexts
		// is not written here.
		super.onSaveInstanceState(outState);

		if (operationDate != null) {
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
		// Written unconditionally, so a disabled button is restored as disabled too.
		outState.putBoolean("PartsEnabled", partsButton.isEnabled());
		if (laparoscopyId != null) {
			outState.putInt("General_Laparoscopy", laparoscopyId);
		}
		if (emergencyId != null) {
			outState.putInt("General_Emergency", emergencyId);
		}
		if (timeOfDayId != null) {
			outState.putInt("General_TimeOfDay", timeOfDayId);
		}
		if (fatalOutcomeId != null) {
			outState.putInt("General_FatalOutcome", fatalOutcomeId);
		}
		if (complicationsId != null) {
			outState.putInt("General_Complications", complicationsId);
		}

		// The originals are written too, so after re-creation hasChanged compares against the
		// values loaded at first, not against the reloaded ones.
		if (patientIdOrig != null) {
			outState.putString("PatientIdOrig", patientIdOrig);
		}
		if (operationDateOrig != null) {
			outState.putLong("OperationDateOrig", operationDateOrig.getTime());
		}
		if (supervisionIdOrig != null) {
			outState.putLong("SupervisionOrig", supervisionIdOrig);
		}
		if (cepodIdOrig != null) {
			outState.putLong("CepodOrig", cepodIdOrig);
		}
		if (asaGradeIdOrig != null) {
			outState.putLong("AsaGradeOrig", asaGradeIdOrig);
		}
		if (operationIdOrig != null) {
			outState.putLong("OperationOrig", operationIdOrig);
		}
		if (hospitalIdOrig != null) {
			outState.putLong("HospitalOrig", hospitalIdOrig);
		}
		if (consultantIdOrig != null) {
			outState.putLong("ConsultantOrig", consultantIdOrig);
		}
		if (partsOrig != null) {
			outState.putSerializable("PartsOrig", partsOrig);
		}
		if (privateOrig != null) {
			outState.putBoolean("PrivateOrig", privateOrig);
		}
		if (notesOrig != null) {
			outState.putString("NotesOrig", notesOrig);
		}
		if (complicationsOrig != null) {
			outState.putString("ComplicationsOrig", complicationsOrig);
		}
		if (laparoscopyOrig != null) {
			outState.putInt("General_LaparoscopyOrig", laparoscopyOrig);
		}
		if (emergencyOrig != null) {
			outState.putInt("General_EmergencyOrig", emergencyOrig);
		}
		if (timeOfDayOrig != null) {
			outState.putInt("General_TimeOfDayOrig", timeOfDayOrig);
		}
		if (fatalOutcomeOrig != null) {
			outState.putInt("General_FatalOutcomeOrig", fatalOutcomeOrig);
		}
		if (complicationsTypeOrig != null) {
			outState.putInt("General_ComplicationsOrig", complicationsTypeOrig);
		}
		if (intraOpDetailsOrig != null) {
			outState.putString("General_IntraOpDetailsOrig", intraOpDetailsOrig);
		}
    }

	/*****************************************************************************************************************************
	click handling
	*****************************************************************************************************************************/

	@Override
	public void onSelected(View view) {
		// Dispatches on the clicked view's id. Each branch first clears focus, then opens a
		// chooser with the current value when there is one, under the request code that
		// onActivityResult expects for that field.
		int id = view.getId();
		if (id == R.id.tv_operation) {
			// Takes focus off whichever view holds it, so no text field keeps focus while the
			// chooser screen is open.
			View currentView = view.getRootView().findFocus();
			if (currentView != null) {
				currentView.clearFocus();
			}
			Intent intent = new Intent(getActivity(), OperationsLevel1Activity.class);
			// The speciality limits the operation browser. The current operation, if any, goes
			// along as its item uri under OpDescriptionUri.
			intent.putExtra("Speciality", specialityCode);
			// pass the currently selected operation
			if (operationId != null) {
				CatalogUtils.putUriExtra(new StringBuilder().append(TablesContentProvider.operationDescriptionsUri).append("/"), operationId, intent, "OpDescriptionUri");
			}
			startActivityForResult(intent, 104);
		} else if (id == R.id.tv_hospital) {
			View currentView = view.getRootView().findFocus();
			if (currentView != null) {
				currentView.clearFocus();
			}
			Intent intent = new Intent(getActivity(), DisplayHospitalsLevel1Activity.class);
			intent.putExtra("Speciality", specialityCode);
			// pass the currently selected hospital
			if (hospitalId != null) {
				CatalogUtils.putUriExtra(new StringBuilder().append(TablesContentProvider.hospitalsUri).append("/"), hospitalId, intent, "HospitalUri");
			}
			startActivityForResult(intent, 103);
		} else if (id == R.id.tv_op_date) {
			View currentView = view.getRootView().findFocus();
			if (currentView != null) {
				currentView.clearFocus();
			}
			// The picker is shown with the tag "OpDatePicker", which onDateSelected checks before
			// taking the date. A record stored without a date opens it at the default date.
			DatePickerFragment.newInstance((operationDate != null ? operationDate : getLastOpDate()).getTime(), this.getTag()).show(getFragmentManager(), "OpDatePicker");
		} else if (id == R.id.tv_consultant) {
			View currentView = view.getRootView().findFocus();
			if (currentView != null) {
				currentView.clearFocus();
			}
			Intent intent = new Intent(getActivity(), ConsultantChooserActivity.class);
			if (consultantId != null) {
				CatalogUtils.putUriExtra(new StringBuilder().append(UserSettingsContentProvider.consultantsUri).append("/"), consultantId, intent, "vnd.android.cursor.item/Consultants");
			}
			startActivityForResult(intent, 105);
		} else if (id == R.id.parts_button) {
			View currentView = view.getRootView().findFocus();
			if (currentView != null) {
				currentView.clearFocus();
			}
			Intent intent = new Intent(getActivity(), OperationPartsActivity.class);
			// Sends the current operation's item uri and the current parts map, which may be null
			// when no parts have been picked, for the result handled in the 106 branch.
			CatalogUtils.putUriExtra(new StringBuilder().append(TablesContentProvider.operationDescriptionsUri).append("/"), operationId, intent, "vnd.android.cursor.item/OperationDescriptions");
			intent.putExtra("Parts", parts);
			startActivityForResult(intent, 106);
		} else if (id == R.id.tv_supervision) {
			View currentView = view.getRootView().findFocus();
			if (currentView != null) {
				currentView.clearFocus();
			}
			UserInfo userInfo = AccountStore.getUserInfo(getActivity());
			// the supervision class to exclude depends on the user's grade
			String excludedLevel;
			// Example: a user whose grade is CON has Class T excluded, so rows of that class are
			// not offered; any other grade, or no stored user info, excludes Class C instead.
			if (userInfo != null && userInfo.m_grade.equals("CON")) {
				excludedLevel = "T";
			} else {
				excludedLevel = "C";
			}
			Intent intent = new Intent(getActivity(), SimpleParamChooserActivity.class);
			// The generic chooser takes the table uri, projection, sort order, filter and display
			// column as extras. It returns the picked row id as ChosenId, which the 107 branch
			// reads.
			intent.putExtra("uri", TablesContentProvider.supervisionCodesUri);
			intent.putExtra("projection", AccountStore.supervisionProjection);
			intent.putExtra("sortOrder", "SupervisionId");
			intent.putExtra("selectionString", "Speciality=? AND Class!=?");
			intent.putExtra("selectionArgs", new String[] {specialityCode, excludedLevel});
			intent.putExtra("DisplayColumn", "Text");
			if (supervisionId != null) {
				intent.putExtra("CurrentId", supervisionId);
			}
			startActivityForResult(intent, 107);
		} else if (id == R.id.tv_cepod) {
			View currentView = view.getRootView().findFocus();
			if (currentView != null) {
				currentView.clearFocus();
			}
			Intent intent = new Intent(getActivity(), SimpleParamChooserActivity.class);
			intent.putExtra("uri", TablesContentProvider.cepodsUri);
			intent.putExtra("projection", ChangeDetector.cepodProjection);
			intent.putExtra("sortOrder", "DisplayOrder");
			// Lists only CEPOD rows for this speciality whose CepodId is above 0, sorted by
			// DisplayOrder.
			intent.putExtra("selectionString", "Speciality=? AND CepodId>0");
			intent.putExtra("selectionArgs", new String[] {specialityCode});
			intent.putExtra("DisplayColumn", "Name");
			if (cepodId != null) {
				intent.putExtra("CurrentId", cepodId);
			}
			startActivityForResult(intent, 108);
		} else if (id == R.id.tv_asagrade) {
			View currentView = view.getRootView().findFocus();
			if (currentView != null) {
				currentView.clearFocus();
			}
			Intent intent = new Intent(getActivity(), SimpleParamChooserActivity.class);
			intent.putExtra("uri", TablesContentProvider.asaGradesUri);
			intent.putExtra("projection", AccountStore.asaGradeProjection);
			intent.putExtra("sortOrder", "DisplayOrder");
			// Lists only ASA grade rows for this speciality whose AsaGradeId is above 0, sorted by
			// DisplayOrder.
			intent.putExtra("selectionString", "Speciality=? AND AsaGradeId>0");
			intent.putExtra("selectionArgs", new String[] {specialityCode});
			intent.putExtra("DisplayColumn", "Name");
			if (asaGradeId != null) {
				intent.putExtra("CurrentId", asaGradeId);
			}
			startActivityForResult(intent, 109);
		} else if (id == R.id.tv_laparoscopy) {
			View currentView = view.getRootView().findFocus();
			if (currentView != null) {
				currentView.clearFocus();
			}
			Intent intent = new Intent(getActivity(), EnumChooserActivity.class);
			// The enum chooser receives the enum's class name and returns the chosen code as
			// ChosenId; the current code is passed only when one is set.
			intent.putExtra("EnumName", OperativeApproach.class.getName());
			if (laparoscopyId != null) {
				intent.putExtra("CurrentId", laparoscopyId);
			}
			startActivityForResult(intent, 110);
		} else if (id == R.id.tv_emergency) {
			View currentView = view.getRootView().findFocus();
			if (currentView != null) {
				currentView.clearFocus();
			}
			Intent intent = new Intent(getActivity(), EnumChooserActivity.class);
			// The same enum chooser, driven by YesNo, is used for the emergency flag and read back
			// in the 111 branch.
			intent.putExtra("EnumName", YesNo.class.getName());
			if (emergencyId != null) {
				intent.putExtra("CurrentId", emergencyId);
			}
			startActivityForResult(intent, 111);
		} else if (id == R.id.tv_timeofday) {
			View currentView = view.getRootView().findFocus();
			if (currentView != null) {
				currentView.clearFocus();
			}
			Intent intent = new Intent(getActivity(), EnumChooserActivity.class);
			intent.putExtra("EnumName", TimeOfDay.class.getName());
			if (timeOfDayId != null) {
				intent.putExtra("CurrentId", timeOfDayId);
			}
			startActivityForResult(intent, 112);
		} else if (id == R.id.tv_fatal) {
			View currentView = view.getRootView().findFocus();
			if (currentView != null) {
				currentView.clearFocus();
			}
			Intent intent = new Intent(getActivity(), EnumChooserActivity.class);
			intent.putExtra("EnumName", MortalityOutcome.class.getName());
			if (fatalOutcomeId != null) {
				intent.putExtra("CurrentId", fatalOutcomeId);
			}
			startActivityForResult(intent, 113);
		} else if (id == R.id.tv_complications) {
			View currentView = view.getRootView().findFocus();
			if (currentView != null) {
				currentView.clearFocus();
			}
			Intent intent = new Intent(getActivity(), EnumChooserActivity.class);
			intent.putExtra("EnumName", Complication.class.getName());
			if (complicationsId != null) {
				intent.putExtra("CurrentId", complicationsId);
			}
			startActivityForResult(intent, 114);
		}
	}

}
