/*
 * Lets the user create, edit or duplicate one logged operation record for a given speciality,
 * covering patient id, age, date, supervision, CEPOD, ASA grade, operation, parts, hospital,
 * consultant, private flag, notes, complications, and sedation type and role. onCreateView binds
 * the views. onActivityCreated then reads the intent extras and either fills defaults for a new
 * entry or loads the stored row, copying each loaded value into a matching "original" field. Taps
 * go through onSelected to chooser activities or a date picker, whose answers come back through
 * onActivityResult and onDateSelected and overwrite the working fields and labels. hasChanged
 * compares working fields against the originals, isValid marks missing fields, and save packs the
 * working fields into ContentValues for saveOperation. onSaveInstanceState and the saved-state
 * branch of onActivityCreated carry both sets of fields across recreation.
 */
package app.ui.operation;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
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

import app.util.ChangeDetector;
import app.model2.Speciality;
import app.model2.UserInfo;

import app.telterex.AccountStore;
import app.telterex.ConsultantPrefs;
import app.telterex.DisplayField;
import app.telterex.DisplayFieldsCache;
import app.telterex.HospitalPrefs;
import app.telterex.OperationFieldsSedation;
import app.telterex.DeviceIdProvider;
import app.telterex.PatientIdEntryType;

import app.sync.CatalogUtils;

import clinical.audit.codes.AnaestheticType;
import clinical.audit.codes.SedationRole;

import app.data.OperationProjection;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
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
 * Keeps two parallel sets of fields: the working values the user edits, and "original" copies
 * taken when the form was filled. Lookup values are held as provider row ids with a separate label
 * TextView for display. The age part of the form lives in a child fragment tagged "AgeFragment",
 * which hasChanged, save and isValid all look up by that tag.
 */
