/*
 * Supplies CursorLoaders for six list screens, with kind deciding which query is built and which
 * adapter receives the result. Each typed constructor fixes kind from 0 to 5 for its activity
 * class, and the generic constructor accepts any kind. onCreateLoader builds the query from the
 * args Bundle and the activity's state. onLoadFinished hands the cursor to swapCursor, which
 * routes it to that screen's adapter, and onLoaderReset detaches the adapter by swapping in null.
 * Kind 5 and any unlisted kind fall to the speciality chooser in every switch.
 */
package app.logbook.ui;

import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import net.lansaria.mobileelogbook.activities.DefaultHospitalChooserActivity;
import net.lansaria.mobileelogbook.activities.DiagnosisActivity;
import net.lansaria.mobileelogbook.activities.DisplayHospitalsLevel1Activity;
import net.lansaria.mobileelogbook.activities.HospitalRegionActivity;
import net.lansaria.mobileelogbook.activities.OperationDescriptionActivity;
import net.lansaria.mobileelogbook.activities.SpecialityChooserActivity;
import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;
import app.sync.CatalogUtils;

public final class ChooserLoaderCallbacks implements LoaderManager.LoaderCallbacks {
    // selects which activity the loaded cursor belongs to
    public int kind;
    public final PinLockListActivity activity;

