/*
 * Serves the UserInfo table through its own authority, with one URI and no id paths. Reads join
 * each UserInfo row to its Specialities row by name, and insert, delete and update each notify
 * observers of the URI afterward. The database comes from the helper built in onCreate, so that
 * must run before any other call.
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

/**
 * Provider for the single UserInfo table under the "net.lansaria.mobileelogbook.provider.userinfo"
 * authority. Unlike TablesContentProvider, it calls getContext() without a null check, so it must
 * run attached to a context.
 */
public class UserInfoContentProvider extends ContentProvider {
	
	/**
	 * Built in onCreate; all four data methods open the database through it.
	 */
	public LogbookDatabaseHelper dbHelper;

	public static final Uri userInfoUri = Uri.parse("content://net.lansaria.mobileelogbook.provider.userinfo/UserInfo");

	private static final int USERINFO = 10;

	public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.userinfo", "UserInfo", USERINFO);
	} 
	

	public UserInfoContentProvider() {
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		int returnCount = 0;
		
		switch(uriMatcher.match(uri)) {
		//content://<authority>/UserInfo
		case USERINFO:
			// A null selection removes every UserInfo row.
			returnCount = db.delete(
					"UserInfo",
					selection,
					selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		//notifying the changes
		getContext().getContentResolver().notifyChange(uri, null);

		return returnCount;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		switch(uriMatcher.match(uri)) {
			// content://<authority>/UserInfo
			case USERINFO:
				// The row id from insert is discarded, so a failed insert is not reported to the
				// caller.
				db.insert(
						"UserInfo",
						null,
						values);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI x: " + uri);
			}
		//notifying the changes
		getContext().getContentResolver().notifyChange(uri, null);
		
		// The returned URI ends with the inserted Username value, e.g. .../UserInfo/jsmith, not
		// with a row id; if values has no Username it ends in /null.
		return Uri.parse(uri + "/" + values.getAsString("Username"));
	}

	@Override
	public boolean onCreate() {
		dbHelper = new LogbookDatabaseHelper(getContext());		
		return true;
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		switch(uriMatcher.match(uri)) {
			case USERINFO:
				// content://<authority>/UserInfo
				queryBuilder.setTables(
						"UserInfo ui" +
								" left join " +
								"Specialities sp" +
								" on ui.Speciality = sp.Name"
						);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;		
	}



	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int returnCount = 0;

		switch(uriMatcher.match(uri)) {
		//content://<authority>/UserInfo
		case USERINFO:
			// The caller's selection and selectionArgs are not passed on, so every UserInfo row
			// receives the values.
			returnCount = db.update(
					"UserInfo",
					values,
					null,
					null);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		//notifying the changes
		getContext().getContentResolver().notifyChange(uri, null);

		return returnCount;
	}

	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {

		// Delegates to the ContentProvider default, which applies each operation in order through
		// this provider's own insert, update and delete.
		return super.applyBatch(operations);
	}

}
