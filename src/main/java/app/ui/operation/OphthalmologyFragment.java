/*
 * Fills an ophthalmology logbook form in one of two ways: from a stored entry whose uri arrives in
 * the intent extras, or, for a new entry, from the last operation date and the speciality's
 * default consultant and hospital. The user then changes each coded value through chooser screens,
 * and their results come back in onActivityResult. The chosen ids are kept in fields, while the
 * chooser TextViews only show their labels. An age sub-fragment under the tag "AgeFragment" owns
 * the age input, and hasChanged, save and isValid all consult it. onCreateView must run before
 * onActivityCreated, which fills the form once behind the initialised flag and then lays any saved
 * instance state over the loaded values; save copies the fields into ContentValues and hands them
 * to saveOperation.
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
import app.telterex.PartFieldTable;
import app.telterex.PatientIdEntryType;

import app.sync.CatalogUtils;

import app.util.ChangeDetector;
import app.model2.Speciality;
import app.model2.UserInfo;
import clinical.audit.codes.EyeSide;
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

/**
 * Edit form for one ophthalmology logbook entry. Each editable value is kept twice, as the current
 * value and as an "original" captured when the form was filled, so hasChanged can compare them.
 * Both sets survive recreation through onSaveInstanceState.
 */
public final class OphthalmologyFragment extends BaseOperationFragment implements DateSelectionListener {
	/**
	 * Speciality name from the intent extras; onActivityCreated throws when it is missing, and it
	 * selects the hidden fields, the default consultant and hospital, and the chooser filters.
	 */
	public String speciality = null;
	/**
	 * Uri of the stored entry being edited; it stays null for a new entry and for a duplicate, and
	 * is passed as it is to saveOperation.
	 */
	public Uri operationUri = null;
	
	/**
	 * Locale date format taken from the activity in onActivityCreated and used for every date
	 * label.
	 */
	public DateFormat dateFormat = null;
	public Date operationDate = null; 
	/**
	 * Chosen catalogue ids; null means nothing chosen, and save and isValid also treat 0 as
	 * nothing chosen.
	 */
	public Long supervisionId = null;
	public Integer eyeSurgeryDetailsId = null;
	public Long operationId = null;
    public Long hospitalId = null;
    public Long consultantId = null;	
    /**
     * Map from part id to its involvement value, both Integer, read from the entry's Parts rows or
     * returned by the parts chooser; it is set to null when a different operation is picked.
     */
    public HashMap parts = null;
	
	/**
	 * Views bound in onCreateView; the chooser TextViews show labels only, and the matching ids
	 * stay in the fields above.
	 */
	public TextView specialityView = null;
	public TextView operationDateView = null;
	public TextView supervisionView = null;
	public TextView eyeSurgeryDetailsView = null;
	public TextView operationView;
    public EditText patientIdEdit;
	public TextView hospitalView;
	public TextView consultantView;
	public Button	partsButton = null;
	public CheckBox privateCheck = null;
	public EditText notesEdit = null;
	public EditText complicationsEdit = null;

    /**
     * A new entry leaves most of these null, so they match the current values, which are also
     * still null.
     */
    public String originalPatientId = null;
    public Date originalOperationDate = null;
    public Long originalSupervisionId = null;
    public Integer originalEyeSurgeryDetailsId = null;
    public Long originalOperationId = null;
    public Long originalHospitalId = null;
    public Long originalConsultantId = null;
    public HashMap originalParts = null;

    /**
     * null counts as unchecked in hasChanged.
     */
    public Boolean originalPrivate = null;
	public String originalNotes = null;
	public String originalComplications = null;
	
	/**
	 * Set on the first onActivityCreated, so a later call on the same instance neither reloads the
	 * entry nor overwrites edits.
	 */
	public boolean initialised = false;
	
	@Override
	public final int getAgeEntryMode() {
		return 2;
	}
	
