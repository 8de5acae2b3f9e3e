/*
 * For each speciality in a list, asks the server for its current version, downloads every
 * catalogue table for that version and applies the operations to a TablesContentProvider. Each
 * speciality gets its own transaction. If a failure or cancellation happens after the transaction
 * begins, only that speciality's writes are discarded; earlier specialities stay committed.
 * Progress runs on a 0 to 10000 scale, with one step for the version query plus one step per
 * table.
 */
package app.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.database.LogbookDatabaseHelper;
import app.model2.Speciality;
import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;

/**
 * Base class for tasks that download table data and apply it to the local database.
 */
public abstract class TablesUpdateTask extends AsyncTask<List, Integer, Boolean> {
    public LogbookDatabaseHelper database = null;

    public TablesUpdateTask(LogbookDatabaseHelper database) {
        super();
        this.database = database;
        this.tasks = new ArrayList();
        // There are seventeen CatalogTable fetchers, run in this order for every speciality.
        // updateTables casts each of them to TableDataFetcher.
        this.tasks.add(new CatalogTable(3));
        this.tasks.add(new CatalogTable(4));
        this.tasks.add(new CatalogTable(5));
        this.tasks.add(new CatalogTable(15));
        this.tasks.add(new CatalogTable(14));
        this.tasks.add(new CatalogTable(10));
        this.tasks.add(new CatalogTable(11));
        this.tasks.add(new CatalogTable(6));
        this.tasks.add(new CatalogTable(1));
        this.tasks.add(new CatalogTable(0));
        this.tasks.add(new CatalogTable(16));
        this.tasks.add(new CatalogTable(2));
        this.tasks.add(new CatalogTable(12));
        this.tasks.add(new CatalogTable(13));
        this.tasks.add(new CatalogTable(8));
        this.tasks.add(new CatalogTable(9));
        this.tasks.add(new CatalogTable(7));
    }

    public ArrayList tasks = null;

    @Override
    public final Boolean doInBackground(List... params) {
        // Expects one List of Speciality rows as the first parameter.
        try {
            // params[0] must be a List whose elements are Speciality; a wrong type or a missing
            // parameter is caught below and returns false.
            this.updateTables(params[0]);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Apply new tables to existing database.
     */
    public final void updateTables(List specialities) throws Exception {
        final int count = specialities.size();
        // The extra 1 is the progress step for the version query.
        final int innerTasksCount = this.tasks.size() + 1;
        // Example: 2 specialities and 17 tables give innerTasksCount 18 and a step of 10000 / 36 =
        // 277, so progress ends at 9972. An empty list divides by zero, and doInBackground then
        // returns false.
        final int progressStep = 10000 / (count * innerTasksCount);
        int progress = 0;
        final SQLiteDatabase database = this.database.getWritableDatabase();
        final TablesContentProvider tablesProvider = new TablesContentProvider(database);
        int spIndex = 0;
        while (spIndex < specialities.size()) {
            // A cancel seen between specialities returns before any transaction is opened.
            if ((this.isCancelled())) {
                return;
            }
            final Speciality sp = ((Speciality) (specialities.get(spIndex)));
            try {
                final int version;
                {
                    final UpdateInfoFetcher fetcher = new UpdateInfoFetcher(sp);
                    // The version is fetched before the transaction starts and is sent with every
                    // table request for this speciality.
                    version = fetcher.fetchVersion();
                    progress += progressStep;
                    publishProgress(new Integer[] {progress});
                }
                database.beginTransaction();
                final Iterator iterator = this.tasks.iterator();
                while (iterator.hasNext()) {
                    final TableDataFetcher fetcher = ((TableDataFetcher) iterator.next());
                    if ((this.isCancelled())) {
                        return;
                    }
                    ArrayList operations = new ArrayList();
                    fetcher.fetchTableData(sp, version, operations);
                    final Iterator iterator2 = operations.iterator();
                    while (iterator2.hasNext()) {
                        final ContentProviderOperation operation = ((ContentProviderOperation) iterator2.next());
                        if (this.isCancelled()) {
                            return;
                        }
                        // tablesProvider wraps the same SQLiteDatabase, so these writes belong to
                        // the open transaction.
                        operation.apply(tablesProvider, null, 0);
                    }
                    progress += progressStep;
                    publishProgress(new Integer[] {progress});
                }
                // The version is stored and the speciality row updated last, inside the
                // transaction, so Version changes only after all tables for that speciality were
                // applied.
                sp.version = version;
                final ContentValues contentValues = new ContentValues();
                contentValues.put("LongName", sp.longName);
                contentValues.put("Version", Integer.valueOf(sp.version));
                tablesProvider.update(TablesContentProvider.specialitiesUri, contentValues, "Name=?", new String[] {sp.name});
                database.setTransactionSuccessful();
            } finally {
                // Commits when setTransactionSuccessful was reached. An early return or an
                // exception ends the transaction without it, and those writes are discarded.
                database.endTransaction();
            }
            ++spIndex;
        }
    }
}
