/*
 * Writes the reference rows the operation forms read directly into the app's SQLite database, and
 * offers lookups and inserts over that same database. seed clears the forms' static caches and
 * inserts hospitals, operations, parts, supervision, CEPOD, ASA and diagnosis rows for every
 * speciality, plus two consultants and one account. Because every speciality gets its own copy of
 * these rows, a row's _id differs by speciality, so tests find it by its code through id or
 * consultantId instead of hard-coding it. recreate rebuilds a form's activity for the tests of
 * state surviving re-creation.
 */
package app.ui.operation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;

import app.database.LogbookDatabaseHelper;

import net.lansaria.mobileelogbook.activities.operations.OperationActivity;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Reference rows the operation forms read, for every speciality, and an account. */
public final class OpsData {
    /**
     * seed gives every speciality here its reference rows, including those with no entry in FORMS.
     */
    public static final String[] SPECIALITIES = {"CardiacSur", "Vascular", "GeneralSur", "Ophth",
            "OralandMax", "Ortho", "Otolaryngo", "Paediatric", "PlasticSur", "NeuroSurg", "Urology"};
    /** One speciality per form: CardiacSur, Vascular and Urology share DefaultOperationFragment. */
    public static final String[] FORMS = {"CardiacSur", "GeneralSur", "Ophth", "OralandMax", "Ortho",
            "Otolaryngo", "Paediatric", "PlasticSur", "NeuroSurg"};

    private OpsData() {
    }

    /**
     * The application the current helper was built for; a different context leads to a new helper.
     */
    private static Context helperContext;
    private static LogbookDatabaseHelper helper;

    /** One helper per test application, as the providers keep theirs. */
    public static SQLiteDatabase db(Context context) {
        // The comparison is by identity: a new application instance gets a new helper, so a helper
        // bound to an earlier application is not reused.
        if (helperContext != context.getApplicationContext()) {
            helperContext = context.getApplicationContext();
            helper = new LogbookDatabaseHelper(helperContext);
        }
        return helper.getWritableDatabase();
    }

    /** Empties the static caches that the forms and settings keep between screens. */
    public static void resetCaches() {
        // Every field cleared here is static, so without this a value from one test or one form
        // would carry into the next.
        app.telterex.HospitalPrefs.useLastHospital = null;
        app.telterex.HospitalPrefs.defaultHospitals.clear();
        app.telterex.HospitalPrefs.lastHospitals.clear();
        app.telterex.ConsultantPrefs.useLastConsultant = null;
        app.telterex.ConsultantPrefs.defaultConsultants.clear();
        app.telterex.ConsultantPrefs.lastConsultants.clear();
        app.telterex.DisplayFieldsCache.cache.clear();
        app.telterex.PatientIdEntryType.current = null;
        app.sync.CatalogUtils.cachedAgeEntryMode = 0;
        app.util.ChangeDetector.useLastOpDate = null;
        app.util.ChangeDetector.lastOpDate = null;
    }

    /**
     * accountSpeciality and grade go only into the single UserInfo row; the reference rows are the
     * same for every speciality. Calling this twice on one database inserts a second copy of each
     * row.
     */
    public static void seed(Context context, String accountSpeciality, String grade) {
        resetCaches();
        SQLiteDatabase db = db(context);
        for (String s : SPECIALITIES) {
            insert(db, "Specialities", "Name", s, "LongName", s + " surgery", "Version", 1);
            insert(db, "Hospitals", "Speciality", s, "HospitalId", 10, "RegionId", 1, "Name", "St Mary's");
            insert(db, "Hospitals", "Speciality", s, "HospitalId", 11, "RegionId", 1, "Name", "Royal Infirmary");
            insert(db, "OperationDescriptions", "Speciality", s, "OpId", 500, "Description", "Repair of hernia", "Obsolete", 0);
            insert(db, "OperationDescriptions", "Speciality", s, "OpId", 501, "Description", "Excision of lesion", "Obsolete", 0);
            insert(db, "OperationParts", "Speciality", s, "OpDescription", 500, "PartId", 1, "DisplayOrder", 1);
            insert(db, "OperationPartsDictionary", "Speciality", s, "PartId", 1, "Name", "Left side");
            insert(db, "OperationPartsDictionary", "Speciality", s, "PartId", 2, "Name", "Right side");
            insert(db, "Supervision", "Speciality", s, "SupervisionId", 1, "Text", "Performed alone", "Code", "P", "Class", "T");
            insert(db, "Supervision", "Speciality", s, "SupervisionId", 2, "Text", "Assisted", "Code", "A", "Class", "T");
            // Four CEPOD rows, with codes 1 to 4.
            for (int c = 1; c <= 4; c++) {
                insert(db, "Cepod", "Speciality", s, "CepodId", c, "Name", "Cepod " + c, "DisplayOrder", c);
            }
            insert(db, "AsaGrades", "Speciality", s, "AsaGradeId", 1, "Name", "ASA 1", "DisplayOrder", 1);
            insert(db, "AsaGrades", "Speciality", s, "AsaGradeId", 2, "Name", "ASA 2", "DisplayOrder", 2);
            insert(db, "OperationDiagnosis", "Speciality", s, "DiagId", 7, "Name", "Pyloric stenosis");
        }
        // Consultants are not per speciality; tests find them by GMNum.
        insert(db, "Consultants", "GMNum", "1234567", "Surname", "Smith", "Forename", "John",
                "Initial", "J", "DisplayOrder", 1, "DisplayString", "Smith J");
        insert(db, "Consultants", "GMNum", "7654321", "Surname", "Jones", "Forename", "Ann",
                "Initial", "A", "DisplayOrder", 2, "DisplayString", "Jones A");
        insert(db, "UserInfo", "Username", "drwho", "Validated", 1, "Surname", "Who",
                "GivenName", "Doctor", "Speciality", accountSpeciality, "Grade", grade);
    }