	/**
	 * Returns true at the first difference found, checking in this order: the patient id, the age
	 * fragment, the date, each chosen id, the parts map, the private box, the notes and the
	 * complications. Any input at all in the age fragment counts as a change.
	 */
	@Override
	public final boolean hasChanged() {
		if (ChangeDetector.textChanged(patientIdEdit, originalPatientId)) {
			return true;
		}
		
		// The age input lives in a separate fragment under this tag; hasChanged, save and isValid
		// all cast it to AgeFormInput, so only such fragments may be added under it.
		AgeFormInput ageFragment = (AgeFormInput) getFragmentManager().findFragmentByTag("AgeFragment");
		
		if (ageFragment.hasInput()) {
			return true;
		}
		
		// Both dates are set together when an entry is loaded, when a default date is chosen and
		// when state is restored; an entry stored without a date has neither.
		if (!ChangeDetector.areEqual(operationDate, originalOperationDate)) {
			return true;
		}

		if (ChangeDetector.longChanged(supervisionId, originalSupervisionId)) {
			return true;
		}
		
		if (ChangeDetector.integerChanged(eyeSurgeryDetailsId, originalEyeSurgeryDetailsId)) {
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
		
		// Two null maps count as equal, and HashMap.equals compares every part id and involvement,
		// so a new map holding the same entries counts as unchanged.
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

		// These two checks compare the box with originalPrivate and read null as unchecked: null
		// with the box unchecked is no change, and null with the box checked is a change.
		if (privateCheck.isChecked()) {
			if (originalPrivate == null || originalPrivate.booleanValue() == false) {
				return true;
			}
		}
		
		if (!privateCheck.isChecked()) {
			if (originalPrivate != null && originalPrivate.booleanValue()) {
				return true;
			}
		}
		
		if (ChangeDetector.textChanged(notesEdit, originalNotes)) {
			return true;
		}
		
		if (ChangeDetector.textChanged(complicationsEdit, originalComplications)) {
			return true;
		}

		return false;
	}
	
	/**
	 * Copies the form into values and returns the uri that saveOperation gives back. Missing
	 * optional values are left out of values rather than written as null; Private, Notes and
	 * Complications are the exceptions and are always put.
	 */
	@Override
	public final Uri save(ContentValues values) {						
		String patientId = patientIdEdit.getText().toString();
		
		// An empty patient id is left out of values.
		if (patientId.length() != 0) {
			values.put("PatientId", patientId);
		}
		
		AgeFormInput ageFragment = (AgeFormInput) getFragmentManager().findFragmentByTag("AgeFragment");
		// The age fragment writes its own columns into the same values.
		ageFragment.putValues(values);		
		
		if (operationDate != null) {
			// Written in whole seconds, so the part below one second is lost: a getTime() of
			// 90,500 ms is written as 90, and loading it back gives 90,000 ms.
			values.put("OperationDate", operationDate.getTime() / 1000);
		}
		
		// An id of 0 is left out, just like null.
		if (supervisionId != null && supervisionId.longValue() != 0) {
			values.put("Supervision", supervisionId);
		}
		
		if (eyeSurgeryDetailsId != null && eyeSurgeryDetailsId.intValue() != 0) {
			values.put("Ophth_EyeSurgeryDetails", eyeSurgeryDetailsId);
		}
		
		if (operationId != null && operationId.longValue() != 0) {
				values.put("Operation", operationId);
			}
	
		
		if (hospitalId != null && hospitalId.longValue() != 0) {
			values.put("Hospital", hospitalId);
		}
		
		if (consultantId != null && consultantId.longValue() != 0) {
			values.put("Consultant", consultantId);
		}	
			
		// Always written, so unchecking the box clears a stored true.
		values.put("Private", privateCheck.isChecked());
		
		// Empty text is stored as null, so clearing the field clears a stored value.
		String notes = notesEdit.getText().toString();
		
		values.put("Notes", notes.length() > 0 ? notes : null);
		
		String complications = complicationsEdit.getText().toString();
		
		values.put("Complications", complications.length() > 0 ? complications : null);

		// Hands over the filled values, the target uri (null for a new or duplicated entry), the
		// parts map and the speciality.
		return saveOperation(values, operationUri, parts, speciality);
	}
	
	/**
	 * Runs every check without stopping early, so each missing field shows its own error at once;
	 * a field that passes has any earlier error cleared with setError(null).
	 */
	@Override
	public final boolean isValid() {
		boolean valid = true;
		int len = patientIdEdit.getText().toString().length();
		
		if (len == 0) {
			patientIdEdit.setError("Missing patient id");
			valid = false;
		}
		else {
			patientIdEdit.setError(null);
		}
		
		AgeFormInput ageFragment = (AgeFormInput) getFragmentManager().findFragmentByTag("AgeFragment");
		
		// The age fragment's own validate result joins the overall result.
		if (!ageFragment.validate()) {
			valid = false;
		}
		
		// An id of 0 counts as missing, just like null.
		if (operationId == null || operationId.longValue() == 0) {
			operationView.setError("Missing operation");
			valid = false;
		}
		else {
			operationView.setError(null);
		}
		
		if (hospitalId == null || hospitalId.longValue() == 0) {
			hospitalView.setError("Missing hospital");
			valid = false;
		}
		else {
			hospitalView.setError(null);
		}
		
		if (supervisionId == null || supervisionId.longValue() == 0) {
			supervisionView.setError("Missing supervision");
			valid = false;
		}
		else {
			supervisionView.setError(null);
		}

		if (eyeSurgeryDetailsId == null || eyeSurgeryDetailsId.intValue() == 0) {
			eyeSurgeryDetailsView.setError("Missing Eye Surgery Details");
			valid = false;
		}
		else {
			eyeSurgeryDetailsView.setError(null);
		}

		
		return valid;
	}
	
	 /**
	  * Only the operation date picker, which onSelected shows under the tag OpDatePicker, updates
	  * the form; other tags are ignored. The original date is left alone, so hasChanged sees the
	  * new date.
	  */
	 @Override
     public final void onDateSelected(String tag, Calendar cal) {
    	 if ("OpDatePicker".equals(tag)) {
    		 operationDate = cal.getTime();
    		 operationDateView.setText(dateFormat.format(operationDate));
    	 }
     }
	 
	 /**
	  * Fills the form once, in this order: it hides fields, sets the patient id keyboard, shows
	  * the speciality name, then loads a stored entry or applies defaults for a new one, and
	  * finally overlays saved instance state. The views from onCreateView must already exist.
	  */
	 @Override
		public final void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			Bundle extras = this.getActivity().getIntent().getExtras();
			
			if (!initialised) {
				initialised = true;
				
				// A missing Speciality extra stops here with an exception.
				speciality = extras.getString("Speciality");
				
				if (speciality == null) {
					throw new RuntimeException("Speciality not supplied!");
				}
				
				// Each code returned is looked up in the part field index, and the matching view
				// in the activity is hidden; the index must hold every code the cache returns.
				Set<String> hiddenFields = DisplayFieldsCache.loadFields(speciality);
				
				HashMap fieldIndex = PartFieldTable.partFieldIndex;
				
				for (String code: hiddenFields) {
					DisplayField f = (DisplayField) fieldIndex.get(code);
					getActivity().findViewById(f.resourceId).setVisibility(View.GONE);
				}
				
				PatientIdEntryType patientIdEntryType = PatientIdEntryType.fromPreferences(getActivity());
				
				// An alphanumeric setting gets a text keyboard without suggestions; any other
				// setting gets a number keyboard.
				if (patientIdEntryType == PatientIdEntryType.ALPHANUMERIC) {
					patientIdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				}
				else {
					patientIdEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
				}
				

				getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

				dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

				Cursor cursor = null;
				
				// Finds the speciality row by its short name and shows its LongName; if no row
				// matches, the label is left as it is.
				cursor = getActivity().getContentResolver().query(TablesContentProvider.specialitiesUri, Speciality.columns, "Name=?", new String[] {speciality}, null);
				
				if (cursor != null && cursor.moveToFirst()) {
					String name = cursor.getString(cursor.getColumnIndex("LongName"));
					specialityView.setText(name);
				}

				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
				
				// The stored entry to open, if there is one. With Duplicate set, its values are
				// copied into the form, but operationUri is left null further down.
				Uri entryUri = extras.getParcelable("vnd.android.cursor.item/operation");
				boolean duplicate = extras.getBoolean("Duplicate", false);
				
				if (entryUri != null) {
					cursor = this.getActivity().getContentResolver().query(entryUri, OperationProjection.PROJECTION, null, null, null);
					
					if (cursor != null && cursor.moveToFirst()) {
						String patientId = cursor.getString(cursor.getColumnIndex("PatientId"));
						patientIdEdit.setText(patientId);
						originalPatientId = patientId;

						Fragment ageFragment = getFragmentManager().findFragmentByTag("AgeFragment");
						
						// An age fragment retained from an earlier instance is kept, so the stored
						// age is only applied when none exists yet.
						if (ageFragment == null) {
							long dob = cursor.getLong(cursor.getColumnIndex("DateOfBirth"));
							
							// no date of birth stored, so the age was entered as years and months
							if (dob == 0) {
								Integer ageYears = CatalogUtils.getIntegerColumn(cursor, "AgeYears");
								Integer ageMonths = CatalogUtils.getIntegerColumn(cursor, "AgeMonths");
								
								ageFragment = new YearsMonthsFragment();
								Bundle args = new Bundle();
								args.putInt("age_years", ageYears);
								args.putInt("age_months", ageMonths);
								
								ageFragment.setArguments(args);
							}
							else {

								ageFragment = new AgeFormFragment(0);
								Bundle args = new Bundle();
								args.putLong("DateOfBirth", dob);

								ageFragment.setArguments(args);
							}
							
							// Retained so that the age input survives activity recreation and can
							// be found again by its tag.
							ageFragment.setRetainInstance(true);
							
							FragmentTransaction ft = getFragmentManager().beginTransaction();
							ft.add(R.id.fragment_placeholder, ageFragment, "AgeFragment");
							ft.commit();
						}
						
						// Stored seconds are turned back into milliseconds; a null date leaves
						// both dates null.
						Long time = CatalogUtils.getLongColumn(cursor, "OperationDate");
						
						if (time != null) {
						    operationDate = new Date(time.longValue() * 1000);
						    originalOperationDate = operationDate;
						    operationDateView.setText(dateFormat.format(operationDate));
						}
						
						// The id and its original are set even when null; a non-null id also loads
						// its display text from the supervision codes table.
						supervisionId = CatalogUtils.getLongColumn(cursor, "Supervision");
						originalSupervisionId = supervisionId;
						
						if (supervisionId != null) {
							Uri uri = CatalogUtils.buildUriWithLong(new StringBuilder().append(TablesContentProvider.supervisionCodesUri).append("/"), supervisionId);
							                                    
							Cursor supervisionCursor = null;
							
							try {
								supervisionCursor = getActivity().getContentResolver().query(uri, new String[] {"_id", "Text"}, null, null, null);
							
								if (supervisionCursor != null && supervisionCursor.moveToFirst()) {
									String supervisionText = supervisionCursor.getString(supervisionCursor.getColumnIndex("Text"));
									supervisionView.setText(supervisionText);
								}
							}
							finally {
								if (supervisionCursor != null) {
									supervisionCursor.close();
								}
							}
						}
						
						// A code that is not in EyeSide.byCode shows the UNKNOWN label, but the
						// stored id itself is kept, so save writes it back unchanged.
						eyeSurgeryDetailsId = CatalogUtils.getIntegerColumn(cursor, "Ophth_EyeSurgeryDetails");
						originalEyeSurgeryDetailsId = eyeSurgeryDetailsId;
						
						if (eyeSurgeryDetailsId != null) {
							EyeSide eyeSide = EyeSide.byCode.get(eyeSurgeryDetailsId);

							if (eyeSide == null) {
								eyeSide = EyeSide.UNKNOWN;
							}
							
							eyeSurgeryDetailsView.setText(eyeSide.label);
						}
						
						// originalOperationId is set even when the column is null, while
						// operationId is only assigned when an id exists. The description comes
						// from the entry's own row. The parts count query enables the parts button
						// only when the operation has at least one part.
						Long opId = CatalogUtils.getLongColumn(cursor, "Operation");
						originalOperationId = opId;
						
						if (opId != null) {
								operationId = opId;
								String opName = cursor.getString(cursor.getColumnIndex("Description"));
								operationView.setText(opName);
								
								Cursor c = null;
								
								try {
									c = getActivity().getContentResolver().query(Uri.parse(TablesContentProvider.operationDescriptionsUri + "/" + opId), new String[] {"od._id", "Description", "count(op.PartId) as PartsCount"}, null, null, null);
									
									if (c != null && c.moveToFirst()) {
										int partsCount = c.getInt(c.getColumnIndex("PartsCount"));
										partsButton.setEnabled(partsCount > 0);
									}
								}
								finally {
									if (c != null) {
										c.close();
									}
								}
							}
						
						// The hospital name comes from the Name column of the same entry row.
						Long hospId = CatalogUtils.getLongColumn(cursor, "Hospital");
						originalHospitalId = hospId;
						
						if (hospId != null) {
							hospitalId = hospId;
							String hospitalName = cursor.getString(cursor.getColumnIndex("Name"));
							hospitalView.setText(hospitalName);
						}
						
						// A null Consultant column shows UNKNOWN and leaves consultantId as it
						// was; the original is copied afterwards, so both agree in either case.
						if (!cursor.isNull(cursor.getColumnIndex("Consultant"))) {
							consultantId = CatalogUtils.getLongColumn(cursor, "Consultant");
							String consultantName = cursor.getString(cursor.getColumnIndex("DisplayString"));
							consultantView.setText(consultantName);
						}
						else {
							consultantView.setText("UNKNOWN");
						}
						
						originalConsultantId = consultantId;
						Cursor partsCursor = null;
						
						try {
							// Reads every Parts row of the entry into a map from part id to
							// involvement; an entry with no rows gives an empty map, not null.
							// originalParts shares this same map object until the chooser returns
							// a new one.
							parts = new HashMap();
							partsCursor = this.getActivity().getContentResolver().query(entryUri.buildUpon().appendPath("Parts").build(), DeviceIdProvider.partsColumns, null, null, null);
							partsCursor.moveToFirst();
							
							while (!partsCursor.isAfterLast()) {
								Integer partId = partsCursor.getInt(partsCursor.getColumnIndex("PartId"));
								Integer partInvolvement = partsCursor.getInt(partsCursor.getColumnIndex("PartInvolvement"));
								parts.put(partId, partInvolvement);
								partsCursor.moveToNext();
							}
							
							originalParts = parts;
						}
						finally {
							if (partsCursor != null) {
								partsCursor.close();
							}
						}
						
						// Only a stored 1 checks the box; the original is then taken from the box
						// itself, so both start out equal.
						Integer isPrivate = cursor.getInt(cursor.getColumnIndex("Private"));
						
						if (isPrivate != null) {
							if (isPrivate.equals(1)) {
								privateCheck.setChecked(true);
							}
						}
						
						originalPrivate = privateCheck.isChecked();
						
						String notes = cursor.getString(cursor.getColumnIndex("Notes"));
						notesEdit.setText(notes);
						originalNotes = notes;

						String complications = cursor.getString(cursor.getColumnIndex("Complications"));
						complicationsEdit.setText(complications);
						originalComplications = complications;
					}
					
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
					
					// For a duplicate, the form is filled from the source entry, but operationUri
					// stays null.
					if (!duplicate) {
						operationUri = entryUri;
					}
				}
				else {
					// Without a stored entry, the type of age input follows the age entry mode
					// setting: 1 gives years and months, and any other value gives the date of
					// birth form.
					Fragment ageFragment = getFragmentManager().findFragmentByTag("AgeFragment");
					
					if (ageFragment == null) {
						int ageEntryMode = CatalogUtils.getAgeEntryMode(getActivity());
						
						if (ageEntryMode == 1) {
							ageFragment = new YearsMonthsFragment();
						}
						else {
							ageFragment = new AgeFormFragment(0);
						}
						
						ageFragment.setRetainInstance(true);
						
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						ft.add(R.id.fragment_placeholder, ageFragment, "AgeFragment");
						ft.commit();
					}
					
					// The default date is also set as the original, so an untouched new form
					// reports no date change.
					operationDate = BaseOperationFragment.getLastOpDate();
					originalOperationDate = operationDate;
					operationDateView.setText(dateFormat.format(operationDate));

					// The default consultant is kept per speciality as a GMNum and is resolved
					// here to a row id and a name. A missing setting or a missing row shows
					// UNKNOWN and leaves consultantId null.
					String defaultConsultant = ConsultantPrefs.getConsultant(speciality);
					
					if (defaultConsultant != null) {
						Cursor cursor2 = null;
						
						try {
							cursor2 = getActivity().getContentResolver().query(UserSettingsContentProvider.consultantsUri, new String[] {"_id", "DisplayString"}, "GMNum=?", new String[] {defaultConsultant}, null);
							
							if (cursor2 != null && cursor2.moveToFirst()) {
								long id = cursor2.getLong(cursor2.getColumnIndex("_id"));
								String name = cursor2.getString(cursor2.getColumnIndex("DisplayString"));
								consultantId = id;
								originalConsultantId = consultantId;
								consultantView.setText(name);
							}
							else {
								consultantView.setText("UNKNOWN");
							}
						}
						finally {
							if (cursor2 != null) {
								cursor2.close();
							}
						}
					}
					else {
						consultantView.setText("UNKNOWN");
					}
					
					// A value of -1 means there is no default hospital. Otherwise the row matching
					// both the speciality and the hospital number supplies the _id that is stored
					// in hospitalId; if no row matches, the label is not set.
					int defaultHospitalId = HospitalPrefs.getHospital(speciality);
					
					if (defaultHospitalId != -1) {
						Cursor hospitalsCursor = null;
						
						try {
							hospitalsCursor = this.getActivity().getContentResolver().query(TablesContentProvider.hospitalsUri, new String[] {"_id", "Name"}, "Speciality=? AND HospitalId=?", new String[] {speciality, Integer.toString(defaultHospitalId)}, null);
										
							if (hospitalsCursor != null && hospitalsCursor.moveToFirst()) {
								long id = hospitalsCursor.getLong(hospitalsCursor.getColumnIndex("_id"));
								String name = hospitalsCursor.getString(hospitalsCursor.getColumnIndex("Name"));
								this.hospitalId = id;
								originalHospitalId = hospitalId;
								hospitalView.setText(name);
							}
						}
						finally {
							if (hospitalsCursor != null) {
								hospitalsCursor.close();
							}
						}
					}
				}
								
				// Restored values replace the ones just loaded; the chooser labels come back with
				// the views' own state. A value that was null is not saved, and its missing key
				// comes back as null.
				if (savedInstanceState != null) {
					Long savedDate = (Long) savedInstanceState.get("OperationDate");
					
					if (savedDate != null) {
						operationDate = new Date(savedDate.longValue());
					}
					
					supervisionId = (Long) savedInstanceState.get("Supervision");
					eyeSurgeryDetailsId = (Integer) savedInstanceState.get("Ophth_EyeSurgeryDetails");
					operationId = (Long) savedInstanceState.get("Operation");
					hospitalId = (Long) savedInstanceState.get("Hospital");
					consultantId = (Long) savedInstanceState.get("Consultant");
					parts = (HashMap) savedInstanceState.getSerializable("Parts");
					// The parts button state comes from the bundle, where onSaveInstanceState
					// always writes it.
					partsButton.setEnabled(savedInstanceState.getBoolean("PartsEnabled"));
					originalPatientId = savedInstanceState.getString("PatientIdOrig");
					Long savedDateOrig = (Long) savedInstanceState.get("OperationDateOrig");
					
					if (savedDateOrig != null) {
						originalOperationDate = new Date(savedDateOrig.longValue());
					}
					originalSupervisionId = (Long) savedInstanceState.get("SupervisionOrig");
					originalEyeSurgeryDetailsId = (Integer) savedInstanceState.get("Ophth_EyeSurgeryDetailsOrig");
					originalOperationId = (Long) savedInstanceState.get("OperationOrig");
					originalHospitalId = (Long) savedInstanceState.get("HospitalOrig");
					originalConsultantId = (Long) savedInstanceState.get("ConsultantOrig");
					originalParts = (HashMap) savedInstanceState.getSerializable("PartsOrig");
					// getBoolean gives false when the key was not saved, so a null original comes
					// back as false, which hasChanged treats the same way as null.
					originalPrivate = savedInstanceState.getBoolean("PrivateOrig");
					originalNotes = savedInstanceState.getString("NotesOrig");
					originalComplications = savedInstanceState.getString("ComplicationsOrig");
				}
					
			}
		}
		