public final class OralOperationFragment
      extends BaseOperationFragment
      implements DateSelectionListener
{
   /**
    * Read from the "Speciality" extra and required. It selects which fields are hidden, which
    * default consultant and hospital are used, what the choosers offer, and it is passed on to
    * saveOperation.
    */
   public String speciality = null;

   /**
    * Target record for save. It stays null for a new entry and for a duplicate, and is set only
    * when an existing record is opened for editing.
    */
   public Uri operationUri = null;
   /**
    * Locale date format from Android, assigned in onActivityCreated. onDateSelected formats with
    * it, so a date can only be shown after that setup has run.
    */
   public DateFormat dateFormat = null;

   public EditText patientIdField;
   public TextView opDateText = null;
   public TextView supervisionText = null;
   public TextView cepodText = null;
   public TextView asaGradeText = null;
   public TextView operationText;
   public TextView hospitalText;
   public TextView consultantText;

   /**
    * Working values of the chosen items. The Long ids are provider row ids, and null means nothing
    * chosen. isValid and save treat 0 the same as null.
    */
   public Date operationDate = null;
   public Long supervisionId = null;
   public Long cepodId = null;
   public Long asaGradeId = null;
   public Long operationId = null;
   public Long hospitalId = null;
   public Long consultantId = null;
   /**
    * Maps a part id (Integer) to its involvement value (Integer), as read from the record's Parts
    * rows or returned by the parts chooser. It is null when no parts are known, or after a
    * different operation is chosen.
    */
   public HashMap parts = null;
   /**
    * Codes from AnaestheticType and SedationRole. They are looked up through each enum's byCode
    * map to find the label.
    */
   public Integer oralSedationId = null;
   public Integer oralSedationistId = null;

   public TextView specialityText = null;
   public TextView sedationLabel;
   public TextView sedationistLabel;

   public Button partsButton = null;

   public CheckBox privateCheckBox = null;
   public EditText notesEdit = null;
   public EditText complicationsEdit = null;

   /**
    * Snapshot taken when the form was filled from defaults or from the stored record. hasChanged
    * compares against these fields, and the "...Orig" keys in the saved state carry them across
    * recreation. Nothing else updates them after setup.
    */
   public String originalPatientId = null;
   public Date originalOperationDate = null;
   public Long originalSupervisionId = null;
   public Long originalCepodId = null;
   public Long originalAsaGradeId = null;
   public Long originalOperationId = null;
   public Long originalHospitalId = null;
   public Long originalConsultantId = null;
   public HashMap originalParts = null;
   public Boolean originalPrivate = null;
   public String originalNotes = null;
   public String originalComplications = null;
   public Integer originalOralSedationId = null;
   public Integer originalOralSedationistId = null;

   /**
    * Guards the one-time setup in onActivityCreated. A second call on the same instance skips
    * everything, including the defaults, the record load and the saved-state restore.
    */
   public boolean initialized = false;

   @Override
   public void onDateSelected(String tag, Calendar calendar)
   {
      // Only the operation date picker is handled here, and it is matched by the tag onSelected
      // shows it under. Any other tag is ignored.
      if("OpDatePicker".equals(tag))
      {
         // Only the working date changes. originalOperationDate is left alone, so hasChanged
         // reports a changed date once the pick differs.
         operationDate = calendar.getTime();
         opDateText.setText(dateFormat.format(operationDate));
      }
   }

   @Override
   public int getAgeEntryMode()
   {
      // Mode 2, date of birth, overrides the age entry preference for this form.
      return 2;
   }

   @Override
   public boolean hasChanged()
   {
      // Returns true at the first field that differs, checked in the order shown, and returns
      // false only when every field matches its original. The patient id is compared as text
      // against the value loaded into the field.
      if(ChangeDetector.textChanged(patientIdField, originalPatientId))
      {
         return true;
      }

      // The age fragment is cast without a null check, so this relies on onActivityCreated having
      // added it. hasInput answering true counts as a change on its own, with no comparison to a
      // stored age.
      AgeFormInput ageFragment = (AgeFormInput)getFragmentManager().findFragmentByTag("AgeFragment");
      if(ageFragment.hasInput())
      {
         return true;
      }

      // A new entry takes today's date, and a loaded entry takes its stored date, or none for a
      // record stored without one.
      if(!ChangeDetector.areEqual(operationDate, originalOperationDate))
      {
         return true;
      }

      if(ChangeDetector.longChanged(supervisionId, originalSupervisionId))
      {
         return true;
      }

      if(ChangeDetector.longChanged(cepodId, originalCepodId))
      {
         return true;
      }

      if(ChangeDetector.longChanged(asaGradeId, originalAsaGradeId))
      {
         return true;
      }

      if(ChangeDetector.longChanged(operationId, originalOperationId))
      {
         return true;
      }

      if(ChangeDetector.longChanged(hospitalId, originalHospitalId))
      {
         return true;
      }

      if(ChangeDetector.longChanged(consultantId, originalConsultantId))
      {
         return true;
      }

      // HashMap.equals compares entries, so a map returned by the chooser with the same content
      // counts as unchanged. Example: loaded {3→1}, returned {3→1} gives no change, while returned
      // {3→2} or {} gives a change. Working parts null against non-null originals also counts as a
      // change.
      if(parts == null)
      {
         if(originalParts != null)
         {
            return true;
         }
      }
      else
      {
         if(parts.equals(originalParts) == false)
         {
            return true;
         }
      }

      // A null originalPrivate is read as false. Example: for a new entry originalPrivate is null,
      // so an unchecked box passes both tests, while ticking the box makes the first test fire.
      if(privateCheckBox.isChecked() && ((originalPrivate == null) || (originalPrivate == false)))
      {
         return true;
      }
      if((privateCheckBox.isChecked() == false) && (originalPrivate != null) && (originalPrivate == true))
      {
         return true;
      }

      if(ChangeDetector.textChanged(notesEdit, originalNotes))
      {
         return true;
      }

      if(ChangeDetector.textChanged(complicationsEdit, originalComplications))
      {
         return true;
      }

      if(ChangeDetector.integerChanged(oralSedationId, originalOralSedationId))
      {
         return true;
      }

      if(ChangeDetector.integerChanged(oralSedationistId, originalOralSedationistId))
      {
         return true;
      }

      return false;
   }

   @Override
   public Uri save(ContentValues cv)
   {
      // An empty patient id leaves the key out of the values. isValid rejects that case
      // before save.
      String patientId = patientIdField.getText().toString();
      if(patientId.length() != 0)
      {
         cv.put("PatientId", patientId);
      }

      // The age fragment adds its own keys to cv. They sit beside the keys below in the same
      // values object.
      AgeFormInput ageFragment = (AgeFormInput)getFragmentManager().findFragmentByTag("AgeFragment");
      ageFragment.putValues(cv);

      if(operationDate != null)
      {
         // getTime() is in milliseconds so we must divide by 1000
         long timeInSeconds = operationDate.getTime()/1000;
         cv.put("OperationDate", Long.valueOf(timeInSeconds));
      }

      // A null or 0 id leaves the key out of cv entirely. Notes and Complications differ: they are
      // put as null when the text is empty.
      if((supervisionId != null) && (supervisionId != 0))
      {
         cv.put("Supervision", supervisionId);
      }
      if((cepodId != null) && (cepodId != 0))
      {
         cv.put("Cepod", cepodId);
      }
      if((asaGradeId != null) && (asaGradeId != 0))
      {
         cv.put("AsaGrade", asaGradeId);
      }
      if((operationId != null) && (operationId != 0))
      {
         cv.put("Operation", operationId);
      }
      if((hospitalId != null) && (hospitalId != 0))
      {
         cv.put("Hospital", hospitalId);
      }
      if((consultantId != null) && (consultantId != 0))
      {
         cv.put("Consultant", consultantId);
      }

      // Written every time, as a Boolean taken straight from the checkbox state.
      cv.put("Private", privateCheckBox.isChecked());

      // Empty text is stored as null, so clearing the field clears a stored value.
      String notes = notesEdit.getText().toString();
      cv.put("Notes", notes.length() > 0 ? notes : null);
      String complications = complicationsEdit.getText().toString();
      cv.put("Complications", complications.length() > 0 ? complications : null);

      // A null or 0 code leaves the key out. Any other code, including one that came back from the
      // enum chooser as the UNKNOWN entry, is written as is.
      if((oralSedationId != null) && (oralSedationId != 0))
      {
         cv.put("Oral_Sedation", oralSedationId);
      }

      if((oralSedationistId != null) && (oralSedationistId != 0))
      {
         cv.put("Oral_Sedationist", oralSedationistId);
      }
      // Parts and speciality go with the values, and operationUri decides the target record.
      return saveOperation(cv, operationUri, parts, speciality);
   }

   @Override
   public boolean isValid()
   {
      // Every check runs even after a failure, so all missing fields show their errors at once.
      // setError(null) removes an error left by an earlier call once the field is filled. Date,
      // consultant, sedation, notes and complications are not checked here.
      boolean isValid = true;

      String patientId = patientIdField.getText().toString();
      if(patientId.length() == 0)
      {
         patientIdField.setError("Missing patient id");
         isValid = false;
      }
      else
      {
         patientIdField.setError(null);
      }

      AgeFormInput ageFragment = (AgeFormInput)getFragmentManager().findFragmentByTag("AgeFragment");
      // The age fragment does its own checking, and a false result fails the whole form.
      if(!ageFragment.validate())
      {
         isValid = false;
      }

      // 0 is treated as missing, the same way save treats it.
      if((operationId == null) || (operationId == 0))
      {
         operationText.setError("Missing operation");
         isValid = false;
      }
      else
      {
         operationText.setError(null);
      }

      if((hospitalId == null) || (hospitalId == 0))
      {
         hospitalText.setError("Missing hospital");
         isValid = false;
      }
      else
      {
         hospitalText.setError(null);
      }

      if((supervisionId == null) || (supervisionId == 0))
      {
         supervisionText.setError("Missing supervision");
         isValid = false;
      }
      else
      {
         supervisionText.setError(null);
      }

      if((cepodId == null) || (cepodId == 0))
      {
         cepodText.setError("Missing CEPOD");
         isValid = false;
      }
      else
      {
         cepodText.setError(null);
      }

      if((asaGradeId == null) || (asaGradeId == 0))
      {
         asaGradeText.setError("Missing ASA Grade");
         isValid = false;
      }
      else
      {
         asaGradeText.setError(null);
      }

      return isValid;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);

      Activity activity = getActivity();
      Bundle extras = activity.getIntent().getExtras();

      // initialized is set before any work, so an exception further down still leaves the instance
      // marked as set up.
      if(!initialized)
      {
         initialized = true;

         // Without a speciality, none of the queries or choosers below can be filtered, so setup
         // stops with an exception.
         speciality = extras.getString("Speciality");
         if(speciality == null)
         {
            throw new RuntimeException("Speciality not supplied!");
         }

         // Hide the fields listed for this speciality
         Set<String> hiddenFields = DisplayFieldsCache.loadFields(speciality);
         // Each hidden field name is looked up in OperationFieldsSedation.fieldsByName to get its
         // DisplayField. That field's resourceId is then found among the activity's views. GONE
         // removes the view from the layout, not just from sight.
         Iterator hiddenFieldsIterator = hiddenFields.iterator();

         while(hiddenFieldsIterator.hasNext())
         {
            String hiddenField = (String)hiddenFieldsIterator.next();
            DisplayField displayField = (DisplayField)OperationFieldsSedation.fieldsByName.get(hiddenField);
            View displayView = activity.findViewById(displayField.resourceId);
            displayView.setVisibility(View.GONE);
         }

         // The patient id keyboard follows the preference. ALPHANUMERIC gets plain text without
         // suggestions, and any other entry type gets a numeric keyboard.
         PatientIdEntryType entryType = PatientIdEntryType.fromPreferences(activity);
         if(entryType == PatientIdEntryType.ALPHANUMERIC)
         {
            patientIdField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
         }
         else
         {
            patientIdField.setInputType(InputType.TYPE_CLASS_NUMBER);
         }

         activity.getActionBar().setDisplayHomeAsUpEnabled(true);

         // Must be set before any date is formatted, which happens in both branches below.
         dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

         ContentResolver resolver = activity.getContentResolver();

         // Matches the speciality by Name and shows its LongName column. With no matching row, the
         // label keeps its layout text.
         Cursor specialityCursor = resolver.query(TablesContentProvider.specialitiesUri, Speciality.columns, "Name=?", new String[] {speciality}, null);
         try
         {
            if((specialityCursor != null) && specialityCursor.moveToFirst())
            {
            String displayName = specialityCursor.getString(specialityCursor.getColumnIndex("LongName"));
            specialityText.setText(displayName);

            }
         }
         finally
         {
            if(specialityCursor != null)
            {
               specialityCursor.close();
            }
         }

         // The operation item uri extra decides between a new entry (null) and loading a stored
         // row. The Duplicate flag only matters in the loading branch.
         Uri operationUri = extras.getParcelable("vnd.android.cursor.item/operation");
         boolean createDuplicate = extras.getBoolean("Duplicate", false);
         if(operationUri == null)
         {
            // Adding a new operation
            if(getFragmentManager().findFragmentByTag("AgeFragment") == null)
            {
               Fragment fragment;
               if(CatalogUtils.getAgeEntryMode(activity) == 1)
               {
                  fragment = new YearsMonthsFragment();
               }
               else
               {
                  fragment = new AgeFormFragment(0);
               }
               fragment.setRetainInstance(true);
               FragmentManager fragmentManager = getFragmentManager();
               FragmentTransaction transaction = fragmentManager.beginTransaction();
               transaction.add(R.id.fragment_placeholder, fragment, "AgeFragment");
               transaction.commit();
            }

            operationDate = BaseOperationFragment.getLastOpDate();
            // The original is set to the same default date, so an untouched default does not count
            // as a change in hasChanged.
            originalOperationDate = operationDate;
            opDateText.setText(dateFormat.format(operationDate));

            // The default consultant for the speciality is stored as a GMNum and looked up in the
            // consultants provider. When a row is found, both the working and original ids get its
            // _id, so the default does not count as a change. With no preference or no row,
            // "UNKNOWN" is shown and consultantId stays null.
            String gmNumber = ConsultantPrefs.getConsultant(speciality);
            if(gmNumber != null)
            {
               Cursor consultantCursor = null;
               try
               {
                  String[] projection = new String[] { "_id", "DisplayString" };
                  String[] selectionArgs = new String[] { gmNumber };
                  consultantCursor = resolver.query(UserSettingsContentProvider.consultantsUri, projection, "GMNum=?", selectionArgs, null);
                  if((consultantCursor != null) && consultantCursor.moveToFirst())
                  {
                     long consultantRowId = consultantCursor.getLong(consultantCursor.getColumnIndex("_id"));
                     String consultant = consultantCursor.getString(consultantCursor.getColumnIndex("DisplayString"));
                     consultantId = consultantRowId;
                     originalConsultantId = consultantId;
                     consultantText.setText(consultant);
                  }
                  else
                  {
                     consultantText.setText("UNKNOWN");
                  }
               }
               finally
               {
                  if(consultantCursor != null)
                  {
                     consultantCursor.close();
                  }
               }
            }
            else
            {
               consultantText.setText("UNKNOWN");
            }

            // -1 means no preferred hospital. The query matches on the speciality and the stored
            // HospitalId, but keeps the row's _id, because that is the id save writes and the
            // chooser works with. With no matching row, hospitalId stays null and isValid will
            // flag it.
            int hospitalIdPreference = HospitalPrefs.getHospital(speciality);
            if(hospitalIdPreference != -1)
            {
               Cursor hospitalCursor = null;
               try
               {
                  String[] projection = new String[] { "_id", "Name" };
                  String[] selectionArgs = new String[] { speciality, Integer.toString(hospitalIdPreference) };
                  hospitalCursor = resolver.query(TablesContentProvider.hospitalsUri, projection,
                        "Speciality=? AND HospitalId=?", selectionArgs, null);
                  if((hospitalCursor != null) && hospitalCursor.moveToFirst())
                  {
                     long hospitalRowId = hospitalCursor.getLong(hospitalCursor.getColumnIndex("_id"));
                     String hospital = hospitalCursor.getString(hospitalCursor.getColumnIndex("Name"));
                     hospitalId = hospitalRowId;
                     originalHospitalId = hospitalId;
                     hospitalText.setText(hospital);
                  }
               }
               finally
               {
                  if(hospitalCursor != null)
                  {
                     hospitalCursor.close();
                  }
               }
            }

            // Both sedation fields start at the NOT_RECORDED entry, with the original equal to the
            // working value, so the default does not count as a change.
            AnaestheticType sedation = AnaestheticType.NOT_RECORDED;
            oralSedationId = sedation.code;
            originalOralSedationId = oralSedationId;
            sedationLabel.setText(sedation.label);

            SedationRole sedationist = SedationRole.NOT_RECORDED;
            oralSedationistId = sedationist.code;
            originalOralSedationistId = oralSedationistId;
            sedationistLabel.setText(sedationist.label);
         }
         else
         {
            Cursor operationCursor = null;
            try
            {
               operationCursor = resolver.query(operationUri, OperationProjection.PROJECTION, null, null, null);
               if((operationCursor != null) && operationCursor.moveToFirst())
               {
                  // The patient id is set into the field and kept as the original, which
                  // hasChanged compares as text.
                  String patientId = operationCursor.getString(operationCursor.getColumnIndex("PatientId"));
                  patientIdField.setText(patientId);
                  originalPatientId = patientId;

                  if(getFragmentManager().findFragmentByTag("AgeFragment") == null)
                  {
                     // A stored DateOfBirth of 0 means the age was kept as years and months. Those
                     // go to a YearsMonthsFragment through its arguments, and any other value goes
                     // to AgeFormFragment as a date of birth. The fragment is only added when none
                     // is attached under the tag yet.
                     long dob = operationCursor.getLong(operationCursor.getColumnIndex("DateOfBirth"));
                     if(dob == 0)
                     {
                        Integer ageYears = CatalogUtils.getIntegerColumn(operationCursor, "AgeYears");
                        Integer ageMonths = CatalogUtils.getIntegerColumn(operationCursor, "AgeMonths");
                        Fragment yearsMonthsFragment = new YearsMonthsFragment();
                        Bundle args = new Bundle();
                        args.putInt("age_years", ageYears);
                        args.putInt("age_months", ageMonths);
                        yearsMonthsFragment.setArguments(args);
                        yearsMonthsFragment.setRetainInstance(true);
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.add(R.id.fragment_placeholder, yearsMonthsFragment, "AgeFragment");
                        transaction.commit();
                     }
                     else
                     {
                        AgeFormFragment fragment = new AgeFormFragment(0);
                        Bundle args = new Bundle();
                        args.putLong("DateOfBirth", dob);
                        fragment.setArguments(args);
                        fragment.setRetainInstance(true);
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.add(R.id.fragment_placeholder, fragment, "AgeFragment");
                        transaction.commit();
                     }
                  }

                  // A null stored date leaves both the working and original dates null. The date
                  // label then keeps its layout text until the user picks one.
                  Long operationTimeInSecs = CatalogUtils.getLongColumn(operationCursor, "OperationDate");
                  if(operationTimeInSecs != null)
                  {
                     // Date uses milliseconds so we must multiply by 1000
                     long operationTimeInMillis = operationTimeInSecs*1000;
                     Date date = new Date(operationTimeInMillis);
                     originalOperationDate = date;
                     operationDate = date;
                     String dateString = dateFormat.format(operationDate);
                     opDateText.setText(dateString);
                  }

                  // The working and original ids take the stored row id, which may be null. The
                  // label is then read from the supervision codes provider by that id, and nothing
                  // is shown when the row is missing.
                  supervisionId = CatalogUtils.getLongColumn(operationCursor, "Supervision");
                  originalSupervisionId = supervisionId;
                  if(supervisionId != null)
                  {
                     Uri supervisionUri = CatalogUtils.buildUriWithLong(new StringBuilder().append(TablesContentProvider.supervisionCodesUri).append("/"), supervisionId);

                     String[] supervisionProjection = new String[] { "_id", "Text" };
                     Cursor supervisionCursor = null;
                     try
                     {
                        supervisionCursor = resolver.query(supervisionUri, supervisionProjection, null, null, null);
                        if((supervisionCursor != null) && supervisionCursor.moveToFirst())
                        {
                           String supervisionText = supervisionCursor.getString(supervisionCursor.getColumnIndex("Text"));
                           this.supervisionText.setText(supervisionText);
                        }
                     }
                     finally
                     {
                        if(supervisionCursor != null)
                        {
                           supervisionCursor.close();
                        }
                     }
                  }

                  // Same pattern as supervision, reading the CEPOD name by row id from the cepods
                  // provider.
                  cepodId = CatalogUtils.getLongColumn(operationCursor, "Cepod");
                  originalCepodId = cepodId;
                  if(cepodId != null)
                  {
                     Uri cepodUri = CatalogUtils.buildUriWithLong(new StringBuilder().append(TablesContentProvider.cepodsUri).append("/"), cepodId);

                     String[] cepodProjection = new String[] { "_id", "Name" };
                     Cursor cepodCursor = null;
                     try
                     {
                        cepodCursor = resolver.query(cepodUri, cepodProjection, null, null, null);
                        if((cepodCursor != null) && cepodCursor.moveToFirst())
                        {
                           String cepodName = cepodCursor.getString(cepodCursor.getColumnIndex("Name"));
                           cepodText.setText(cepodName);
                        }
                     }
                     finally
                     {
                        if(cepodCursor != null)
                        {
                           cepodCursor.close();
                        }
                     }
                  }

                  // Same pattern again, reading the ASA grade name by row id from the ASA grades
                  // provider.
                  asaGradeId = CatalogUtils.getLongColumn(operationCursor, "AsaGrade");
                  originalAsaGradeId = asaGradeId;
                  if(asaGradeId != null)
                  {
                     Uri asaGradeUri = CatalogUtils.buildUriWithLong(new StringBuilder().append(TablesContentProvider.asaGradesUri).append("/"), asaGradeId);

                     String[] asaGradeProjection = new String[] { "_id", "Name" };
                     Cursor asaGradeCursor = null;
                     try
                     {
                        asaGradeCursor = resolver.query(asaGradeUri, asaGradeProjection, null, null, null);
                        if((asaGradeCursor != null) && asaGradeCursor.moveToFirst())
                        {
                           String asaGrade = asaGradeCursor.getString(asaGradeCursor.getColumnIndex("Name"));
                           asaGradeText.setText(asaGrade);
                        }
                     }
                     finally
                     {
                        if(asaGradeCursor != null)
                        {
                           asaGradeCursor.close();
                        }
                     }
                  }

                  operationId = CatalogUtils.getLongColumn(operationCursor, "Operation");
                  originalOperationId = operationId;
                  if(operationId != null)
                  {
                     // The label comes from the Description column of the record query itself. The
                     // description provider is queried only for PartsCount, which decides whether
                     // the parts button is enabled. Example: a count of 0 disables it, and a count
                     // of 2 enables it.
                     String description = operationCursor.getString(operationCursor.getColumnIndex("Description"));
                     operationText.setText(description);

                     String[] descriptionProjection = new String[] {"od._id",
                                                                    "Description",
                                                                    "count(op.PartId) as PartsCount"};
                     Cursor operationDescriptionCursor = null;
                     try
                     {
                        Uri operationDescriptionUri =  Uri.parse(TablesContentProvider.operationDescriptionsUri + "/" + operationId);
                        operationDescriptionCursor = resolver.query(operationDescriptionUri, descriptionProjection, null, null, null);
                        if((operationDescriptionCursor != null) && operationDescriptionCursor.moveToFirst())
                        {
                           int partsCount = operationDescriptionCursor.getInt(operationDescriptionCursor.getColumnIndex("PartsCount"));
                           partsButton.setEnabled((partsCount > 0));
                        }
                     }
                     finally
                     {
                        if(operationDescriptionCursor != null)
                        {
                           operationDescriptionCursor.close();
                        }
                     }
                  }

                  hospitalId = CatalogUtils.getLongColumn(operationCursor, "Hospital");
                  originalHospitalId = hospitalId;
                  if(hospitalId != null)
                  {
                     // The hospital name comes from the Name column of the record query, not from
                     // a separate lookup.
                     String hospital = operationCursor.getString(operationCursor.getColumnIndex("Name"));
                     hospitalText.setText(hospital);
                  }

                  String consultant;
                  // A null Consultant column shows "UNKNOWN" and leaves consultantId as it was,
                  // which is null at this point. originalConsultantId is copied after either
                  // branch, so it matches the working value in both cases.
                  if(operationCursor.isNull(operationCursor.getColumnIndex("Consultant")) == false)
                  {
                     consultantId = CatalogUtils.getLongColumn(operationCursor, "Consultant");
                     consultant = operationCursor.getString(operationCursor.getColumnIndex("DisplayString"));
                  }
                  else
                  {
                     consultant = "UNKNOWN";
                  }
                  consultantText.setText(consultant);
                  originalConsultantId = consultantId;

                  // load the parts
                  Cursor partsCursor = null;
                  try
                  {
                     parts = new HashMap();
                     // Reads the rows under the record uri with "Parts" appended, one map entry
                     // per row keyed by PartId. When two rows share a PartId, the later row's
                     // involvement replaces the earlier one.
                     partsCursor = resolver.query(operationUri.buildUpon().appendPath("Parts").build(), DeviceIdProvider.partsColumns, null, null, null);
                     partsCursor.moveToFirst();
                     while(!partsCursor.isAfterLast())
                     {
                        Integer partId = partsCursor.getInt(partsCursor.getColumnIndex("PartId"));
                        Integer partInvolvement = partsCursor.getInt(partsCursor.getColumnIndex("PartInvolvement"));
                        parts.put(partId, partInvolvement);
                        partsCursor.moveToNext();
                     }
                     // The original parts and the working parts start as the same map object. Case
                     // 106 in onActivityResult replaces parts with a new map, so the two then
                     // compare by content in hasChanged.
                     originalParts = parts;
                  }
                  finally
                  {
                     if(partsCursor != null)
                     {
                        partsCursor.close();
                     }
                  }

                  // Only a stored 1 ticks the box, and any other value leaves it as the layout set
                  // it. The original is taken from the checkbox afterwards, so it always matches
                  // what is shown.
                  Integer isPrivate = operationCursor.getInt(operationCursor.getColumnIndex("Private"));
                  if((isPrivate != null) && isPrivate.equals(Integer.valueOf(1)))
                  {
                     privateCheckBox.setChecked(true);
                  }
                  originalPrivate = privateCheckBox.isChecked();

                  // Notes and complications may be null. The original keeps whatever was stored,
                  // and textChanged compares the field text against it.
                  String notes = operationCursor.getString(operationCursor.getColumnIndex("Notes"));
                  notesEdit.setText(notes);
                  originalNotes = notes;
                  String complications = operationCursor.getString(operationCursor.getColumnIndex("Complications"));
                  complicationsEdit.setText(complications);
                  originalComplications = complications;

                  // A code that byCode does not know shows the UNKNOWN label but keeps the stored
                  // code in oralSedationId. A null code leaves the label as the layout set it.
                  oralSedationId = CatalogUtils.getIntegerColumn(operationCursor, "Oral_Sedation");
                  originalOralSedationId = oralSedationId;
                  if(oralSedationId != null)
                  {
                     AnaestheticType sedation = AnaestheticType.byCode.get(oralSedationId);
                     if(sedation == null)
                     {
                        sedation = AnaestheticType.UNKNOWN;
                     }
                     sedationLabel.setText(sedation.label);
                  }

                  // Same handling for the sedation role: an unknown stored code shows the UNKNOWN
                  // label and the stored code is kept.
                  oralSedationistId = CatalogUtils.getIntegerColumn(operationCursor, "Oral_Sedationist");
                  originalOralSedationistId = oralSedationistId;
                  if(oralSedationistId != null)
                  {
                     SedationRole sedationist = SedationRole.byCode.get(oralSedationistId);
                     if(sedationist == null)
                     {
                        sedationist = SedationRole.UNKNOWN;
                     }
                     sedationistLabel.setText(sedationist.label);
                  }
               }
            }
            finally
            {
               if(operationCursor != null)
               {
                  operationCursor.close();
               }
            }

            // When the record is duplicated, this.operationUri stays null. save then passes null
            // to saveOperation, so the loaded values are stored as a new record instead of
            // overwriting the source.
            if(createDuplicate == false)
            {
               this.operationUri = operationUri;
            }
         }

         // Saved state is applied after the database load and overrides it. The record is read
         // again on every fresh activity creation, and then the user's unsaved picks from before
         // recreation are laid back on top; their labels come back with the views' own state.
         if(savedInstanceState != null)
         {
            // A key that onSaveInstanceState skipped because the field was null comes back as
            // null.
            Long operationTime = (Long)savedInstanceState.get("OperationDate");
            if(operationTime != null)
            {
               operationDate = new Date(operationTime);
            }

            // Working values are replaced from the bundle even when absent, so a field that was
            // null before recreation returns to null here and overrides the value just loaded.
            supervisionId = (Long)savedInstanceState.get("Supervision");
            cepodId = (Long)savedInstanceState.get("Cepod");
            asaGradeId = (Long)savedInstanceState.get("AsaGrade");
            operationId = (Long)savedInstanceState.get("Operation");
            hospitalId = (Long)savedInstanceState.get("Hospital");
            consultantId = (Long)savedInstanceState.get("Consultant");
            parts = (HashMap)savedInstanceState.getSerializable("Parts");
            // A missing PartsEnabled key reads as false, the same start state onCreateView gives
            // the button.
            partsButton.setEnabled(savedInstanceState.getBoolean("PartsEnabled"));
            oralSedationId = (Integer)savedInstanceState.get("Oral_Sedation");
            oralSedationistId = (Integer)savedInstanceState.get("Oral_Sedationist");

            // The originals come back from the bundle rather than the database load. hasChanged
            // therefore keeps comparing against the values first loaded before recreation.
            originalPatientId = savedInstanceState.getString("PatientIdOrig");
            Long originalOperationTime = (Long)savedInstanceState.get("OperationDateOrig");
            if(originalOperationTime != null)
            {
               originalOperationDate = new Date(originalOperationTime);
            }
            originalSupervisionId = (Long)savedInstanceState.get("SupervisionOrig");
            originalCepodId = (Long)savedInstanceState.get("CepodOrig");
            originalAsaGradeId = (Long)savedInstanceState.get("AsaGradeOrig");
            originalOperationId = (Long)savedInstanceState.get("OperationOrig");
            originalHospitalId = (Long)savedInstanceState.get("HospitalOrig");
            originalConsultantId = (Long)savedInstanceState.get("ConsultantOrig");
            originalParts = (HashMap)savedInstanceState.getSerializable("PartsOrig");
            // getBoolean gives false when PrivateOrig was never written. That matches the "null or
            // false" test in hasChanged.
            originalPrivate = savedInstanceState.getBoolean("PrivateOrig");
            originalNotes = savedInstanceState.getString("NotesOrig");
            originalComplications = savedInstanceState.getString("ComplicationsOrig");
            originalOralSedationId = (Integer)savedInstanceState.get("Oral_SedationOrig");
            originalOralSedationistId = (Integer)savedInstanceState.get("Oral_SedationistOrig");
         }
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Request codes map to choosers as follows: 103 hospital, 104 operation, 105 consultant, 106
      // parts, 107 supervision, 108 CEPOD, 109 ASA grade, 110 sedation type and 111 sedation role.
      // A cancelled result returns early, and the finally block still runs. Each case opens at
      // most one cursor into the shared variable, so the single close in finally covers it.
      super.onActivityResult(requestCode, resultCode, data);

      final ContentResolver resolver = getActivity().getContentResolver();
      Cursor cursor = null;
      try
      {
         Bundle bundle;
         switch(requestCode)
         {
            case 103:
            {
               if(resultCode != Activity.RESULT_OK)
               {
                  return;
               }

               bundle = data.getExtras();
               // The hospital chooser returns an item uri, and the row read from it gives the id
               // and name. With no row, hospitalId and the label stay as they were.
               Uri hospitalUri = bundle.getParcelable("vnd.android.cursor.item/Hospitals");

               String[] projection = new String[] { "_id", "Name" };
               cursor = resolver.query(hospitalUri, projection, null, null, null);
               if((cursor != null) && cursor.moveToFirst())
               {
                  long id = cursor.getLong(cursor.getColumnIndex("_id"));
                  String hospitalName = cursor.getString(cursor.getColumnIndex("Name"));
                  hospitalId = id;
                  hospitalText.setText(hospitalName);
               }
               break;
            }
            case 104:
            {
               if(resultCode != Activity.RESULT_OK)
               {
                  return;
               }
               bundle = data.getExtras();
               // The chosen operation comes back as an item uri. The same three-column projection
               // used on load is queried here to get the id, the description and the parts count
               // together.
               Uri operationUri = bundle.getParcelable("vnd.android.cursor.item/OperationDescriptions");

               String[] descriptionProjection = new String[] {"od._id",
                     "Description",
                     "count(op.PartId) as PartsCount"};
               cursor = resolver.query(operationUri, descriptionProjection, null, null, null);
               if((cursor != null) && cursor.moveToFirst())
               {
                  long id = cursor.getLong(cursor.getColumnIndex("_id"));
                  String description = cursor.getString(cursor.getColumnIndex("Description"));
                  int partsCount = cursor.getInt(cursor.getColumnIndex("PartsCount"));
                  // Choosing another operation resets whether parts can be edited, and clears
                  // the parts chosen for the old one.
                  if(ChangeDetector.longChanged(id, operationId))
                  {
                     parts = null;
                  }
                  operationId = id;
                  operationText.setText(description);
                  // The button follows the new operation's parts count. Example: switching to an
                  // operation with a count of 0 disables parts editing even if the old one had
                  // parts.
                  partsButton.setEnabled((partsCount > 0));
               }
               break;
            }
            case 105:
            {
               if(resultCode != Activity.RESULT_OK)
               {
                  return;
               }
               bundle = data.getExtras();
               Uri consultantUri = bundle.getParcelable("vnd.android.cursor.item/Consultants");

               String[] projection = new String[] { "_id", "DisplayString" };
               cursor = resolver.query(consultantUri, projection, null, null, null);
               if((cursor != null) && cursor.moveToFirst())
               {
                  long id = cursor.getLong(cursor.getColumnIndex("_id"));
                  String consultantName = cursor.getString(cursor.getColumnIndex("DisplayString"));
                  consultantId = id;
                  consultantText.setText(consultantName);
               }
               break;
            }
            case 106:
            {
               // Only an OK result replaces the parts map, and the returned map replaces it whole.
               // A cancel keeps the current map.
               if(resultCode == Activity.RESULT_OK)
               {
                  bundle = data.getExtras();

                  parts = (HashMap)bundle.getSerializable("Parts");
               }
               break;
            }
            case 107:
            {
               if(resultCode != Activity.RESULT_OK)
               {
                  return;
               }
               bundle = data.getExtras();

               // The chosen row id from the "ChosenId" extra is added to the supervision codes
               // uri. The row is then re-read so the id and text shown come from the provider.
               Uri supervisionUri = CatalogUtils.buildUriWithBundleLong(new StringBuilder(), TablesContentProvider.supervisionCodesUri, "/", bundle, "ChosenId");

               String[] supervisionProjection = new String[] { "_id", "Text" };
               cursor = resolver.query(supervisionUri, supervisionProjection, null, null, null);
               if((cursor != null) && cursor.moveToFirst())
               {
                  long id = cursor.getLong(cursor.getColumnIndex("_id"));
                  String supervision = cursor.getString(cursor.getColumnIndex("Text"));
                  supervisionId = id;
                  supervisionText.setText(supervision);
               }
               break;
            }
            case 108:
            {
               if(resultCode != Activity.RESULT_OK)
               {
                  return;
               }
               bundle = data.getExtras();

               // Same pattern as supervision, for the CEPOD table.
               Uri cepodUri = CatalogUtils.buildUriWithBundleLong(new StringBuilder(), TablesContentProvider.cepodsUri, "/", bundle, "ChosenId");

               String[] cepodProjection = new String[] { "_id", "Name" };
               cursor = resolver.query(cepodUri, cepodProjection, null, null, null);
               if((cursor != null) && cursor.moveToFirst())
               {
                  long id = cursor.getLong(cursor.getColumnIndex("_id"));
                  String cepod = cursor.getString(cursor.getColumnIndex("Name"));
                  cepodId = id;
                  cepodText.setText(cepod);
               }
               break;
            }
            case 109:
            {
               if(resultCode != Activity.RESULT_OK)
               {
                  return;
               }
               bundle = data.getExtras();

               // Same pattern as supervision, for the ASA grade table.
               Uri asaGradeUri = CatalogUtils.buildUriWithBundleLong(new StringBuilder(), TablesContentProvider.asaGradesUri, "/", bundle, "ChosenId");

               String[] asaGradeProjection = new String[] { "_id", "Name" };
               cursor = resolver.query(asaGradeUri, asaGradeProjection, null, null, null);
               if((cursor != null) && cursor.moveToFirst())
               {
                  long id = cursor.getLong(cursor.getColumnIndex("_id"));
                  String asaGrade = cursor.getString(cursor.getColumnIndex("Name"));
                  asaGradeId = id;
                  asaGradeText.setText(asaGrade);
               }
               break;
            }
            case 110:
            {
               if(resultCode != Activity.RESULT_OK)
               {
                  return;
               }
               bundle = data.getExtras();

               // getInt gives 0 when ChosenId is absent. A code unknown to byCode becomes the
               // UNKNOWN entry, and its code is stored, unlike the load path, which keeps the
               // stored code.
               Integer chosenId = bundle.getInt("ChosenId");
               AnaestheticType sedation = AnaestheticType.byCode.get(chosenId);
               if(sedation == null)
               {
                  sedation = AnaestheticType.UNKNOWN;
               }
               oralSedationId = sedation.code;
               sedationLabel.setText(sedation.label);
               break;
            }
            case 111:
            {
               if(resultCode != Activity.RESULT_OK)
               {
                  return;
               }
               bundle = data.getExtras();

               // Same handling as the sedation type: an unknown code becomes SedationRole.UNKNOWN
               // and that entry's code is kept.
               Integer chosenId = bundle.getInt("ChosenId");
               SedationRole sedationist = SedationRole.byCode.get(chosenId);
               if(sedationist == null)
               {
                  sedationist = SedationRole.UNKNOWN;
               }
               oralSedationistId = sedationist.code;
               sedationistLabel.setText(sedationist.label);
               break;
            }
         }
      }
      finally
      {
         if(cursor != null)
         {
            cursor.close();
         }
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // attachToRoot is false because the fragment framework attaches the returned view to the
      // container itself.
      View view = inflater.inflate(R.layout.oral, container, false);

      // Every field view is bound here, before onActivityCreated runs. Setup and the save path
      // write to these references.
      specialityText = (TextView)view.findViewById(R.id.tv_speciality);

      patientIdField = (EditText)view.findViewById(R.id.et_patientid);

      opDateText = (TextView)view.findViewById(R.id.tv_op_date);
      supervisionText = (TextView)view.findViewById(R.id.tv_supervision);
      cepodText = (TextView)view.findViewById(R.id.tv_cepod);
      asaGradeText = (TextView)view.findViewById(R.id.tv_asagrade);
      operationText = (TextView)view.findViewById(R.id.tv_operation);
      hospitalText = (TextView)view.findViewById(R.id.tv_hospital);
      consultantText = (TextView)view.findViewById(R.id.tv_consultant);
      partsButton = (Button)view.findViewById(R.id.parts_button);
      // The button starts disabled, or as it was before the views were re-created. It is enabled
      // only once an operation with parts is known.
      partsButton.setEnabled(savedInstanceState != null && savedInstanceState.getBoolean("PartsEnabled"));
      privateCheckBox = (CheckBox)view.findViewById(R.id.cb_private);
      notesEdit = (EditText)view.findViewById(R.id.et_notes);
      complicationsEdit = (EditText)view.findViewById(R.id.et_complications);

      sedationLabel = (TextView)view.findViewById(R.id.tv_sedation);
      sedationistLabel = (TextView)view.findViewById(R.id.tv_sedationist);

      return view;
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // Null fields are left out of the bundle, so on restore they read back as null.
      if(operationDate != null)
      {
         // Dates are saved as milliseconds. The restore code in onActivityCreated builds a Date
         // straight from this value, with no seconds conversion.
         outState.putLong("OperationDate", operationDate.getTime());
      }
      if(supervisionId != null)
      {
         outState.putLong("Supervision", supervisionId);
      }
      if(cepodId != null)
      {
         outState.putLong("Cepod", cepodId);
      }
      if(asaGradeId != null)
      {
         outState.putLong("AsaGrade", asaGradeId);
      }
      if(operationId != null)
      {
         outState.putLong("Operation", operationId);
      }
      if(hospitalId != null)
      {
         outState.putLong("Hospital", hospitalId);
      }
      if(consultantId != null)
      {
         outState.putLong("Consultant", consultantId);
      }
      if(parts != null)
      {
         outState.putSerializable("Parts", parts);
      }
      // Always written, because the button state cannot be rebuilt from the ids without a query.
      outState.putBoolean("PartsEnabled", partsButton.isEnabled());
      if(oralSedationId != null)
      {
         outState.putInt("Oral_Sedation", oralSedationId);
      }
      if(oralSedationistId != null)
      {
         outState.putInt("Oral_Sedationist", oralSedationistId);
      }

      // The patient id, notes, complications and private checkbox values are not put in the
      // bundle. Their current values are read from the views. Only their originals are saved, so
      // hasChanged can still compare after recreation.
      if(originalPatientId != null)
      {
         outState.putString("PatientIdOrig", originalPatientId);
      }
      if(originalOperationDate != null)
      {
         outState.putLong("OperationDateOrig", originalOperationDate.getTime());
      }
      if(originalSupervisionId != null)
      {
         outState.putLong("SupervisionOrig", originalSupervisionId);
      }
      if(originalCepodId != null)
      {
         outState.putLong("CepodOrig", originalCepodId);
      }
      if(originalAsaGradeId != null)
      {
         outState.putLong("AsaGradeOrig", originalAsaGradeId);
      }
      if(originalOperationId != null)
      {
         outState.putLong("OperationOrig", originalOperationId);
      }
      if(originalHospitalId != null)
      {
         outState.putLong("HospitalOrig", originalHospitalId);
      }
      if(originalConsultantId != null)
      {
         outState.putLong("ConsultantOrig", originalConsultantId);
      }
      if(originalParts != null)
      {
         outState.putSerializable("PartsOrig", originalParts);
      }
      // Left out when null. On restore, getBoolean then yields false, which hasChanged treats the
      // same as null.
      if(originalPrivate != null)
      {
         outState.putBoolean("PrivateOrig", originalPrivate);
      }
      if(originalNotes != null)
      {
         outState.putString("NotesOrig", originalNotes);
      }
      if(originalComplications != null)
      {
         outState.putString("ComplicationsOrig", originalComplications);
      }
      if(originalOralSedationId != null)
      {
         outState.putInt("Oral_SedationOrig", originalOralSedationId);
      }
      if(originalOralSedationistId != null)
      {
         outState.putInt("Oral_SedationistOrig", originalOralSedationistId);
      }
   }

   @Override
   public void onSelected(View view)
   {
      // Branches on the tapped view's id. Each branch clears the current focus before opening a
      // chooser or the picker, and passes the current selection so the chooser can start on it.
      int id = view.getId();

      if(id == R.id.tv_operation)
      {
         View focus = view.getRootView().findFocus();
         if(focus != null)
         {
            focus.clearFocus();
         }
         Intent intent = new Intent(this.getActivity(), OperationsLevel1Activity.class);
         intent.putExtra("Speciality", speciality);
         // The current operation is passed as a description uri under "OpDescriptionUri", but only
         // when one is chosen.
         if(operationId != null)
         {
            CatalogUtils.putUriExtra(new StringBuilder().append(TablesContentProvider.operationDescriptionsUri).append("/"), operationId, intent, "OpDescriptionUri");
         }

         startActivityForResult(intent, 104);
      }
      else if(id == R.id.tv_hospital)
      {
         View focus = view.getRootView().findFocus();
         if(focus != null)
         {
            focus.clearFocus();
         }
         Intent intent = new Intent(this.getActivity(), DisplayHospitalsLevel1Activity.class);
         intent.putExtra("Speciality", speciality);
         if(hospitalId != null)
         {
            CatalogUtils.putUriExtra(new StringBuilder().append(TablesContentProvider.hospitalsUri).append("/"), hospitalId, intent, "HospitalUri");
         }
         startActivityForResult(intent, 103);
      }
      else if(id == R.id.tv_op_date)
      {
         View focus = view.getRootView().findFocus();
         if(focus != null)
         {
            focus.clearFocus();
         }
         // The picker reports back through onDateSelected with the "OpDatePicker" tag shown here.
         // A record stored without a date opens it at the default date.
         DialogFragment dateFragment = DatePickerFragment.newInstance((operationDate != null ? operationDate : getLastOpDate()).getTime(), this.getTag());
         dateFragment.show(getFragmentManager(), "OpDatePicker");
      }
      else if(id == R.id.tv_consultant)
      {
         View focus = view.getRootView().findFocus();
         if(focus != null)
         {
            focus.clearFocus();
         }

         Intent intent = new Intent(this.getActivity(), ConsultantChooserActivity.class);
         if(consultantId != null)
         {
            CatalogUtils.putUriExtra(new StringBuilder().append(UserSettingsContentProvider.consultantsUri).append("/"), consultantId, intent, "vnd.android.cursor.item/Consultants");
         }
         startActivityForResult(intent, 105);
      }
      else if(id == R.id.parts_button)
      {
         View focus = view.getRootView().findFocus();
         if(focus != null)
         {
            focus.clearFocus();
         }
         Intent intent = new Intent(this.getActivity(), OperationPartsActivity.class);
         // operationId is used without a null check. The parts button is only enabled once an
         // operation with parts is known. The current parts map, possibly null, goes along so the
         // chooser starts from it.
         CatalogUtils.putUriExtra(new StringBuilder().append(TablesContentProvider.operationDescriptionsUri).append("/"), operationId, intent, "vnd.android.cursor.item/OperationDescriptions");
         intent.putExtra("Parts", parts);
         startActivityForResult(intent, 106);
      }

      else if(id == R.id.tv_supervision)
      {
         View focus = view.getRootView().findFocus();
         if(focus != null)
         {
            focus.clearFocus();
         }
         // Supervision codes are filtered by Class!=drClass. Example: a user whose grade is "CON"
         // sees class "C" codes but not "T", and anyone else, or no stored user, sees "T" but not
         // "C".
         String drClass = "C";
         UserInfo userInfo = AccountStore.getUserInfo(getActivity());
         if((userInfo != null) && userInfo.m_grade.equals("CON"))
         {
            drClass = "T";
         }

         Intent intent = new Intent(this.getActivity(), SimpleParamChooserActivity.class);
         intent.putExtra("uri", TablesContentProvider.supervisionCodesUri);
         intent.putExtra("projection", AccountStore.supervisionProjection);
         intent.putExtra("sortOrder", "SupervisionId");
         intent.putExtra("selectionString", "Speciality=? AND Class!=?");
         intent.putExtra("selectionArgs", new String[] {speciality, drClass});
         intent.putExtra("DisplayColumn", "Text");
         if(supervisionId != null)
         {
            intent.putExtra("CurrentId", supervisionId);
         }
         startActivityForResult(intent, 107);
      }
      else if(id == R.id.tv_cepod)
      {
         View focus = view.getRootView().findFocus();
         if(focus != null)
         {
            focus.clearFocus();
         }
         Intent intent = new Intent(this.getActivity(), SimpleParamChooserActivity.class);
         intent.putExtra("uri", TablesContentProvider.cepodsUri);
         intent.putExtra("projection", ChangeDetector.cepodProjection);
         intent.putExtra("sortOrder", "DisplayOrder");
         // CepodId>0 keeps rows with a zero or negative CEPOD id out of the list, and the rows are
         // ordered by DisplayOrder.
         intent.putExtra("selectionString", "Speciality=? AND CepodId>0");
         intent.putExtra("selectionArgs", new String[] {speciality});
         intent.putExtra("DisplayColumn", "Name");
         if(cepodId != null)
         {
            intent.putExtra("CurrentId", cepodId);
         }
         startActivityForResult(intent, 108);
      }
      else if(id == R.id.tv_asagrade)
      {
         View focus = view.getRootView().findFocus();
         if(focus != null)
         {
            focus.clearFocus();
         }
         Intent intent = new Intent(this.getActivity(), SimpleParamChooserActivity.class);
         intent.putExtra("uri", TablesContentProvider.asaGradesUri);
         intent.putExtra("projection", AccountStore.asaGradeProjection);
         intent.putExtra("sortOrder", "DisplayOrder");
         // AsaGradeId>0 filters the same way for ASA grades, again ordered by DisplayOrder.
         intent.putExtra("selectionString", "Speciality=? AND AsaGradeId>0");
         intent.putExtra("selectionArgs", new String[] {speciality});
         intent.putExtra("DisplayColumn", "Name");
         if(asaGradeId != null)
         {
            intent.putExtra("CurrentId", asaGradeId);
         }
         startActivityForResult(intent, 109);
      }
      else if(id == R.id.tv_sedation)
      {
         View focus = view.getRootView().findFocus();
         if(focus != null)
         {
            focus.clearFocus();
         }

         Intent intent = new Intent(getActivity(), EnumChooserActivity.class);
         // The chooser is told which enum to list by its class name. The chosen code comes back as
         // "ChosenId" under request code 110.
         intent.putExtra("EnumName", AnaestheticType.class.getName());
         if(oralSedationId != null)
         {
            intent.putExtra("CurrentId", oralSedationId);
         }
         startActivityForResult(intent, 110);
      }
      else if(id == R.id.tv_sedationist)
      {
         View focus = view.getRootView().findFocus();
         if(focus != null)
         {
            focus.clearFocus();
         }

         Intent intent = new Intent(getActivity(), EnumChooserActivity.class);
         // Same chooser, given the SedationRole enum. Its answer returns under request code 111.
         intent.putExtra("EnumName", SedationRole.class.getName());
         if(oralSedationistId != null)
         {
            intent.putExtra("CurrentId", oralSedationistId);
         }
         startActivityForResult(intent, 111);
      }
   }
}