    /**
     * kv holds column and value pairs in turn. A null value stores SQL NULL, Integer and Long are
     * stored as numbers, and anything else is cast to String, so another type throws
     * ClassCastException. An odd-length kv runs past its end. insertOrThrow throws SQLException on
     * a failed insert instead of returning -1, and the new row id is returned.
     */
    public static long insert(SQLiteDatabase db, String table, Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            Object value = kv[i + 1];
            if (value == null) v.putNull((String) kv[i]);
            else if (value instanceof Integer) v.put((String) kv[i], (Integer) value);
            else if (value instanceof Long) v.put((String) kv[i], (Long) value);
            else v.put((String) kv[i], (String) value);
        }
        long id = db.insertOrThrow(table, null, v);
        return id;
    }

    /** _id of the row of table with Speciality = spec and the given column value. */
    public static long id(Context context, String table, String spec, String column, Object value) {
        try (Cursor c = db(context).rawQuery("select _id from " + table + " where Speciality=? and "
                + column + "=?", new String[] {spec, String.valueOf(value)})) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /**
     * Returns the _id of the first consultant with this GMNum.
     */
    public static long consultantId(Context context, String gmNum) {
        try (Cursor c = db(context).rawQuery("select _id from Consultants where GMNum=?", new String[] {gmNum})) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** Stores an operation as a saved form would; returns its _id. */
    public static long operation(Context context, String spec, String patientId, long dateSeconds,
                                 Object... extra) {
        SQLiteDatabase db = db(context);
        Object[] kv = new Object[14 + extra.length];
        Object[] base = {"Speciality", spec, "OpId", "op-" + patientId, "PatientId", patientId,
                "OperationDate", dateSeconds,
                "Operation", id(context, "OperationDescriptions", spec, "OpId", 500),
                "Hospital", id(context, "Hospitals", spec, "HospitalId", 10),
                "Supervision", id(context, "Supervision", spec, "SupervisionId", 1)};
        System.arraycopy(base, 0, kv, 0, 14);
        System.arraycopy(extra, 0, kv, 14, extra.length);
        return insert(db, "Operation", kv);
    }

    /** The Operation row with this _id, or null. */
    public static ContentValues row(Context context, long id) {
        // A false moveToFirst means no row matched; the id is bound as text.
        try (Cursor c = db(context).rawQuery("select * from Operation where _id=?", new String[] {"" + id})) {
            if (!c.moveToFirst()) return null;
            ContentValues v = new ContentValues();
            // Copies every column of the row, so callers can read any column by name.
            android.database.DatabaseUtils.cursorRowToContentValues(c, v);
            return v;
        }
    }

    /**
     * Reads the first column of the first row as an int, which suits count(*) and max(_id); args
     * bind to the ? marks in order.
     */
    public static int count(Context context, String sql, String... args) {
        try (Cursor c = db(context).rawQuery(sql, args)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * The form's screen made anew: as on a rotation, or, when ended, as after the process was
     * ended in the background and the user came back.
     */
    public static ActivityController<OperationActivity> recreate(ActivityController<OperationActivity> form, boolean ended) {
        // The ended path saves state after stop and destroys the old activity. It then builds a
        // new controller from the same intent that restores from that bundle.
        if (ended) {
            Bundle state = new Bundle();
            form.pause().stop().saveInstanceState(state).destroy();
            form = Robolectric.buildActivity(OperationActivity.class, form.getIntent()).setup(state);
        } else {
            // Restarts the same controller's activity the way a configuration change does.
            form.recreate();
        }
        // Idles so work posted during the restart has run before the caller reads views.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return form;
    }
}