	/**
	 * Handles the chooser results started from onSelected: 103 is the hospital, 104 the operation,
	 * 105 the consultant, 106 the parts, 107 the supervision and 108 the eye side. Any result
	 * other than RESULT_OK leaves the form unchanged, and so does a returned uri that finds no
	 * row.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	    Cursor cursor = null;
		
		if (requestCode == 103) {
			if (resultCode != Activity.RESULT_OK) {
				return;
			}
			
			// The chooser returns the hospital row uri. Its _id and Name replace the current
			// choice but not the original, so hasChanged reports the change.
			Uri uri = data.getExtras().getParcelable("vnd.android.cursor.item/Hospitals");
			
			try {
				cursor = getActivity().getContentResolver().query(uri, new String[] {"_id", "Name"}, null, null, null);
				
				if (cursor != null && cursor.moveToFirst()) {
					long id = cursor.getLong(cursor.getColumnIndex("_id"));
					String name = cursor.getString(cursor.getColumnIndex("Name"));
					hospitalId = id;
					hospitalView.setText(name);
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		else if (requestCode == 104) {
			if (resultCode != Activity.RESULT_OK) {
				return;
			}
			
			Uri uri = data.getExtras().getParcelable("vnd.android.cursor.item/OperationDescriptions");
			
			try {
				// The number of parts linked to the chosen operation decides whether the parts
				// button is enabled.
				cursor = getActivity().getContentResolver().query(uri, new String[] {"od._id", "Description", "count(op.PartId) as PartsCount"}, null, null, null);
				
				if (cursor != null && cursor.moveToFirst()) {
					long id = cursor.getLong(cursor.getColumnIndex("_id"));
					String description = cursor.getString(cursor.getColumnIndex("Description"));
					int partsCount = cursor.getInt(cursor.getColumnIndex("PartsCount"));
					// The parts picked for another operation do not belong to this one.
					if (ChangeDetector.longChanged(id, operationId)) {
						parts = null;
					}
					operationId = id;
					operationView.setText(description);
					partsButton.setEnabled(partsCount > 0);
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		else if (requestCode == 105) {
			if (resultCode != Activity.RESULT_OK) {
				return;
			}
			
			// Follows the same steps as the hospital result, reading DisplayString for the label.
			Uri uri = data.getExtras().getParcelable("vnd.android.cursor.item/Consultants");
			
			try {
				cursor = getActivity().getContentResolver().query(uri, new String[] {"_id", "DisplayString"}, null, null, null);
									
				if (cursor != null && cursor.moveToFirst()) {
					long id = cursor.getLong(cursor.getColumnIndex("_id"));
					String name = cursor.getString(cursor.getColumnIndex("DisplayString"));
					consultantId = id;
					consultantView.setText(name);
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		else if (requestCode == 106) {
			if (resultCode == Activity.RESULT_OK) {
				// The chooser returns a new map, so originalParts keeps the earlier one and
				// hasChanged can detect the edit.
				parts = (HashMap) data.getExtras().getSerializable("Parts");
			}			
		}
		else if (requestCode == 107) {
			if (resultCode != Activity.RESULT_OK) {
				return;
			}
								
			// The chosen id arrives as a long extra named ChosenId and is appended to the
			// supervision codes uri to read back its row and text.
			Uri uri = CatalogUtils.buildUriWithBundleLong(new StringBuilder(), TablesContentProvider.supervisionCodesUri, "/", data.getExtras(), "ChosenId");
			
			try {
				cursor = getActivity().getContentResolver().query(uri, new String[] {"_id", "Text"}, null, null, null);
									
				if (cursor != null && cursor.moveToFirst()) {
					long id = cursor.getLong(cursor.getColumnIndex("_id"));
					String supervision = cursor.getString(cursor.getColumnIndex("Text"));
					supervisionId = id;
					supervisionView.setText(supervision);
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		
		else if (requestCode == 108) {
			if (resultCode != Activity.RESULT_OK) {
				return;
			}
			
			// getInt gives 0 when ChosenId is absent. A code not in EyeSide.byCode becomes
			// UNKNOWN, and the id stored is then UNKNOWN's own code rather than the chosen one.
			Integer chosenId = data.getExtras().getInt("ChosenId");
			
			EyeSide eyeSide = EyeSide.byCode.get(chosenId);
			if (eyeSide == null) {
				eyeSide = EyeSide.UNKNOWN;
			}
			
			eyeSurgeryDetailsId = eyeSide.code;
			eyeSurgeryDetailsView.setText(eyeSide.label);
				
	}
	 
	}
	
	/**
	 * Inflates the layout and binds every view field that the other methods use; the parts button
	 * starts disabled unless saved state says it was enabled.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {	
		View rootView = inflater.inflate(R.layout.ophth, container, false);
		
		specialityView = (TextView) rootView.findViewById(R.id.tv_speciality);
		patientIdEdit = (EditText) rootView.findViewById(R.id.et_patientid);
		operationDateView = (TextView) rootView.findViewById(R.id.tv_op_date);
		supervisionView = (TextView) rootView.findViewById(R.id.tv_supervision);
		eyeSurgeryDetailsView = (TextView) rootView.findViewById(R.id.tv_eyesurgerydetails);
		operationView = (TextView) rootView.findViewById(R.id.tv_operation);
		hospitalView = (TextView) rootView.findViewById(R.id.tv_hospital);
		consultantView = (TextView) rootView.findViewById(R.id.tv_consultant);
		partsButton = (Button) rootView.findViewById(R.id.parts_button);
		partsButton.setEnabled(savedInstanceState != null && savedInstanceState.getBoolean("PartsEnabled"));
		privateCheck = (CheckBox) rootView.findViewById(R.id.cb_private);
		notesEdit = (EditText) rootView.findViewById(R.id.et_notes);
		complicationsEdit = (EditText) rootView.findViewById(R.id.et_complications);
		return rootView;
	}
	
	/**
	 * Only non-null values are written. On restore, the missing ones come back as null. Dates
	 * are kept in milliseconds here.
	 */
	@Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (operationDate != null) {
        	outState.putLong("OperationDate", operationDate.getTime());
        }
        
