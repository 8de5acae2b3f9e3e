/*
 * Exposes the logbook database through three content URIs: the operation list, a single operation
 * by id, and the parts rows of one operation. Each method maps the URI with uriMatcher to a table
 * or view and a row filter. Operations are read from OperationView but written to the Operation
 * table. After each write, observers of the URI are notified, so cursors registered in query
 * reload. dbHelper is created in onCreate and used by the query and write methods, and applyBatch
 * runs a whole batch inside one database transaction.
 */
package net.lansaria.mobileelogbook.contentproviders;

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

public class OperationsContentProvider extends ContentProvider {

    public static final Uri CONTENT_URI =
            Uri.parse("content://net.lansaria.mobileelogbook.provider.operations/Operations");

    /**
     * Null until onCreate runs, so no query or write may happen before then.
     */
    public LogbookDatabaseHelper dbHelper;

    private static final int ALL_OPERATIONS = 10;
    private static final int SINGLE_OPERATION = 20;
    private static final int OPERATION_PARTS = 30;

    public static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("net.lansaria.mobileelogbook.provider.operations",
                "Operations", ALL_OPERATIONS);
        uriMatcher.addURI("net.lansaria.mobileelogbook.provider.operations",
                "Operations/#", SINGLE_OPERATION);
        uriMatcher.addURI("net.lansaria.mobileelogbook.provider.operations",
                "Operations/#/Parts", OPERATION_PARTS);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case ALL_OPERATIONS:
                queryBuilder.setTables("OperationView");
                break;
            case SINGLE_OPERATION:
                queryBuilder.setTables("OperationView");
                // The id from the URI is added to any caller-supplied selection; for example,
                // ".../Operations/42" limits rows to _id=42.
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case OPERATION_PARTS:
                queryBuilder.setTables("Parts");
                // The path segments are Operations, the id and Parts, so for
                // ".../Operations/42/Parts" index 1 is "42" and rows are filtered to Operation=42.
                queryBuilder.appendWhere("Operation=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = queryBuilder.query(db, projection, selection,
                selectionArgs, null, null, sortOrder);
        // The cursor watches the requested URI, so the notifyChange calls in insert, delete and
        // update for that same URI refresh it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentProviderResult[] cpResult;
        try {
            db.beginTransaction();
            // All operations share one transaction. If any throws, setTransactionSuccessful is
            // skipped and endTransaction rolls back every change in the batch.
            cpResult = super.applyBatch(operations);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        return cpResult;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String tableName;

        switch (uriMatcher.match(uri)) {
            case ALL_OPERATIONS:
                tableName = "Operation";
                break;
            case OPERATION_PARTS:
                tableName = "Parts";
                break;
            default:
                // Single-operation URIs cannot be inserted into; a new row comes from the list URI
                // or the parts URI.
                throw new IllegalArgumentException("Unknown URI x: " + uri);
        }

        long id = db.insert(tableName, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        // SQLiteDatabase.insert returns -1 on failure, which is reported as null rather than an
        // exception. Otherwise the new row id is appended to CONTENT_URI, for example
        // ".../Operations/7".
        return id != -1 ? Uri.parse(CONTENT_URI + "/" + id) : null;
    }

    @Override
    public boolean onCreate() {
        dbHelper = new LogbookDatabaseHelper(getContext());
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int numberOfRowsAffected = 0;
        switch (uriMatcher.match(uri)) {
            case ALL_OPERATIONS:
                numberOfRowsAffected = db.delete("Operation", selection, selectionArgs);
                break;
            case SINGLE_OPERATION:
                numberOfRowsAffected = db.delete("Operation",
                        "_id=" + uri.getLastPathSegment(), null);
                break;
            case OPERATION_PARTS:
                numberOfRowsAffected = db.delete("Parts",
                        "Operation=" + uri.getPathSegments().get(1), null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return numberOfRowsAffected;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int numberOfRowsAffected;
        switch (uriMatcher.match(uri)) {
            case SINGLE_OPERATION:
                // Only a single operation can be updated; the row is chosen by the id from the
                // URI, and any selection passed in is not used.
                numberOfRowsAffected = db.update("Operation", values, "_id="
                        + uri.getLastPathSegment(), null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return numberOfRowsAffected;
    }

}
