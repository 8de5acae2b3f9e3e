/*
 * Handles a tap on a row in one of several list screens, with the kind value fixed at construction
 * deciding which activity class the shared activity reference is cast to. Most kinds end their
 * chooser: they put a content Uri, a code or a row id into a result Intent, set RESULT_OK and
 * finish. Kinds 7 and 8, and some rows of kind 10, instead start a deeper chooser with
 * startActivityForResult and request code 100, so the pick travels back through the calling
 * activity. Kind 4 does not finish at all; it toggles the tapped field in the activity's hidden
 * set and redraws the list.
 */
package app.logbook.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;

import app.telterex.DisplayField;
import clinical.audit.codes.CodedValue;
import net.lansaria.mobileelogbook.activities.ConsultantChooserActivity;
import net.lansaria.mobileelogbook.activities.CountryChooserActivity;
import net.lansaria.mobileelogbook.activities.DefaultConsultantChooserActivity;
import net.lansaria.mobileelogbook.activities.DiagnosisActivity;
import net.lansaria.mobileelogbook.activities.DisplayFieldsActivity;
import net.lansaria.mobileelogbook.activities.EnumChooserActivity;
import net.lansaria.mobileelogbook.activities.HospitalChooserActivity;
import net.lansaria.mobileelogbook.activities.HospitalRegionActivity;
import net.lansaria.mobileelogbook.activities.OperationBodyRegionsActivity;
import net.lansaria.mobileelogbook.activities.OperationDescriptionActivity;
import net.lansaria.mobileelogbook.activities.OperationGroupsActivity;
import net.lansaria.mobileelogbook.activities.SimpleParamChooserActivity;
import net.lansaria.mobileelogbook.activities.SpecialityChooserActivity;
import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;
import net.lansaria.mobileelogbook.contentproviders.UserSettingsContentProvider;
import app.enums.UnboxedEnums;

public final class ChooserItemClickListener implements AdapterView.OnItemClickListener
{
    // selects which chooser activity this listener serves
    public final int kind;
    /**
     * Cast to a concrete chooser class in every branch, so it must be an instance of the class
     * that matches kind, or the tap throws ClassCastException.
     */
    public final PinLockListActivity activity;