        if (supervisionId != null) {
        	outState.putLong("Supervision", supervisionId.longValue());
        }
        
        if (eyeSurgeryDetailsId != null) {
        	outState.putInt("Ophth_EyeSurgeryDetails", eyeSurgeryDetailsId);
        }
        
         if ((operationId != null)) { 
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
        // PartsEnabled is always written, unlike the values around it.
        outState.putBoolean("PartsEnabled", partsButton.isEnabled());
        
        // The current patient id, private box, notes and complications are not written here; only
        // their originals are.
        if (originalPatientId != null) {
        	outState.putString("PatientIdOrig", originalPatientId);
        }
        
        if (originalOperationDate != null) {
        	outState.putLong("OperationDateOrig", originalOperationDate.getTime());
        }
        
        if (originalSupervisionId != null) {
        	outState.putLong("SupervisionOrig", originalSupervisionId.longValue());
        }
        
        if (originalEyeSurgeryDetailsId != null) {
        	outState.putInt("Ophth_EyeSurgeryDetailsOrig", originalEyeSurgeryDetailsId.intValue());
        }
        
        if (originalOperationId != null) {
        	outState.putLong("OperationOrig", originalOperationId.longValue());
        }
        
        if (originalHospitalId != null) {
        	outState.putLong("HospitalOrig", originalHospitalId.longValue());
        }
        
        if (originalConsultantId != null) {
        	outState.putLong("ConsultantOrig", originalConsultantId.longValue());
        }
        
        if (originalParts != null) {
        	outState.putSerializable("PartsOrig", originalParts);
        }
        
           if (originalPrivate != null) { 
        	outState.putBoolean("PrivateOrig", originalPrivate.booleanValue());
        } 
        
        if (originalNotes != null) {
        	outState.putString("NotesOrig", originalNotes);
        }

        if (originalComplications != null) {
        	outState.putString("ComplicationsOrig", originalComplications);
        }
      
    }