    /**
     * The two hospital screens load into their searchAdapter, and the other screens load into
     * adapter.
     */
    public final void swapCursor(Cursor cursor) {
        switch (this.kind) {
            case 0:
                ((DefaultHospitalChooserActivity)this.activity).searchAdapter.swapCursor(cursor);
                break;
            case 1:
                ((DiagnosisActivity)this.activity).adapter.swapCursor(cursor);
                break;
            case 2:
                ((DisplayHospitalsLevel1Activity)this.activity).searchAdapter.swapCursor(cursor);
                break;
            case 3:
                ((HospitalRegionActivity)this.activity).adapter.swapCursor(cursor);
                break;
            case 4:
                ((OperationDescriptionActivity)this.activity).adapter.swapCursor(cursor);
                break;
            default:
                ((SpecialityChooserActivity)this.activity).adapter.swapCursor(cursor);
                break;
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {

        switch (this.kind) {
            case 0:
                // The args Bundle must not be null and should carry "query", because it is
                // dereferenced without a check.
                String query = args.getString("query");
                DefaultHospitalChooserActivity chooser = (DefaultHospitalChooserActivity)this.activity;
                Uri uri = TablesContentProvider.hospitalsUri;
                String[] projection = new String[]{"_id", "Name", "HospitalId"};
                // The values bind in order to the two ? placeholders. The first is the chooser's
                // speciality, and the second is the search text wrapped by
                // CatalogUtils.concatThree with % on each side, used as the LIKE pattern.
                String[] selectionArgs = new String[]{chooser.speciality, CatalogUtils.concatThree("%", query, "%")};
                return new CursorLoader(chooser, uri, projection, "Speciality=? AND Name LIKE ?", selectionArgs, null);
            case 1:
                Uri diagnosisGroupUri = (Uri)args.getParcelable("vnd.android.cursor.item/OperationDiagnosisGroups");
                // Only the group's last path segment is used, so a group Uri ending in 7 loads
                // operationDiagnosisUri + "/DiagGroupId/7".
                Uri diagnosisUri = Uri.parse(TablesContentProvider.operationDiagnosisUri + "/DiagGroupId/" + diagnosisGroupUri.getLastPathSegment());
                DiagnosisActivity operationDiagnosis = (DiagnosisActivity)this.activity;
                return new CursorLoader(operationDiagnosis, diagnosisUri, new String[]{"od._id", "od.Name"}, null, null, null);
            case 2:
                String searchQry = args.getString("query");
                DisplayHospitalsLevel1Activity hospitals = (DisplayHospitalsLevel1Activity)this.activity;

                Uri hospitalsUri = TablesContentProvider.hospitalsUri;
                String hospColNames[] = new String[]{"_id", "Name", "HospitalId"};
                // This is the same hospital search as kind 0, but it reads its speciality from the
                // level-1 hospitals screen.
                String hospVals[] = new String[] { hospitals.speciality, CatalogUtils.concatThree("%", searchQry, "%") };
                return new CursorLoader(hospitals, hospitalsUri, hospColNames, "Speciality=? AND Name LIKE ?", hospVals, null);
            case 3:
                Uri countryUri = (Uri)args.getParcelable("Country");
                HospitalRegionActivity hospregionact = (HospitalRegionActivity)this.activity;
                Cursor countryCursor = null;
                // Stays 0 when the country query returns null or no rows, so the region query then
                // filters on CountryId "0".
                int countryId = 0;
                try {
                    ContentResolver cr = hospregionact.getContentResolver();
                    String[] countryColumns = new String[] { "_id", "CountryId" };
                    // Runs synchronously on the calling thread inside onCreateLoader, before the
                    // loader itself is created.
                    countryCursor = cr.query(countryUri, countryColumns, null, null, null);
                    if (countryCursor != null && countryCursor.moveToFirst()) {
                        countryId = countryCursor.getInt(countryCursor.getColumnIndex("CountryId"));
                    }
                } finally {
                    if (countryCursor != null) {
                        countryCursor.close();
                    }
                }
                // Speciality comes from the args Bundle here, not from the activity, and the
                // country id is bound as a string.
                String[] regionArgs = new String[] { args.getString("Speciality"), Integer.toString(countryId) };
                String[] regionColumns = new String[] { "_id", "Name" };
                Uri regionsUri = TablesContentProvider.regionsUri;
                // Regions are sorted by Name.
                return new CursorLoader(hospregionact, regionsUri, regionColumns, "Speciality= ? and CountryId = ? ", regionArgs, "Name");
            case 4:
                Uri groupIdUri = (Uri)args.getParcelable("vnd.android.cursor.item/OperationGroup");
                // For example, a group Uri ending in 5 loads operationDescriptionsUri +
                // "/Group/5". The rows are then filtered by the activity's speciality through the
                // ogx.Speciality selection.
                Uri groupUri = Uri.parse(TablesContentProvider.operationDescriptionsUri + "/Group/" + groupIdUri.getLastPathSegment());
                OperationDescriptionActivity operationDescription = (OperationDescriptionActivity)this.activity;
                String[] descriptionArgs = new String[1];
                descriptionArgs[0] = operationDescription.speciality;
                String[] descriptionColumns = new String[] { "od._id", "Description" };
                return new CursorLoader(operationDescription, groupUri, descriptionColumns, "ogx.Speciality=?", descriptionArgs, null);
            default:
                SpecialityChooserActivity specialityChooserActivity = (SpecialityChooserActivity)this.activity;
                Uri specialitiesUri = TablesContentProvider.specialitiesUri;
                String[] specialityColumns = new String[]{"_id", "Name", "LongName"};
                // No selection is used, so every speciality is loaded, sorted by LongName.
                return new CursorLoader(specialityChooserActivity, specialitiesUri, specialityColumns, null, null, "LongName");
        }
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        switch (this.kind) {
            case 0:
                // Every branch does the same thing; swapCursor already chooses the adapter by
                // kind.
                this.swapCursor((Cursor)data);
                break;
            case 1:
                this.swapCursor((Cursor)data);
                break;
            case 2:
                this.swapCursor((Cursor)data);
                break;
            case 3:
                this.swapCursor((Cursor)data);
                break;
            case 4:
                this.swapCursor((Cursor)data);
                break;
            default:
                this.swapCursor((Cursor)data);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        switch (this.kind) {
            case 0:
                ((DefaultHospitalChooserActivity)this.activity).searchAdapter.swapCursor(null);
                break;
            case 1:
                ((DiagnosisActivity)this.activity).adapter.swapCursor(null);
                break;
            case 2:
                ((DisplayHospitalsLevel1Activity)this.activity).searchAdapter.swapCursor(null);
                break;
            case 3:
                ((HospitalRegionActivity)this.activity).adapter.swapCursor(null);
                break;
            case 4:
                ((OperationDescriptionActivity)this.activity).adapter.swapCursor(null);
                break;
            default:
                ((SpecialityChooserActivity)this.activity).adapter.swapCursor(null);
                break;
        }

    }

    /**
     * Each typed constructor ties kind to the activity class, so the casts in the switches always
     * match.
     */
    public ChooserLoaderCallbacks(DefaultHospitalChooserActivity activity) {
        this.kind = 0;
        this.activity = activity;
    }

    public ChooserLoaderCallbacks(DiagnosisActivity activity) {
        this.kind = 1;
        this.activity = activity;
    }

    public ChooserLoaderCallbacks(DisplayHospitalsLevel1Activity activity) {
        this.kind = 2;
        this.activity = activity;
    }

    public ChooserLoaderCallbacks(HospitalRegionActivity activity) {
        this.kind = 3;
        this.activity = activity;
    }

    public ChooserLoaderCallbacks(OperationDescriptionActivity activity) {
        this.kind = 4;
        this.activity = activity;
    }

    public ChooserLoaderCallbacks(SpecialityChooserActivity activity) {
        this.kind = 5;
        this.activity = activity;
    }

    /**
     * Trusts the caller to pass a kind that matches the runtime class of activity.
     */
    public ChooserLoaderCallbacks(PinLockListActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
