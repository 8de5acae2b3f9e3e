/*
 * Edits a single operation record for one speciality and keeps a snapshot of what was loaded so it
 * can tell whether the user changed anything. onActivityCreated fills the form once per fragment
 * instance. For an existing record it reads from content provider queries; for a new one it uses
 * remembered defaults. It copies each loaded value into the matching Orig field, and a saved
 * instance state then overrides both. Choosers opened by onSelected report back through
 * onActivityResult, which looks up the chosen row and updates only the current id and its label.
 * hasChanged compares current values with the snapshots, isValid marks missing required fields,
 * and save fills ContentValues for saveOperation. hasChanged, isValid and save all depend on the
 * retained age sub-fragment tagged "AgeFragment", which onActivityCreated adds.
 */
package app.ui.operation;

import android.app.Activity;
import android.app.DialogFragment;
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
 * Implements DateSelectionListener so the date picker opened from onSelected can hand the chosen
 * date back through onDateSelected. Each chooser value lives as a nullable id field beside the
 * TextView that shows its label.
 */
public final class DefaultOperationFragment extends BaseOperationFragment implements
		DateSelectionListener {
	/**
	 * Request codes 103 to 109 tell onActivityResult which chooser is returning. They must stay
	 * distinct, because its switch matches on the code alone.
	 */
	private static final int NEW_HOSPITAL_REQUEST_CODE = 103;
	private static final int NEW_OPERATION_REQUEST_CODE = 104;
	private static final int NEW_CONSULTANT_REQUEST_CODE = 105;
	private static final int OPERATION_PARTS_CODE = 106;
	private static final int SUPERVISION_REQUEST_CODE = 107;
	private static final int CEPOD_REQUEST_CODE = 108;
	private static final int ASA_GRADE_REQUEST_CODE = 109;
	// Which specialty is being displayed
	public String speciality = null;
	// URI of existing operation
	public Uri operationUri = null;
	// Date format
	public DateFormat dateFormat = null;
	// Form fields
	public EditText patientIdField;
	/**
	 * Current operation date, or null when an existing record has none. save stores it in seconds,
	 * while onSaveInstanceState keeps it in milliseconds.
	 */
	public Date operationDate = null;
	/**
	 * Each chooser id is null until a value is loaded or picked. save and isValid treat 0 the same
	 * as null.
	 */
	public Long supervisionId = null;
	public Long cepodId = null;
	public Long asaGradeId = null;
	public Long operationId = null;
	public Long hospitalId = null;
	public Long consultantId = null;
	/**
	 * Maps PartId to PartInvolvement. It is loaded from the record's Parts sub-uri or returned by
	 * the parts screen, and reset to null when a different operation is chosen.
	 */
	public HashMap<Integer, Integer> parts = null;
	/**
	 * These views are bound in onCreateView, which Android runs before onActivityCreated, so they
	 * already exist when the form is filled.
	 */
	public TextView specialityView = null;
	public TextView operationDateView = null;
	public TextView supervisionView = null;
	public TextView cepodView = null;
	public TextView asaGradeView = null;
	public TextView operationView;
	public TextView hospitalView;
	public TextView consultantView;
	/**
	 * Enabled only while the current operation has at least one part. Its state is saved as
	 * "PartsEnabled".
	 */
	public Button partsButton = null;
	public CheckBox privateCheckBox = null;
	public EditText notesField = null;
	public EditText complicationsField = null;
	//Original values of fields
	public String patientIdOrig = null;
	/**
	 * Snapshots taken when the record or its defaults are loaded. hasChanged compares against
	 * them, and onActivityResult never updates them, so any new pick counts as a change.
	 */
	public Date operationDateOrig = null;
	public Long supervisionOrig = null;
	public Long cepodOrig = null;
	public Long asaGradeOrig = null;
	public Long operationOrig = null;
	public Long hospitalOrig = null;
	public Long consultantOrig = null;
	public HashMap<Integer, Integer> partsOrig = null;
	/**
	 * Null for a new record. hasChanged treats null as unchecked.
	 */
	public Boolean privateOrig = null;
	public String notesOrig = null;
	public String complicationsOrig = null;
	/**
	 * Set on the first onActivityCreated call so that loading, defaults and the state restore run
	 * once per instance. Later calls leave the fields as they are.
	 */
	public boolean initialized = false;
	
	
	
	
	@Override
	public final void onDateSelected(String tag, Calendar date) {
		// Only the picker shown with the tag "OpDatePicker" updates the date; results carrying any
		// other tag are ignored.
		if ("OpDatePicker".equals(tag)) {
			Date d = date.getTime();
			operationDate = d;
			// dateFormat is set in onActivityCreated, so this formatting relies on that method
			// having run first.
			operationDateView.setText(dateFormat.format(d));
		}
	}

	@Override
	public final boolean hasChanged() {
		// Checks return on the first difference found, so their order only decides which check
		// ends the method early.
		if (ChangeDetector.textChanged(patientIdField, patientIdOrig)) {
			return true;
		}
		// The age sub-fragment tracks its own input, and any input it reports counts as a change.
		AgeFormInput age = (AgeFormInput)getFragmentManager().findFragmentByTag("AgeFragment");
		if (age.hasInput()) {
			return true;
		}
		// Both dates are set together in onActivityCreated. If an existing record has a null
		// OperationDate, both stay null, which is no change.
		if (!ChangeDetector.areEqual(operationDate, operationDateOrig)) {
			return true;
		}
		if (ChangeDetector.longChanged(supervisionId, supervisionOrig)) {
			return true;
		}
		if (ChangeDetector.longChanged(cepodId, cepodOrig)) {
			return true;
		}
		if (ChangeDetector.longChanged(asaGradeId, asaGradeOrig)) {
			return true;
		}
		if (ChangeDetector.longChanged(operationId, operationOrig)) {
			return true;
		}
		if (ChangeDetector.longChanged(hospitalId, hospitalOrig)) {
			return true;
		}
		if (ChangeDetector.longChanged(consultantId, consultantOrig)) {
			return true;
		}
		// A null map counts as different from a loaded one. Otherwise equals compares entries; for
		// example, an original {3=1} against a current {3=2} is a change, while two empty maps are
		// not.
		if (parts == null) {
			if (partsOrig != null) {
				return true;
			}
		} else {
			if (!parts.equals(partsOrig)) {
				return true;
			}
		}
		// A null original counts as unchecked. So a checked box with privateOrig null is a change,
		// and an unchecked box with privateOrig null is not.
		if (privateCheckBox.isChecked()) {
			if (privateOrig == null || privateOrig.booleanValue() == false) {
				return true;
			}
		}

		if (!privateCheckBox.isChecked()) {
			if (privateOrig != null && privateOrig.booleanValue() == true) {
				return true;
			}
		}

		if (ChangeDetector.textChanged(notesField, notesOrig)) {
			return true;
		}
		if (ChangeDetector.textChanged(complicationsField, complicationsOrig)) {
			return true;
		}
		return false;
	}
	
	@Override
	public final Uri save(ContentValues values) {
		// An empty patient id puts no key at all, so values then carries no PatientId column.
		String patientId = patientIdField.getText().toString();
		if (patientId.length() != 0)
			values.put("PatientId", patientId);
		AgeFormInput age = (AgeFormInput)getFragmentManager().findFragmentByTag("AgeFragment");
		// The age sub-fragment writes its own columns into the same ContentValues.
		age.putValues(values);
		if (operationDate != null) {
			// Integer division drops the milliseconds; for example, 1999 ms becomes 1 second. This
			// matches the seconds that onActivityCreated multiplies by 1000 when loading.
			values.put("OperationDate",
					operationDate.getTime() / 1000);
		}
		// A zero id is skipped just like null, matching the rule isValid uses for a missing
		// choice.
		if (supervisionId != null && supervisionId != 0) {
			values.put("Supervision", supervisionId);
		}
		if (cepodId != null && cepodId != 0) {
			values.put("Cepod", cepodId);
		}
		if (asaGradeId != null && asaGradeId != 0) {
			values.put("AsaGrade", asaGradeId);
		}
		if (operationId != null && operationId != 0) {
			values.put("Operation", operationId);
		}
		if (hospitalId != null && hospitalId != 0) {
			values.put("Hospital", hospitalId);
		}
		if (consultantId != null && consultantId != 0) {
			values.put("Consultant", consultantId);
		}
		// Private is always written, so unchecking the box stores false rather than leaving the
		// column out.
		values.put("Private", privateCheckBox.isChecked());
		// Empty text is stored as null, so clearing the field clears a stored value.
		String notes = notesField.getText().toString();
		values.put("Notes", notes.length() > 0 ? notes : null);
		String complications = complicationsField.getText().toString();
		values.put("Complications", complications.length() > 0 ? complications : null);
		// The remembered uri is null for a new or duplicated record; saveOperation gets it
		// together with the parts map and the speciality.
		return saveOperation(values, operationUri, parts, speciality);
	}
	
	@Override
	public final boolean isValid() {
		// Each check runs even after a failure, so every missing field shows its error at once.
		// setError(null) clears a mark left by an earlier attempt.
		boolean retval = true;
		int len = patientIdField.getText().toString().length();
		if (len == 0) {
			patientIdField.setError("Missing patient id");
			retval = false;
		} else {
			patientIdField.setError(null);
		}
		AgeFormInput age = (AgeFormInput)getFragmentManager().findFragmentByTag("AgeFragment");
		// The age sub-fragment decides and reports its own validity.
		if (!age.validate())
			retval = false;
		// Consultant, private, notes and complications are optional; only these five ids and the
		// patient id are required.
		if (operationId == null || operationId == 0) {
			operationView.setError("Missing operation");
			retval = false;
		} else {
			operationView.setError(null);
		}
		if (hospitalId == null || hospitalId == 0) {
			hospitalView.setError("Missing hospital");
			retval = false;
		} else {
			hospitalView.setError(null);
		}
		if (supervisionId == null || supervisionId == 0) {
			supervisionView.setError("Missing supervision");
			retval = false;
		} else {
			supervisionView.setError(null);
		}
		if (cepodId == null || cepodId == 0) {
			cepodView.setError("Missing CEPOD");
			retval = false;
		} else {
			cepodView.setError(null);
		}
		if (asaGradeId == null || asaGradeId == 0) {
			asaGradeView.setError("Missing ASA Grade");
			retval = false;
		} else {
			asaGradeView.setError(null);
		}
		return retval;
	}
	
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The launching intent must carry a "Speciality" extra; without it the first call throws a
		// RuntimeException.
		Bundle extras = getActivity().getIntent().getExtras();

		// The following code is executed only once because it should
		// get executed only when the fragment is first created
		if (!initialized) {
			initialized = true;
			speciality = extras.getString("Speciality");
			if (speciality == null) {
				throw new RuntimeException("Speciality not supplied!");
			}
			// Each field name in the speciality's cached set is looked up in
			// PartFieldTable.partFieldIndex to find its view resource id, and that view is removed
			// from the layout with GONE.
			Set<String> fields = DisplayFieldsCache.loadFields(speciality);
			for (String field: fields) {
				DisplayField f = (DisplayField) PartFieldTable.partFieldIndex.get(field);
				View current = getActivity()
						.findViewById(f.resourceId);
				current.setVisibility(View.GONE);
			}
			// The alphanumeric preference gives a text keyboard without suggestions; any other
			// entry type gives a numeric keyboard.
			PatientIdEntryType entryType = PatientIdEntryType
			.fromPreferences(getActivity());
			if (entryType == PatientIdEntryType.ALPHANUMERIC) {
				patientIdField.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			} else {
				patientIdField.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
			// Uses the device's date format, so the displayed date follows the user's locale
			// settings.
			dateFormat = android.text.format.DateFormat.getDateFormat(
			getActivity());
			// Show the long name of the speciality
			Cursor specCursor = getActivity().getContentResolver().query(
					TablesContentProvider.specialitiesUri,
					Speciality.columns,
					"Name=?",
					new String[] { speciality },
					null
					);
			try {
				if (specCursor != null && specCursor.moveToFirst()) {
					String name = specCursor.getString(
							specCursor.getColumnIndex("LongName")
							);
					specialityView.setText(name);
				}
				
			} finally {
				if (specCursor != null) {
					specCursor.close();
				}
			}			
			// This local value shadows the operationUri field, which is assigned only at the end
			// of this branch.
			Uri operationUri = extras
					.getParcelable("vnd.android.cursor.item/operation");
			// With "Duplicate" set, the record is loaded into the form but its uri is not
			// remembered, so save passes a null uri to saveOperation.
			boolean duplicate = extras.getBoolean("Duplicate", false);
			if (operationUri != null) {
				// Display the selected operation
				Cursor cursor = getActivity().getContentResolver().query(
						operationUri, OperationProjection.PROJECTION, null, null, null);
				try {
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							String patientId = cursor.getString(cursor
									.getColumnIndex("PatientId"));
							patientIdField.setText(patientId);
							patientIdOrig = patientId;							
							// The age fragment is retained and tagged "AgeFragment"; hasChanged,
							// save and isValid all look it up by that tag and
							// assume it exists.
							if (getFragmentManager().findFragmentByTag("AgeFragment") == null) {
								// Create the fragment only first time
								Fragment age = null;
								// A DateOfBirth of 0 means no birth date was stored. In that case
								// the years-and-months fragment is filled from AgeYears and
								// AgeMonths; otherwise the birth-date form gets the stored value.
								long dob = cursor.getLong(cursor
										.getColumnIndex("DateOfBirth"));
								if (dob == 0) {
									Integer years = CatalogUtils.getIntegerColumn(
											cursor, "AgeYears");
									Integer months = CatalogUtils.getIntegerColumn(
											cursor, "AgeMonths");
									age = new YearsMonthsFragment();
									Bundle args = new Bundle();
									args.putInt("age_years", years);
									args.putInt("age_months", months);
									age.setArguments(args);
								}
								else {
									age = new AgeFormFragment(0);
									Bundle args = new Bundle();
									args.putLong("DateOfBirth", dob);
									age.setArguments(args);
								}
								// Retaining the sub-fragment keeps it across activity recreation,
								// so the tag lookup above finds it and does not add a second one.
								age.setRetainInstance(true);
								FragmentTransaction transaction = getFragmentManager()
										.beginTransaction();
								transaction.add(R.id.fragment_placeholder, age,
										"AgeFragment");
								transaction.commit();
							}

							Long milli = CatalogUtils.getLongColumn(cursor,
									"OperationDate");
							if (milli != null) {
								// The column holds seconds since the epoch, the same unit
								// save writes; for example 1000 seconds becomes new
								// Date(1000000) milliseconds.
								Date date = new Date(milli * 1000);
								operationDate = date;
								operationDateOrig = date;
								operationDateView.setText(dateFormat.format(date));
							}
							// For a non-null id, the label comes from the Text column of the row
							// at supervisionCodesUri plus "/" plus the id. If the row is missing,
							// the label is left unchanged.
							supervisionId = CatalogUtils.getLongColumn(cursor,
									"Supervision");
							supervisionOrig = supervisionId;
							if (supervisionId != null) {
								Uri spuri = CatalogUtils.buildUriWithLong(
										new StringBuilder()
												.append(TablesContentProvider.supervisionCodesUri)
												.append("/"), supervisionId);
								Cursor spcursor = null;
								String[] projection = { "_id",
										"Text" };
								try {
									spcursor = getActivity().getContentResolver()
											.query(spuri, projection, null, null,
													null);
									if (spcursor != null
											&& spcursor.moveToFirst()) {
										supervisionView
												.setText(spcursor
														.getString(spcursor
																.getColumnIndex("Text")));
									}
								} finally {
									if (spcursor != null) {
										spcursor.close();
									}
								}
							}
							// Same lookup as supervision, but against cepodsUri and its Name
							// column.
							cepodId = CatalogUtils
									.getLongColumn(cursor, "Cepod");
							cepodOrig = cepodId;
							if (cepodId != null) {
								Uri spuri = CatalogUtils.buildUriWithLong(
										new StringBuilder()
												.append(TablesContentProvider.cepodsUri)
												.append("/"), cepodId);
								Cursor spcursor = null;
								String[] projection = { "_id",
										"Name" };
								try {
									spcursor = getActivity().getContentResolver()
											.query(spuri, projection, null, null,
													null);
									if (spcursor != null
											&& spcursor.moveToFirst()) {
										cepodView
												.setText(spcursor
														.getString(spcursor
																.getColumnIndex("Name")));
									}
								} finally {
									if (spcursor != null) {
										spcursor.close();
									}
								}
							}
							// Same lookup again, against asaGradesUri and its Name column.
							asaGradeId = CatalogUtils.getLongColumn(cursor,
									"AsaGrade");
							asaGradeOrig = asaGradeId;
							if (asaGradeId != null) {
								Uri spuri = CatalogUtils.buildUriWithLong(
										new StringBuilder()
												.append(TablesContentProvider.asaGradesUri)
												.append("/"), asaGradeId);
								Cursor spcursor = null;
								String[] projection = { "_id", "Name"};
								try {
									spcursor = getActivity().getContentResolver()
											.query(spuri, projection, null, null,
													null);
									if (spcursor != null
											&& spcursor.moveToFirst()) {
										asaGradeView
												.setText(spcursor
														.getString(spcursor
																.getColumnIndex("Name")));
									}
								} finally {
									if (spcursor != null) {
										spcursor.close();
									}
								}
							}
							// The operation label comes from the record cursor's Description
							// column. The descriptions uri is queried only to count the parts that
							// enable the parts button; for example, a PartsCount of 0 leaves it
							// disabled.
							operationId = CatalogUtils.getLongColumn(cursor,
									"Operation");
							operationOrig = operationId;
							if (operationId != null) {
								String opname = cursor
										.getString(cursor
												.getColumnIndex("Description"));
								operationView.setText(opname);
								Uri opuri = Uri
										.parse(TablesContentProvider.operationDescriptionsUri
												+ "/" + operationId);
								Cursor opcursor = null;
								String[] projection = { "od._id",
										"Description", "count(op.PartId) as PartsCount"};
								try {
									opcursor = getActivity().getContentResolver()
											.query(opuri, projection, null, null,
													null);
									if (opcursor != null && opcursor.moveToFirst()) {
										int pcount = opcursor
												.getInt(opcursor
														.getColumnIndex("PartsCount"));
										if (pcount > 0) {
											partsButton.setEnabled(true);
										} else {
											partsButton.setEnabled(false);
										}
									}
								} finally {
									if (opcursor != null) {
										opcursor.close();
									}
								}
							}
							// The hospital label comes straight from the record cursor's Name
							// column, with no second query.
							hospitalId = CatalogUtils.getLongColumn(cursor,
									"Hospital");
							hospitalOrig = hospitalId;
							if (hospitalId != null) {
								String hospname = cursor.getString(cursor
										.getColumnIndex("Name"));
								hospitalView.setText(hospname);
							}
							// When the Consultant column is null, consultantId stays null and the
							// label reads UNKNOWN. consultantOrig then equals it, so this does not
							// count as a change.
							if (!cursor.isNull(cursor
									.getColumnIndex("Consultant"))) {
								consultantId = CatalogUtils.getLongColumn(cursor,
										"Consultant");
								String consname = cursor.getString(cursor
										.getColumnIndex("DisplayString"));
								consultantView.setText(consname);
							} else {
								consultantView.setText("UNKNOWN");
							}
							consultantOrig = consultantId;
							Cursor peCursor = null;
							try {
								// Rows come from operationUri with "/Parts" appended. A PartId
								// that appears twice keeps the involvement from its later row.
								parts = new HashMap<Integer, Integer>();
								peCursor = getActivity().getContentResolver().query(
										operationUri.buildUpon()
												.appendPath("Parts").build(),
										DeviceIdProvider.partsColumns, null, null,
										null);
								peCursor.moveToFirst();
								while (!peCursor.isAfterLast()) {
									Integer partId = peCursor.getInt(peCursor
											.getColumnIndex("PartId"));
									Integer partInvolvement = peCursor.getInt(peCursor
											.getColumnIndex("PartInvolvement"));
									parts.put(partId, partInvolvement);
									peCursor.moveToNext();
								}
								// partsOrig is the same map object as parts. This code only ever
								// replaces parts or sets it to null and never edits the map in
								// place, which keeps the comparison in hasChanged meaningful.
								partsOrig = parts;
							} finally {
								if (peCursor != null) {
									peCursor.close();
								}
							}
							Integer opPrivate = cursor.getInt(cursor
									.getColumnIndex("Private"));
							// Only the value 1 checks the box; any other stored value leaves it
							// unchecked. The snapshot reflects the box state rather than the raw
							// column.
							if (opPrivate != null && opPrivate.equals(1)) {
								privateCheckBox.setChecked(true);
							}
							privateOrig = privateCheckBox.isChecked();
							String notes = cursor.getString(cursor
									.getColumnIndex("Notes"));
							notesField.setText(notes);
							notesOrig = notes;
							String complications = cursor.getString(cursor
									.getColumnIndex("Complications"));
							complicationsField.setText(complications);
							complicationsOrig = complications;
						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				// The uri of an existing operation is remembered only
				// when the operation is not being duplicated
				if (!duplicate) {
					this.operationUri = operationUri;
				}
			} else {
				// For a new record the age entry mode decides which form to add: mode 1 gives
				// years and months, and any other mode gives the date-of-birth form.
				if (getFragmentManager().findFragmentByTag("AgeFragment") == null) {
					// Create the fragment only first time
					Fragment age = null;
					if (CatalogUtils.getAgeEntryMode(getActivity()) == 1) {
						age = new YearsMonthsFragment();
					}
					else {
						age = new AgeFormFragment(0);						
					}
					age.setRetainInstance(true);
					FragmentTransaction transaction = getFragmentManager()
							.beginTransaction();
					transaction.add(R.id.fragment_placeholder, age,
							"AgeFragment");
					transaction.commit();
				}

				// Prepopulate the operation date
				Date defaultDate = getLastOpDate();
				// Current and original are set to the same default, so leaving the date untouched
				// does not count as a change.
				operationDate = defaultDate;
				operationDateOrig = defaultDate;
				operationDateView.setText(dateFormat.format(defaultDate));
				// Prepopulate consultant
				String gmnum = ConsultantPrefs.getConsultant(speciality);
				if (gmnum != null) {
					Cursor conCursor = null;
					String[] conProjection = { "_id",
							"DisplayString" };
					try {
						conCursor = getActivity()
								.getContentResolver()
								.query(UserSettingsContentProvider.consultantsUri,
										conProjection,
										"GMNum=?",
										new String[] { gmnum }, null);
						if (conCursor != null && conCursor.moveToFirst()) {
							long conId = conCursor.getLong(conCursor
									.getColumnIndex("_id"));
							String conName = conCursor
									.getString(conCursor
											.getColumnIndex("DisplayString"));
							consultantId = conId;
							consultantOrig = conId;
							consultantView.setText(conName);
						} else {
							consultantView.setText("UNKNOWN");
						}
					} finally {
						if (conCursor != null) {
							conCursor.close();
						}
					}
				}
				else {
					consultantView.setText("UNKNOWN");
				}
				// Prepopulate hospital
				int hospId = HospitalPrefs.getHospital(speciality);
				// -1 means no hospital is remembered for this speciality. Otherwise the row's _id,
				// not the stored HospitalId, becomes hospitalId.
				if (hospId != -1) {
					Cursor hospCursor = null;
					String[] hospProjection = { "_id", "Name" };
					try {
						hospCursor = getActivity()
								.getContentResolver()
								.query(TablesContentProvider.hospitalsUri,
										hospProjection,
										"Speciality=? AND HospitalId=?",
										new String[] { speciality,
												Integer.toString(hospId) }, null);
						if (hospCursor != null && hospCursor.moveToFirst()) {
							long hid = hospCursor.getLong(hospCursor
									.getColumnIndex("_id"));
							String hname = hospCursor.getString(hospCursor
									.getColumnIndex("Name"));
							hospitalId = hid;
							hospitalOrig = hid;
							hospitalView.setText(hname);
						}
					} finally {
						if (hospCursor != null) {
							hospCursor.close();
						}
					}
				}
			}

			// On a recreated fragment the saved state overrides what the database query or the
			// defaults just loaded; the chooser labels come back with the views' own state. An id
			// that was null is not saved, and its absent key reads back as null.
			if (savedInstanceState != null) {
				// The saved "OperationDate" holds milliseconds from getTime, so it is passed to
				// Date directly with no times 1000, unlike the database column.
				Long milli = (Long) savedInstanceState.get("OperationDate");
				if (milli != null) {
					operationDate = new Date(milli);
				}

				supervisionId = (Long) savedInstanceState
						.get("Supervision");
				cepodId = (Long) savedInstanceState.get("Cepod");
				asaGradeId = (Long) savedInstanceState.get("AsaGrade");
				operationId = (Long) savedInstanceState.get("Operation");
				hospitalId = (Long) savedInstanceState.get("Hospital");
				consultantId = (Long) savedInstanceState
						.get("Consultant");
				parts = (HashMap<Integer, Integer>) savedInstanceState
						.getSerializable("Parts");
				// A missing key reads back as false, which leaves the button disabled.
				partsButton.setEnabled(savedInstanceState.getBoolean("PartsEnabled"));
				
				patientIdOrig = savedInstanceState.getString("PatientIdOrig");
				milli = (Long) savedInstanceState.get("OperationDateOrig");
				if (milli != null) {
					operationDateOrig = new Date(milli);
				}
				supervisionOrig = (Long) savedInstanceState.get("SupervisionOrig");
				cepodOrig = (Long) savedInstanceState.get("CepodOrig");
				asaGradeOrig = (Long) savedInstanceState.get("AsaGradeOrig");
				operationOrig = (Long) savedInstanceState.get("OperationOrig");
				hospitalOrig = (Long) savedInstanceState.get("HospitalOrig");
				consultantOrig = (Long) savedInstanceState.get("ConsultantOrig");
				partsOrig = (HashMap<Integer, Integer>) savedInstanceState
						.getSerializable("PartsOrig");
				// getBoolean returns false for a missing key, so a null privateOrig comes back as
				// false. hasChanged treats both the same way.
				privateOrig = savedInstanceState.getBoolean("PrivateOrig");
				notesOrig = savedInstanceState.getString("NotesOrig");
				complicationsOrig = savedInstanceState.getString("ComplicationsOrig");
			}
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every case acts only on RESULT_OK, so a cancelled chooser leaves the current value and
		// label untouched. None of them updates the Orig snapshots.
		switch (requestCode) {
		case NEW_HOSPITAL_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				// The hospital chooser returns the chosen row's uri, which is queried for its _id
				// and Name.
				Uri hospitalUri = data.getExtras().getParcelable(
						"vnd.android.cursor.item/Hospitals");
				Cursor cursor = null;
				String[] projection = { "_id", "Name" };
				try {
					cursor = getActivity().getContentResolver().query(
							hospitalUri, projection, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						long hId = cursor.getLong(cursor.getColumnIndex("_id"));
						String hName = cursor.getString(cursor
								.getColumnIndex("Name"));
						hospitalId = hId;
						hospitalView.setText(hName);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			break;
		case NEW_OPERATION_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				Uri opdUri = data
						.getExtras()
						.getParcelable(
								"vnd.android.cursor.item/OperationDescriptions");
				Cursor cursor = null;
				String[] projection = { "od._id",
						"Description", "count(op.PartId) as PartsCount"};
				try {
					cursor = getActivity().getContentResolver().query(opdUri,
							projection, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						long opdId = cursor.getLong(cursor.getColumnIndex("_id"));
						String opdName = cursor
								.getString(cursor
										.getColumnIndex("Description"));
						int pcount = cursor.getInt(cursor.getColumnIndex("PartsCount"));
						// The parts picked for another operation do not belong to this one.
						if (ChangeDetector.longChanged(opdId, operationId)) {
							parts = null;
						}
						operationId = opdId;
						operationView.setText(opdName);
						// The parts button is enabled from the chosen operation's PartsCount, the
						// same way a loaded record enables it.
						if (pcount > 0) {
							partsButton.setEnabled(true);
						} else {
							partsButton.setEnabled(false);
						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			break;
		case NEW_CONSULTANT_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				Uri conUri = data
						.getExtras()
						.getParcelable(
								"vnd.android.cursor.item/Consultants");
				Cursor cursor = null;
				String[] projection = { "_id",
						"DisplayString" };
				try {
					cursor = getActivity().getContentResolver().query(conUri,
							projection, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						long conId = cursor.getLong(cursor.getColumnIndex("_id"));
						String conName = cursor
								.getString(cursor
										.getColumnIndex("DisplayString"));
						consultantId = conId;
						consultantView.setText(conName);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			break;
		case OPERATION_PARTS_CODE:
			// Take over the parts chosen in the parts screen
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				// The returned map replaces parts as a whole. This keeps partsOrig pointing at the
				// map that was loaded.
				this.parts = (HashMap<Integer, Integer>) bundle
						.getSerializable("Parts");
			}
			break;
		case SUPERVISION_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				// The row uri is built from supervisionCodesUri, a slash and the ChosenId extra
				// returned by SimpleParamChooserActivity. Its Text column gives the label.
				Uri uri = CatalogUtils.buildUriWithBundleLong(new StringBuilder(),
						TablesContentProvider.supervisionCodesUri, "/",
						bundle, "ChosenId");
				Cursor cursor = null;
				String[] projection = { "_id", "Text" };
				try {
					cursor = getActivity().getContentResolver().query(uri,
							projection, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						long spId = cursor.getLong(cursor.getColumnIndex("_id"));
						String spText = cursor.getString(cursor
								.getColumnIndex("Text"));
						supervisionId = spId;
						supervisionView.setText(spText);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			break;
		case CEPOD_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				// Same pattern as supervision, against cepodsUri and its Name column.
				Uri uri = CatalogUtils.buildUriWithBundleLong(new StringBuilder(),
						TablesContentProvider.cepodsUri, "/",
						bundle, "ChosenId");
				Cursor cursor = null;
				String[] projection = { "_id", "Name" };
				try {
					cursor = getActivity().getContentResolver().query(uri,
							projection, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						long cpId = cursor.getLong(cursor.getColumnIndex("_id"));
						String cpName = cursor.getString(cursor
								.getColumnIndex("Name"));
						cepodId = cpId;
						cepodView.setText(cpName);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			break;
		case ASA_GRADE_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				// Same pattern again, against asaGradesUri and its Name column.
				Uri uri = CatalogUtils.buildUriWithBundleLong(new StringBuilder(),
						TablesContentProvider.asaGradesUri, "/",
						bundle, "ChosenId");
				Cursor cursor = null;
				String[] projection = { "_id", "Name" };
				try {
					cursor = getActivity().getContentResolver().query(uri,
							projection, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						long agId = cursor.getLong(cursor.getColumnIndex("_id"));
						String agName = cursor.getString(cursor
								.getColumnIndex("Name"));
						asaGradeId = agId;
						asaGradeView.setText(agName);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			break;
		}
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with attachToRoot false, so the fragment manager can attach the view itself.
		// Every view field is bound here before onActivityCreated reads from them.
		View inflatedView = inflater.inflate(R.layout.default_op, container,
				false);
		specialityView = (TextView) inflatedView
				.findViewById(R.id.tv_speciality);
		patientIdField = (EditText) inflatedView.findViewById(R.id.et_patientid);
		operationDateView = (TextView) inflatedView
				.findViewById(R.id.tv_op_date);
		supervisionView = (TextView) inflatedView
				.findViewById(R.id.tv_supervision);
		cepodView = (TextView) inflatedView.findViewById(R.id.tv_cepod);
		asaGradeView = (TextView) inflatedView.findViewById(R.id.tv_asagrade);
		operationView = (TextView) inflatedView.findViewById(R.id.tv_operation);
		hospitalView = (TextView) inflatedView.findViewById(R.id.tv_hospital);
		consultantView = (TextView) inflatedView
				.findViewById(R.id.tv_consultant);
		privateCheckBox = (CheckBox) inflatedView.findViewById(R.id.cb_private);
		notesField = (EditText) inflatedView.findViewById(R.id.et_notes);
		complicationsField = (EditText) inflatedView
				.findViewById(R.id.et_complications);
		partsButton = (Button)inflatedView.findViewById(R.id.parts_button);
		// The button stays disabled until an operation with at least one part is loaded or chosen,
		// or keeps its state when the views are re-created.
		partsButton.setEnabled(savedInstanceState != null && savedInstanceState.getBoolean("PartsEnabled"));
		return inflatedView;
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		// Only non-null values are saved. Restoring reads missing keys back as null.
		super.onSaveInstanceState(outState);
		// Current values use the keys that onActivityCreated reads back ("OperationDate",
		// "Supervision", and so on). The snapshots use the same names with an "Orig" suffix.
		if (operationDate != null) {
			outState.putLong("OperationDate", operationDate.getTime());
		}
		if (supervisionId != null) {
			outState.putLong("Supervision",
					supervisionId);
		}
		if (cepodId != null) {
			outState.putLong("Cepod", cepodId);
		}
		if (asaGradeId != null) {
			outState.putLong("AsaGrade", asaGradeId);
		}
		if (operationId != null) {
			outState.putLong("Operation",
					operationId);
		}
		if (hospitalId != null) {
			outState.putLong("Hospital",
					hospitalId);
		}
		if (consultantId != null) {
			outState.putLong("Consultant", consultantId);
		}
		if (parts != null) {
			outState.putSerializable("Parts", parts);
		}
		// Always saved, even when false, so restoring a disabled button reads back the correct
		// state.
		outState.putBoolean("PartsEnabled", partsButton.isEnabled());
		
		if (patientIdOrig != null) {
			outState.putString("PatientIdOrig", patientIdOrig);
		}
		if (operationDateOrig != null) {
			outState.putLong("OperationDateOrig", operationDateOrig.getTime());
		}
		if (supervisionOrig != null) {
			outState.putLong("SupervisionOrig",
					supervisionOrig);
		}
		if (cepodOrig != null) {
			outState.putLong("CepodOrig", cepodOrig);
		}
		if (asaGradeOrig != null) {
			outState.putLong("AsaGradeOrig", asaGradeOrig);
		}
		if (operationOrig != null) {
			outState.putLong("OperationOrig",
					operationOrig);
		}
		if (hospitalOrig != null) {
			outState.putLong("HospitalOrig",
					hospitalOrig);
		}
		if (consultantOrig != null) {
			outState.putLong("ConsultantOrig", consultantOrig);
		}
		if (partsOrig != null) {
			outState.putSerializable("PartsOrig", partsOrig);
		}
		// privateOrig is saved only when non-null, and on restore getBoolean turns an absent key
		// into false.
		if (privateOrig != null) {
			outState.putBoolean("PrivateOrig", privateOrig);
		}
		if (notesOrig != null) {
			outState.putString("NotesOrig", notesOrig);
		}
		if (complicationsOrig != null) {
			outState.putString("ComplicationsOrig", complicationsOrig);
		}
	}
	
	/**
	 * Click handler shared by every chooser label and the parts button, matched by view id. Each
	 * case clears focus from whichever view holds it before opening a chooser or dialog, and
	 * passes the current id, when there is one, so the chooser can start from it.
	 */
	public void onSelected(View view) {
		Intent intent;
		switch (view.getId()) {
		case R.id.tv_operation:
			View focusedView = view.getRootView().findFocus();
			if (focusedView != null) {
				focusedView.clearFocus();
			}
			intent = new Intent(getActivity(),
					OperationsLevel1Activity.class);
			// The operation chooser is limited to this speciality and, when an operation is set,
			// is given its description uri.
			intent.putExtra("Speciality", speciality);
			if (operationId != null) {
				CatalogUtils.putUriExtra(new StringBuilder()
						.append(TablesContentProvider.operationDescriptionsUri)
						.append("/"), operationId, intent, "OpDescriptionUri");
			}
			startActivityForResult(intent, NEW_OPERATION_REQUEST_CODE);
			break;
		case R.id.tv_hospital:
			view = view.getRootView().findFocus();
			if (view != null) {
				view.clearFocus();
			}
			intent = new Intent(getActivity(),
					DisplayHospitalsLevel1Activity.class);
			intent.putExtra("Speciality", speciality);
			if (hospitalId != null) {
				CatalogUtils.putUriExtra(
						new StringBuilder().append(TablesContentProvider.hospitalsUri)
								.append("/"), hospitalId, intent, "HospitalUri");
			}
			startActivityForResult(intent, NEW_HOSPITAL_REQUEST_CODE);
			break;
		case R.id.tv_op_date:
			view = view.getRootView().findFocus();
			if (view != null) {
				view.clearFocus();
			}
			// A record stored without a date opens the picker at the default date.
			DialogFragment dateFragment = DatePickerFragment.newInstance(
					(operationDate != null ? operationDate : getLastOpDate()).getTime(), this.getTag());
			dateFragment.show(getFragmentManager(), "OpDatePicker");
			break;
		case R.id.tv_consultant:
			view = view.getRootView().findFocus();
			if (view != null) {
				view.clearFocus();
			}
			intent = new Intent(getActivity(),
					ConsultantChooserActivity.class);
			if (consultantId != null) {
				CatalogUtils.putUriExtra(new StringBuilder()
						.append(UserSettingsContentProvider.consultantsUri).append("/"),
						consultantId, intent,
						"vnd.android.cursor.item/Consultants");
			}
			startActivityForResult(intent, NEW_CONSULTANT_REQUEST_CODE);
			break;
		case R.id.parts_button:
			view = view.getRootView().findFocus();
			if (view != null) {
				view.clearFocus();
			}
			intent = new Intent(getActivity(),
					OperationPartsActivity.class);
			// The parts screen gets the current operation's description uri and the current parts
			// map, which may be null. Its result returns under OPERATION_PARTS_CODE.
			CatalogUtils.putUriExtra(new StringBuilder()
					.append(TablesContentProvider.operationDescriptionsUri).append("/"),
					operationId, intent,
					"vnd.android.cursor.item/OperationDescriptions");
			intent.putExtra("Parts", parts);
			startActivityForResult(intent, OPERATION_PARTS_CODE);
			break;
		case R.id.tv_supervision:
			view = view.getRootView().findFocus();
			if (view != null) {
				view.clearFocus();
			}
			UserInfo accountInfo = AccountStore.getUserInfo(getActivity());
			String onlyClass = null;
			// The selection excludes one class of codes. An account graded "CON" excludes class T,
			// and a missing account or any other grade excludes class C.
			if (accountInfo != null && accountInfo.m_grade.equals("CON")) {
				onlyClass = "T";
			}
			else {
				// Everyone else gets the codes outside class C
				onlyClass = "C";
			}
			// SimpleParamChooserActivity is configured entirely by extras: content uri,
			// projection, sort order, selection with its arguments, the column to display, and an
			// optional CurrentId.
			intent = new Intent(getActivity(),
					SimpleParamChooserActivity.class);
			intent.putExtra("uri",
					TablesContentProvider.supervisionCodesUri);
			intent.putExtra("projection",
					AccountStore.supervisionProjection);
			intent.putExtra("sortOrder",
					"SupervisionId");
			intent.putExtra("selectionString",
					"Speciality=? AND Class!=?");
			intent.putExtra("selectionArgs",
					new String[] { speciality, onlyClass });
			intent.putExtra("DisplayColumn",
					"Text");
			if (supervisionId != null) {
				intent.putExtra("CurrentId",
						supervisionId);
			}
			startActivityForResult(intent, SUPERVISION_REQUEST_CODE);
			break;
		case R.id.tv_cepod:
			view = view.getRootView().findFocus();
			if (view != null) {
				view.clearFocus();
			}
			intent = new Intent(getActivity(),
					SimpleParamChooserActivity.class);
			intent.putExtra("uri",
					TablesContentProvider.cepodsUri);
			intent.putExtra("projection",
					ChangeDetector.cepodProjection);
			intent.putExtra("sortOrder",
					"DisplayOrder");
			// The CepodId>0 condition keeps rows with a zero or negative id out of the list. This
			// matches save and isValid treating 0 as no choice.
			intent.putExtra("selectionString",
					"Speciality=? AND CepodId>0");
			intent.putExtra("selectionArgs",
					new String[] { speciality });
			intent.putExtra("DisplayColumn",
					"Name");
			if (cepodId != null) {
				intent.putExtra("CurrentId",
						cepodId);
			}
			startActivityForResult(intent, CEPOD_REQUEST_CODE);
			break;
		case R.id.tv_asagrade:
			view = view.getRootView().findFocus();
			if (view != null) {
				view.clearFocus();
			}
			intent = new Intent(getActivity(),
					SimpleParamChooserActivity.class);
			intent.putExtra("uri",
					TablesContentProvider.asaGradesUri);
			intent.putExtra("projection",
					AccountStore.asaGradeProjection);
			intent.putExtra("sortOrder",
					"DisplayOrder");
			// AsaGradeId>0 filters the ASA grade list in the same way as the CEPOD list.
			intent.putExtra("selectionString",
					"Speciality=? AND AsaGradeId>0");
			intent.putExtra("selectionArgs",
					new String[] { speciality });
			intent.putExtra("DisplayColumn",
					"Name");
			if (asaGradeId != null) {
				intent.putExtra("CurrentId",
						asaGradeId);
			}
			startActivityForResult(intent, ASA_GRADE_REQUEST_CODE);
			break;
		default:
			break;
		}
	}			


}