	/**
	 * Handles a tap by view id. Each case first clears focus from whatever view holds it, then
	 * opens either a chooser, whose request code is matched in onActivityResult, or the date
	 * picker.
	 */
	@Override
	public void onSelected(View view) {
		switch (view.getId()) {
		
		case R.id.tv_operation: {
			View focused = view.getRootView().findFocus();
			
			if (focused != null) {
				focused.clearFocus();
			}
			
		Intent intent = new Intent(getActivity(), OperationsLevel1Activity.class);
			intent.putExtra("Speciality", speciality);
			
			// The current choice is passed as a uri extra when one is set.
			if (operationId != null) {
				CatalogUtils.putUriExtra(new StringBuilder().append(TablesContentProvider.operationDescriptionsUri).append("/"), operationId, intent, "OpDescriptionUri");
			}

			startActivityForResult(intent, 104);
			break;
		}
		case R.id.tv_hospital: {
			View focused = view.getRootView().findFocus();
			
			if (focused != null) {
				focused.clearFocus();
			}
			
			Intent intent = new Intent(getActivity(), DisplayHospitalsLevel1Activity.class);
			intent.putExtra("Speciality", speciality);
			
			if (hospitalId != null) {
				CatalogUtils.putUriExtra(new StringBuilder().append(TablesContentProvider.hospitalsUri).append("/"), hospitalId, intent, "HospitalUri");
			}

			startActivityForResult(intent, 103);
			break;
		}
		case R.id.tv_op_date: {
			View focused = view.getRootView().findFocus();
			
			if (focused != null) {
				focused.clearFocus();
			}
			
    		// An entry stored without a date opens the picker at the default date.
    		DatePickerFragment.newInstance((operationDate != null ? operationDate : getLastOpDate()).getTime(), this.getTag()).show(this.getFragmentManager(), "OpDatePicker");
			break;
		}
		case R.id.tv_consultant: {
			View focused = view.getRootView().findFocus();
			
			if (focused != null) {
				focused.clearFocus();
			}
			
			Intent intent = new Intent(getActivity(), ConsultantChooserActivity.class);
			
			if (consultantId != null) {
				CatalogUtils.putUriExtra(new StringBuilder().append(UserSettingsContentProvider.consultantsUri).append("/"), consultantId, intent, "vnd.android.cursor.item/Consultants");
			}
		
			startActivityForResult(intent, 105);
			break;			
		}
		case R.id.parts_button: {
			View focused = view.getRootView().findFocus();
			
			if (focused != null) {
				focused.clearFocus();
			}	
		
			// The parts chooser gets the current operation's uri and the current parts map; its
			// result comes back as request 106.
			Intent intent = new Intent(getActivity(), OperationPartsActivity.class);
			CatalogUtils.putUriExtra(new StringBuilder().append(TablesContentProvider.operationDescriptionsUri).append("/"), operationId, intent, "vnd.android.cursor.item/OperationDescriptions");
			
			intent.putExtra("Parts", parts);
			startActivityForResult(intent, 106);
			break;			
		}
		case R.id.tv_supervision: {
			View focused = view.getRootView().findFocus();
			if (focused != null) {
				focused.clearFocus();
			}
			
			// consultants may not pick trainee-class supervision codes, everyone else not consultant-class ones
			String level = "C";
			UserInfo user = AccountStore.getUser(getActivity());
			
			// For example, a user with grade CON gets level T, so the list uses Class!=T; a
			// missing user keeps level C.
			if (user != null && user.m_grade.equals("CON")) {
				level = "T";
			}
			
			// The generic chooser gets the table, projection, sort order and filter as extras:
			// supervision codes of this speciality, sorted by SupervisionId and shown by their
			// Text column.
			Intent intent = new Intent(getActivity(), SimpleParamChooserActivity.class);
			intent.putExtra("uri", TablesContentProvider.supervisionCodesUri);
			
			intent.putExtra("projection", AccountStore.supervisionProjection);
			intent.putExtra("sortOrder", "SupervisionId");
			intent.putExtra("selectionString", "Speciality=? AND Class!=?");
			intent.putExtra("selectionArgs", new String[] {speciality, level});
			intent.putExtra("DisplayColumn", "Text");
			
			if (supervisionId != null) {
				intent.putExtra("CurrentId", supervisionId);
			}
			
			startActivityForResult(intent, 107);
			break;			
		}
			
		case R.id.tv_eyesurgerydetails: {
			View focused = view.getRootView().findFocus();
			if (focused != null) {
				focused.clearFocus();
			}
			
			
			// The enum chooser is told which enum to list by its class name; its choice comes back
			// as ChosenId under request 108.
			Intent intent = new Intent(getActivity(), EnumChooserActivity.class);
			intent.putExtra("EnumName", EyeSide.class.getName());
		
			if (eyeSurgeryDetailsId != null) {
				intent.putExtra("CurrentId", eyeSurgeryDetailsId);
			}		
			
			startActivityForResult(intent, 108);
			break;
		}	
		default: {
			break;
		}
	}
}
					
}
