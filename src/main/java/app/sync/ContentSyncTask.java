/*
 * Downloads per-user settings from the server and writes them into the local database through a
 * settings content provider. The constructor reads two things first: the consultant rows already
 * stored, keyed by GMNum and mapped to each row's Uri, and the consultant Uris that operation rows
 * refer to. It then queues one consultant fetcher and two favourites fetchers. doInBackground
 * takes a user name and password and runs every queued fetcher in list order inside one database
 * transaction. Each returned ContentProviderOperation is applied to settingsProvider, and progress
 * is published on a 0 to 10000 scale; any exception makes the task return false.
 */
package app.sync;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.database.LogbookDatabaseHelper;
import net.lansaria.mobileelogbook.contentproviders.OperationsContentProvider;
import net.lansaria.mobileelogbook.contentproviders.UserSettingsContentProvider;

/**
 * Base class for tasks that download user settings into the local database.
 */
public abstract class ContentSyncTask extends AsyncTask<String, Integer, Boolean> {
  public LogbookDatabaseHelper database = null;

  public Context context = null;

  public UserSettingsContentProvider settingsProvider = null;

  public ContentSyncTask(Activity context) {
    super();
    this.context = context;
    this.database = new LogbookDatabaseHelper(context);
    this.settingsProvider =
      new UserSettingsContentProvider(this.database.getWritableDatabase());
    // existingConsultants maps each stored GMNum to its row Uri, and a repeated GMNum keeps the
    // last row read. availableConsultants holds the consultant Uris that operation rows point at.
    final HashMap existingConsultants = new HashMap();
    final HashSet availableConsultants = new HashSet();
    {
      final Cursor cursor = this.settingsProvider.query(UserSettingsContentProvider.consultantsUri, new String[] {"_id", "GMNum"}, null, null,
        null);
      if ((cursor != null)) {
        if (cursor.moveToFirst()) {
          do {
            String gmNum = cursor.getString(cursor.getColumnIndex("GMNum"));
            // Example: a row with _id 7 gives consultantsUri + "/7", parsed into the Uri stored
            // for its GMNum.
            String uriString = UserSettingsContentProvider.consultantsUri + "/" + cursor.getInt(cursor.getColumnIndex("_id"));
            existingConsultants.put(gmNum, Uri.parse(uriString));
          } while (cursor.moveToNext());
        }
      }
      // A null cursor skips both the read and the close, leaving the map empty.
      if ((cursor != null)) {
        cursor.close();
      }
    }
    {
      // This query goes through the context's ContentResolver rather than settingsProvider, so
      // operation rows come from the provider resolved for OperationsContentProvider.CONTENT_URI.
      final Cursor cursor = this.context.getContentResolver()
        .query(OperationsContentProvider.CONTENT_URI, new String[] {"_id", "Consultant"}, null, null,
          null);
      if ((cursor != null)) {
        if (cursor.moveToFirst()) {
          do {
            final int consultant = cursor.getInt(cursor.getColumnIndex("Consultant"));
            // Built with the same consultantsUri + "/" + id form as above so the two sets compare
            // equal.
            final Uri uri = Uri.parse(UserSettingsContentProvider.consultantsUri + "/" + consultant);
            availableConsultants.add(uri);
          } while (cursor.moveToNext());
        }
      }
      if ((cursor != null)) {
        cursor.close();
      }
    }
    // runTasks casts every element to SettingsFetcher and runs them in this order, so anything
    // added here must be a SettingsFetcher and consultants are fetched before favourites.
    this.tasks = new ArrayList();
    this.tasks.add(new ConsultantTable(this.context, existingConsultants, availableConsultants));
    this.tasks.add(new FavouritesTable(this.context, 1));
    this.tasks.add(new FavouritesTable(this.context, 0));
  }

  public ArrayList tasks = null;

  @Override
  public final Boolean doInBackground(String... params) {
    try {
      // params[0] is the user name and params[1] the password; with fewer than two params the
      // index error is caught below and the task returns false.
      final String userName = params[0];
      final String password = params[1];
      this.runTasks(userName, password);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Runs all downolad tasks.
   */
  public final void runTasks(String userName, String password) throws OperationApplicationException {
    final ArrayList tasks = this.tasks;
    final int count = tasks.size();
    // Example: three tasks give 10000 / 3 = 3333 per task, so progress ends at 9999 rather than
    // 10000. An empty task list would divide by zero, but the constructor always adds three.
    final int progressDelta = 10000 / count;
    int currProgress = 0;
    publishProgress(new Integer[] {currProgress});
    final SQLiteDatabase database = this.database.getWritableDatabase();
    try {
      // One transaction covers all fetchers. If a fetch or apply throws, or cancellation returns
      // early, endTransaction runs without setTransactionSuccessful and none of the writes are
      // kept.
      database.beginTransaction();
      final Iterator iterator = tasks.iterator();
      while (iterator.hasNext()) {
        final SettingsFetcher fetcher = ((SettingsFetcher) iterator.next());
        // Cancellation is checked before each fetch and again before each operation, so a cancel
        // stops the run at the next operation.
        if ((this.isCancelled())) {
          return;
        }
        final ArrayList ops = new ArrayList();
        fetcher.fetchSettings(userName, password, ops);
        final Iterator iterator1 = ops.iterator();
        while (iterator1.hasNext()) {
          final ContentProviderOperation operation = ((ContentProviderOperation) iterator1.next());
          if (this.isCancelled()) {
            return;
          }
          // No back-reference results are passed, so operations that need earlier results cannot
          // be resolved here.
          operation.apply(this.settingsProvider, null, 0);
        }
        final int currProgress1 = currProgress + progressDelta;
        publishProgress(new Integer[] {currProgress1});
        currProgress = currProgress1;
      }
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }
}