    public ChooserItemClickListener(PinLockListActivity activity, int kind)
    {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        switch(this.kind)
        {
            case 0:
                {
                    // The row id from the adapter is appended to the consultants URI, so id 12
                    // gives consultantsUri + "/12".
                    Uri uriId = Uri.parse(UserSettingsContentProvider.consultantsUri + "/" + id);
                    Intent data = new Intent();
                    // The caller reads the chosen Uri back under this item-type key, so the key
                    // must match on both sides.
                    data.putExtra("vnd.android.cursor.item/Consultants", uriId);
                    ConsultantChooserActivity consultantChooserActivity = (ConsultantChooserActivity)this.activity;
                    consultantChooserActivity.setResult(Activity.RESULT_OK, data);
                    consultantChooserActivity.finish();
                }
                break;
            case 1:
                {
                    Uri uriId = Uri.parse(TablesContentProvider.countriesUri + "/" + id);
                    Intent data = new Intent();
                    data.putExtra("vnd.android.cursor.item/Countries", uriId);
                    CountryChooserActivity countryChooserActivity = ((CountryChooserActivity)this.activity);
                    countryChooserActivity.setResult(Activity.RESULT_OK, data);
                    countryChooserActivity.finish();
                }
                break;
            case 2:
                {
                    DefaultConsultantChooserActivity defaultConsultantChooserActivity = (DefaultConsultantChooserActivity)this.activity;
                    // The section of the tapped row, not the row itself, decides whether the tap
                    // ends the chooser.
                    int rowType = defaultConsultantChooserActivity.adapter.sectionOf(position);
                    // Section -1 is mapped to 2, section 0 to 3, section 1 to 4 and any other
                    // section to 1, before going through UnboxedEnums.ordinal. Only results 2 and
                    // 3 are handled below.
                    int level = UnboxedEnums.ordinal(rowType == -1 ? 2 : rowType == 0 ? 3 : rowType == 1 ? 4 : 1);
                    if(level != 2)
                    {
                        if(level == 3)
                        {
                            Intent data = new Intent();
                            // The adapter item for this row must be Parcelable, because it is
                            // returned as the result extra itself.
                            data.putExtra("vnd.android.cursor.item/Consultants", (Parcelable)defaultConsultantChooserActivity.adapter.getItem(position));
                            defaultConsultantChooserActivity.setResult(Activity.RESULT_OK, data);
                        }
                        else
                        {
                            // Any other value leaves the activity open with no result set.
                            break;
                        }
                    }
                    else
                    {
                        // RESULT_FIRST_USER tells the caller this entry was picked, and no data intent
                        // is attached.
                        defaultConsultantChooserActivity.setResult(Activity.RESULT_FIRST_USER);
                    }
                    // Reached by both handled cases, after the result has been set.
                    defaultConsultantChooserActivity.finish();
                }
                break;
            case 3:
                {
                    DiagnosisActivity diagnosisActivity = (DiagnosisActivity)this.activity;
                    // This adapter's getItem must return a Uri for the row; it becomes the
                    // diagnosis result unchanged.
                    Uri uri = (Uri)diagnosisActivity.adapter.getItem(position);
                    Intent intent = new Intent();
                    intent.putExtra("vnd.android.cursor.item/OperationDiagnosis", uri);
                    diagnosisActivity.setResult(Activity.RESULT_OK, intent);
                    diagnosisActivity.finish();
                }
                break;
            case 4:
                {
                    DisplayFieldsActivity displayFieldsActivity = (DisplayFieldsActivity)this.activity;
                    DisplayField displayField = (DisplayField)displayFieldsActivity.adapter.getItem(position);
                    // Mandatory fields cannot be hidden, so a tap on one is ignored.
                    if (displayField.mandatory)
                        return;

                    String name = displayField.name;
                    // Toggles the field's membership in the hidden set; redrawing the list
                    // afterwards shows the new state.
                    if (displayFieldsActivity.hiddenFields.contains(name)) {
                        displayFieldsActivity.hiddenFields.remove(name);
                    } else {
                        displayFieldsActivity.hiddenFields.add(name);
                    }
                    // Without this call the list would keep showing the old hidden state.
                    displayFieldsActivity.adapter.notifyDataSetChanged();
                }
                break;
            case 5:
                {
                    EnumChooserActivity enumChooserActivity = (EnumChooserActivity)this.activity;
                    // Reads the adapter's items list directly rather than through getItem. The
                    // code of the chosen value is returned under ChosenId.
                    CodedValue codedValue = (CodedValue)enumChooserActivity.adapter.items.get(position);
                    Intent intent = new Intent();
                    intent.putExtra("ChosenId", codedValue.getCode());
                    enumChooserActivity.setResult(Activity.RESULT_OK, intent);
                    enumChooserActivity.finish();
                }
                break;
            case 6:
                {
                    HospitalChooserActivity hospitalChooserActivity = (HospitalChooserActivity)this.activity;
                    // Builds the result from the row id in the same way as the consultant and
                    // country cases.
                    Uri uriId = Uri.parse(TablesContentProvider.hospitalsUri + "/" + id);
                    Intent data = new Intent();
                    data.putExtra("vnd.android.cursor.item/Hospitals", uriId);
                    hospitalChooserActivity.setResult(Activity.RESULT_OK, data);
                    hospitalChooserActivity.finish();
                }
                break;
            case 7:
                {
                    HospitalRegionActivity hospitalRegionActivity = (HospitalRegionActivity) this.activity;
                    Intent intent = new Intent(hospitalRegionActivity, HospitalChooserActivity.class);
                    // The activity must have been started with extras that carry Speciality, or
                    // getExtras() returns null here and the tap fails. The speciality is forwarded
                    // so that the hospital list keeps the same filter.
                    intent.putExtra("Speciality", hospitalRegionActivity.getIntent().getExtras().getString("Speciality"));
                    intent.putExtra("Region", (Parcelable)hospitalRegionActivity.adapter.getItem(position));
                    // The hospital chosen on the next screen returns to this activity under
                    // request code 100.
                    hospitalRegionActivity.startActivityForResult(intent, 100);
                }
                break;
            case 8:
                {
                    OperationBodyRegionsActivity operationBodyRegionsActivity = (OperationBodyRegionsActivity)this.activity;
                    // The tapped body region's Uri and the activity's speciality are both handed
                    // on to the operation groups screen.
                    Uri uri = Uri.parse(TablesContentProvider.operationBodyRegionUri + "/" + id);
                    Intent intent = new Intent(operationBodyRegionsActivity, OperationGroupsActivity.class);
                    intent.putExtra("vnd.android.cursor.item/OperationBodyRegion", uri);
                    intent.putExtra("Speciality", operationBodyRegionsActivity.speciality);
                    operationBodyRegionsActivity.startActivityForResult(intent, 100);
                }
                break;
            case 9:
                {
                    OperationDescriptionActivity operationDescriptionActivity = (OperationDescriptionActivity)this.activity;
                    Uri uri = Uri.parse(TablesContentProvider.operationDescriptionsUri + "/" + id);
                    Intent intent = new Intent();
                    intent.putExtra("vnd.android.cursor.item/OperationDescriptions", uri);
                    operationDescriptionActivity.setResult(Activity.RESULT_OK, intent);
                    operationDescriptionActivity.finish();
                }
                break;
            case 10:
                {
                    OperationGroupsActivity operationGroupsActivity = (OperationGroupsActivity)this.activity;
                    // Item kind 0 is a description row, which ends the chooser with its Uri. Kind
                    // 1 is a group row, which opens that group's descriptions. Any other kind is
                    // ignored.
                    int entryType = operationGroupsActivity.adapter.getItemKind(position);
                    if(entryType != 0)
                    {
                        if(entryType == 1)
                        {
                            Uri groupUri = (Uri)operationGroupsActivity.adapter.getItem(position);
                            Intent intent = new Intent(operationGroupsActivity, OperationDescriptionActivity.class);
                            intent.putExtra("vnd.android.cursor.item/OperationGroup", groupUri);
                            intent.putExtra("Speciality", operationGroupsActivity.speciality);
                            // As in kind 8, request code 100 routes the eventual description back
                            // through this activity.
                            operationGroupsActivity.startActivityForResult(intent, 100);
                        }
                    }
                    else {
                        Uri descriptionUri = (Uri)operationGroupsActivity.adapter.getItem(position);
                        Intent intent = new Intent();
                        intent.putExtra("vnd.android.cursor.item/OperationDescriptions", descriptionUri);
                        operationGroupsActivity.setResult(Activity.RESULT_OK, intent);
                        operationGroupsActivity.finish();
                    }
                }
                break;
            case 11:
                {
                    SimpleParamChooserActivity simpleParamChooserActivity = (SimpleParamChooserActivity)this.activity;
                    Intent intent = new Intent();
                    // The id is stored as a long extra, so the caller must read ChosenId as a
                    // long. This differs from kind 5, where ChosenId holds the value returned by
                    // getCode().
                    intent.putExtra("ChosenId", id);
                    simpleParamChooserActivity.setResult(Activity.RESULT_OK, intent);
                    simpleParamChooserActivity.finish();
                }
                break;
            default:
                {
                    // Covers kind 12 and every other value not listed above.
                    SpecialityChooserActivity specialityChooserActivity = (SpecialityChooserActivity)this.activity;
                    Intent data = new Intent();
                    Cursor cursor = specialityChooserActivity.adapter.getCursor();
                    // The adapter's cursor is positioned on the tapped row before it is read. The
                    // Name column must be present, as it is in the speciality projection built in
                    // ChooserLoaderCallbacks.
                    cursor.moveToPosition(position);
                    data.putExtra("Speciality", cursor.getString(cursor.getColumnIndex("Name")));
                    specialityChooserActivity.setResult(Activity.RESULT_OK, data);
                    specialityChooserActivity.finish();
                }
        }
    }
}
