package app.telterex;

import android.content.Context;
import android.database.Cursor;

import app.model2.UserInfo;
import net.lansaria.mobileelogbook.MobileTelterexApplication;
import net.lansaria.mobileelogbook.contentproviders.UserInfoContentProvider;

/**
 * Static cache of the single UserInfo row (the logged-in account), read through
 * UserInfoContentProvider. The getters return null while no account is stored.
 */
public final class AccountStore {

	/** Set once per process by RootActivity. */
	public static boolean initialised = false;

	/** Projection of the Supervision rows offered by the operation forms. */
	public static final String[] supervisionProjection = new String[] { "_id", "Text" };

	/** Projection of the AsaGrades rows offered by the operation forms. */
	public static final String[] asaGradeProjection = new String[] { "_id", "Name" };

	/**
	 * account and loadedFor change together under the class lock. loadedFor is compared by
	 * identity.
	 */
	private static UserInfo account = null;
	// The application the cached row was read for; a new application (process) reads it again.
	private static Context loadedFor = null;

	private AccountStore() {
	}

	/**
	 * Returns the stored account, reading the UserInfo row on first use; null when none is stored.
	 */
	public static synchronized UserInfo getUserInfo(Context context) {
		Context app = context.getApplicationContext();
		if (account == null || loadedFor != app) {
			// Cleared first, so a failed or empty query leaves the cache empty rather than holding
			// an older row.
			account = null;
			Cursor cursor = context.getContentResolver().query(UserInfoContentProvider.userInfoUri,
					UserInfo.columns, null, null, null);
			if (cursor != null) {
				try {
					// With no row, account stays null and the next call queries again.
					if (cursor.moveToFirst()) {
						account = new UserInfo(cursor);
						loadedFor = app;
					}
				} finally {
					cursor.close();
				}
			}
		}
		return account;
	}

	public static UserInfo get(Context context) {
		return getUserInfo(context);
	}

	public static UserInfo getUser(Context context) {
		return getUserInfo(context);
	}

	/** Drops the cached row; the next getter reads it again. */
	public static synchronized void clear() {
		account = null;
		loadedFor = null;
	}

	/** Reads the stored row into the cache, after it was written. */
	public static void save(Context context) {
		// The row read here stays in the cache; nothing is returned.
		getUserInfo(context);
	}

	/** Reads the row again after another part of the app changed it. */
	public static void refresh() {
		clear();
		// Without an application context the cache is only cleared, and the next getter reads the
		// row.
		if (MobileTelterexApplication.appContext != null) {
			save(MobileTelterexApplication.appContext);
		}
	}
}
