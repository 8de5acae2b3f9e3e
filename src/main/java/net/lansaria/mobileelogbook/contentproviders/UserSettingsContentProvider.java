/*
 * Maps content URIs for favourite operations, favourite hospitals and consultants onto SQLite
 * tables and serves insert, query, update and delete on them. Every data method uses the injected
 * `database` when one was given to the constructor, and otherwise the writable database of the
 * helper built in `onCreate`. After a successful change, each writing method notifies observers on
 * the same URI that query attaches to its cursor, so loaders watching that URI reload.
 * Notifications are skipped when there is no context, as with the constructor that takes a
 * database directly.
 */
package net.lansaria.mobileelogbook.contentproviders;

import app.sync.CatalogUtils;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import app.database.LogbookDatabaseHelper;

import java.util.ArrayList;

/**
 * Content provider class which manages access to the user settings data
 * (favourite operations, favourite hospitals and consultants).
 *
 */
public class UserSettingsContentProvider extends ContentProvider {

    /**
     * The last path segment of each URI equals the table name it is matched to below, and the
     * authority must match the one given to `uriMatcher`.
     */
    public static final Uri favouriteOperationsUri = Uri.parse("content://net.lansaria.mobileelogbook.provider.usersettings/FavouriteOperations");
    public static final Uri favouriteHospitalsUri = Uri.parse("content://net.lansaria.mobileelogbook.provider.usersettings/FavouriteHospitals");
    public static final Uri consultantsUri = Uri.parse("content://net.lansaria.mobileelogbook.provider.usersettings/Consultants");

    /**
     * Maps URIs to the codes below: the `#` wildcard accepts only a numeric segment, so
     * `Consultants/12` matches `consultant_by_id` and `Consultants/abc` gets `NO_MATCH`.
     */
    public static final UriMatcher uriMatcher;
    private static final int favourite_operation = 10;
    private static final int favourite_hospital = 20;
    private static final int consultant = 30;
    private static final int consultant_by_id = 40;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("net.lansaria.mobileelogbook.provider.usersettings", "FavouriteOperations", favourite_operation);
        uriMatcher.addURI("net.lansaria.mobileelogbook.provider.usersettings", "FavouriteHospitals", favourite_hospital);
        uriMatcher.addURI("net.lansaria.mobileelogbook.provider.usersettings", "Consultants", consultant);
        uriMatcher.addURI("net.lansaria.mobileelogbook.provider.usersettings", "Consultants/#", consultant_by_id);

    }

    /**
     * Created in `onCreate`; it is consulted only when `database` is null.
     */
    public LogbookDatabaseHelper dbHelper;
    public SQLiteDatabase database = null;

    public UserSettingsContentProvider()
    {
    }

    public UserSettingsContentProvider(SQLiteDatabase db)
    {
        database = db;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Collection URIs pass the caller's selection straight through, while the by-id form
        // ignores it and deletes only that row.
        SQLiteDatabase db = (database != null) ? database : dbHelper.getWritableDatabase();
        int deleteCount, match = uriMatcher.match(uri);
        switch (match){
            case favourite_operation:
                deleteCount = db.delete("FavouriteOperations", selection, selectionArgs);
                break;
            case favourite_hospital:
                deleteCount = db.delete("FavouriteHospitals", selection, selectionArgs);
                break;
            case consultant:
                deleteCount = db.delete("Consultants", selection, selectionArgs);
                break;
            case consultant_by_id:
                // The matcher only accepted digits here, so for `Consultants/12` the clause
                // becomes `_id=12`.
                String segment = uri.getLastPathSegment();
                deleteCount = db.delete("Consultants", "_id" + "=" +segment, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: "+uri);
        }

        //Notify any observers of the change in the data set.
		if (getContext() != null)
			getContext().getContentResolver().notifyChange(uri, null);
        return deleteCount;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the three collection URIs accept inserts; a by-id URI falls to the exception.
        SQLiteDatabase db = (database != null) ? database : dbHelper.getWritableDatabase();
        long id;
        switch (uriMatcher.match(uri)){
            case favourite_operation:
                id = db.insert("FavouriteOperations", null, values);
                break;
            case favourite_hospital:
                id = db.insert ("FavouriteHospitals", null, values);
                break;
            case consultant:
                id = db.insert("Consultants", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI x: "+uri);
        }
        //Notify any observers of the change in the data set.
		if (getContext() != null)
			getContext().getContentResolver().notifyChange(uri, null);

        // The row id is appended to the request URI, e.g. `.../Consultants` with id 5 gives
        // `.../Consultants/5`; `SQLiteDatabase.insert` returns -1 on failure, which yields
        // `.../-1`.
        return Uri.parse(uri + "/" + id);
    }

    @Override
    public boolean onCreate() {
        // Only the helper is built here; the database itself is opened on first use by a data
        // method.
        dbHelper = new LogbookDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)){
            case favourite_operation:
                // The inner join keeps only favourites whose speciality and operation id both
                // match a description, so each returned row carries that description's columns.
                qb.setTables("OperationDescriptions od join FavouriteOperations fo on fo.Speciality = od.Speciality" +
                        " and fo.OpID = od.OpId");
                break;
            case favourite_hospital:
                qb.setTables("Hospitals h join FavouriteHospitals fh on fh.Speciality = h.Speciality" +
                        " and fh.HospCode = h.HospitalId");
                break;
            case consultant:
                qb.setTables("Consultants");
                break;
            case consultant_by_id:
                // The numeric id segment is appended to the returned builder, and the result
                // becomes a where condition that the query builder combines with any caller
                // selection.
                StringBuilder builder = CatalogUtils.setTablesAndCreateBuilder(qb, "Consultants", "_id=");
                builder.append(uri.getLastPathSegment());
                qb.appendWhere(builder.toString());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: "+uri);
        }

        SQLiteDatabase db = (database != null) ? database : dbHelper.getWritableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        //Make sure that potential listeners are getting notified
		if (getContext() != null)
			c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SQLiteDatabase db = (database != null) ? database : dbHelper.getWritableDatabase();
        // Updates are accepted only for a single consultant, and the id is passed as a bound
        // argument.
        int updateCount=0, match = uriMatcher.match(uri);
        switch (match) {
            case consultant_by_id:
                String segment = uri.getLastPathSegment();
                updateCount = db.update("Consultants", values, "_id" +"=?", new String[]{segment});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: "+uri);
        }
        //Notify any observers of the change in the data set.
		if (getContext() != null)
			getContext().getContentResolver().notifyChange(uri, null);

        return updateCount;
    }


    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // The base implementation applies each operation in turn through this provider's methods;
        // no transaction is opened here.
        return super.applyBatch(operations);
    }
}
