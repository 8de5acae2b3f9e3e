/*
 * Owns the local SQLite logbook database. It creates the whole schema on first use, turns on
 * foreign-key enforcement each time a writable connection opens, and brings older files up to
 * date. Lookup tables are scoped by Speciality and mostly have a unique (Speciality, id) index.
 * Operation rows point at lookup rows by _id, OperationView joins in their display names, and
 * Parts holds per-operation rows. onCreate and onUpgrade must leave Operation with the same
 * columns in the same order, because both rebuild the view from one fixed column list.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.io.PrintStream;

public final class LogbookDatabaseHelper extends SQLiteOpenHelper {
    public LogbookDatabaseHelper(Context context) {
        // Raising this version number makes the base class call onUpgrade on existing files, so
        // each new column needs a matching step there.
        super(context, "Mobile_telteRex.sqlite", null, 4);
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        database.execSQL(("create table Specialities (_id integer primary key autoincrement, " + "Name text not null, LongName text not null, " + "Version integer not null);"));
        database.execSQL(("create table Countries (_id integer primary key autoincrement, " + "Speciality text not null, CountryId integer not null, Name text not null);"));
        // The unique index makes an id unique only within a speciality: the same CountryId may
        // appear once per Speciality, and a second insert of the same pair fails with a constraint
        // error.
        database.execSQL(("create unique index " + "CountriesIdx" + " on Countries (" + "Speciality, CountryId);"));
        database.execSQL(("create table HospitalRegions (_id integer primary key autoincrement, " + "Speciality text not null, CountryId integer not null, RegionId integer not null, " + "Name text not null);"));
        database.execSQL(("create unique index " + "HospitalRegionsIdx" + " on HospitalRegions" + " (" + "Speciality, CountryId, " + "RegionId);"));
        database.execSQL(("create table Hospitals (_id integer primary key autoincrement, " + "Speciality text not null, HospitalId integer not null, RegionId integer not null, " + "Name text not null);"));
        database.execSQL(("create unique index " + "HospitalsIdx" + " on Hospitals (" + "Speciality, RegionId, " + "HospitalId);"));
        database.execSQL(("create table OperativeGroupsMaster (_id integer primary key autoincrement, " + "Speciality text not null, OGMId integer not null, Name text not null);"));
        database.execSQL(("create unique index " + "OperativeGroupsMasterIdx" + " on OperativeGroupsMaster (" + "Speciality, OGMId);"));
        // These tables link through plain id columns, with no foreign keys, so the links are not
        // enforced. The chain runs master group OGMId to body region OBRId to operation group
        // GroupId, and OperationGroupsXRef maps each GroupId to OpId values.
        database.execSQL(("create table OperativeBodyRegions (_id integer primary key autoincrement, " + "Speciality text not null, OBRId integer not null, OGMId integer not null, Name text not null);"));
        database.execSQL(("create unique index " + "OperativeBodyRegionsIdx" + " on OperativeBodyRegions (" + "Speciality," + " " + "OGMId, OBRId);"));
        database.execSQL(("create table OperationGroups (_id integer primary key autoincrement, " + "Speciality text not null, OBRId integer not null, GroupId integer not null, " + "Name text not null);"));
        database.execSQL(("create unique index " + "OperationGroupsIdx" + " on OperationGroups (" + "Speciality, OBRId, " + "GroupId);"));
        database.execSQL(("create table OperationGroupsXRef (_id integer primary key autoincrement, " + "Speciality text not null, GroupId integer not null, OpId integer not null);"));
        database.execSQL(("create unique index " + "OperationGroupsXRefIdx" + " on OperationGroupsXRef (" + "Speciality, GroupId, OpId);"));
        // Operation rows refer to a description by its _id, not by OpId, and the view reads
        // Description through that key.
        database.execSQL(("create table OperationDescriptions (_id integer primary key autoincrement, " + "Speciality text not null, OpId integer not null, Description text not null, " + "Obsolete integer not null);"));
        database.execSQL(("create unique index " + "OperationDescriptionsIdx" + " on OperationDescriptions (" + "Speciality, OpId);"));
        database.execSQL(("create table Cepod (_id integer primary key autoincrement, " + "Speciality text not null, CepodId integer not null, Name text not null, DisplayOrder integer not null);"));
        database.execSQL(("create unique index " + "CepodIdx" + " on Cepod (" + "Speciality, CepodId);"));
        database.execSQL(("create table AsaGrades (_id integer primary key autoincrement, " + "Speciality text not null, AsaGradeId integer not null, Name text not null, DisplayOrder integer not null);"));
        database.execSQL(("create unique index " + "AsaGradesIdx" + " on AsaGrades (" + "Speciality, AsaGradeId);"));
        database.execSQL(("create table Supervision (_id integer primary key autoincrement, " + "Speciality text not null, SupervisionId integer not null, Text text not null, " + "Code text not null, Class text not null);"));
        database.execSQL(("create unique index " + "SupervisionIdx" + " on Supervision (" + "Speciality, " + "SupervisionId);"));
        database.execSQL(("create table Complications (_id integer primary key autoincrement, " + "Speciality text not null, ComplicationId integer not null, Name text not null);"));
        database.execSQL(("create unique index " + "ComplicationsIdx" + " on Complications (" + "Speciality, ComplicationId);"));
        // Neither parts table has a unique index, so duplicate (Speciality, PartId) rows are
        // accepted.
        database.execSQL(("create table OperationParts (_id integer primary key autoincrement, " + "Speciality text not null, OpDescription integer not null, PartId integer not null, " + "DisplayOrder integer not null);"));
        database.execSQL(("create table OperationPartsDictionary (_id integer primary key autoincrement, " + "Speciality text not null, PartId integer not null, Name text not null);"));
        // UserInfo is keyed by Username alone; Expiry, Product and OrderId are its only nullable
        // columns, so an insert may leave them out.
        database.execSQL(("create table UserInfo (Username text primary key not null, " + "Validated integer not null, " + "Surname text not null, GivenName text not null, Speciality text not null, " + "Grade text not null, Expiry integer, Product text, OrderId text);"));
        database.execSQL(("create table Consultants (_id integer primary key autoincrement, " + "GMNum text, Surname text, Forename text, " + "Initial text, DisplayOrder integer, DisplayString text, Hidden integer default 0 );"));
        // GMNum is nullable, and a SQLite unique index admits many NULLs, so only non-null GMNum
        // values must be distinct.
        database.execSQL(("create unique index ConsultantsIdx on Consultants ( GMNum);"));
        // Favourites have no index or constraint, so the same favourite can be stored twice.
        database.execSQL("create table FavouriteOperations (_id integer primary key autoincrement, Speciality text, OpID integer);");
        database.execSQL("create table FavouriteHospitals (_id integer primary key autoincrement, Speciality text, HospCode integer);");
        database.execSQL(("create table OperationDiagnosisGroups (_id integer primary key autoincrement, " + "Speciality text not null, GroupId integer not null, Name text not null);"));
        database.execSQL(("create unique index OperationDiagnosisGroupsIdx on OperationDiagnosisGroups (" + "Speciality, " + "GroupId);"));
        database.execSQL(("create table OperationDiagnosisGroupsXref (_id integer primary key autoincrement, " + "Speciality text not null, GroupId integer not null, DiagId integer not null);"));
        database.execSQL(("create table OperationDiagnosis (_id integer primary key autoincrement, " + "Speciality text not null, DiagId integer not null, Name text not null);"));
        database.execSQL(("create table Operation (_id integer primary key autoincrement, " + "Speciality text, OpId text, PatientId text, AgeYears integer, AgeMonths integer, DateOfBirth integer, OperationDate integer, " + "CreateDateTime integer default (strftime('%s','now')), Supervision integer references Supervision(_id), Cepod integer references Cepod(_id), AsaGrade integer references AsaGrades(_id), Private integer, " + "Operation integer references OperationDescriptions(_id), Hospital integer references Hospitals(_id), Consultant integer references Consultants(_id), Notes text, Complications text, " + "Oto_Side integer, Neuro_Microscope integer, Neuro_Endoscope integer, Neuro_ImageGuidance integer, Neuro_SpinalFixation integer, Neuro_MinimalAccess integer, General_Laparoscopy integer, " + "General_Emergency integer, General_TimeOfDay integer, General_FatalOutcome integer, General_Complications integer, General_IntraOpDetails text, Paed_AgeDays integer, Paed_Gestation integer, Paed_Laparoscopy integer, " + "Paed_PrimaryDiagnosis integer references OperationDiagnosis(_id), " + "Ortho_PBA integer, Ortho_EWTR integer, Ortho_OutOfHours integer, Ortho_NHS integer, Oral_Sedation integer, Oral_Sedationist integer, Ophth_EyeSurgeryDetails integer " + ")"));
        // The left joins keep an operation in the view even when its description, hospital or
        // consultant is missing, giving null names instead. Rows sort by OperationDate ascending;
        // desc applies only to CreateDateTime, so same-date rows come newest first.
        database.execSQL("create view OperationView as select o._id, o.Speciality, o.OpId, o.PatientId, o.AgeYears, o.AgeMonths, o.DateOfBirth, o.OperationDate, o.CreateDateTime, o.Supervision, o.Cepod, o.AsaGrade, o.Private, o.Operation, o.Hospital, o.Consultant, o.Notes, o.Complications, o.Oto_Side, o.Neuro_Microscope, o.Neuro_Endoscope, o.Neuro_ImageGuidance, o.Neuro_SpinalFixation, o.Neuro_MinimalAccess, o.General_Laparoscopy, o.General_Emergency, o.General_TimeOfDay, o.General_FatalOutcome, o.General_Complications, o.General_IntraOpDetails, o.Paed_AgeDays, o.Paed_Gestation, o.Paed_Laparoscopy, o.Paed_PrimaryDiagnosis, o.Ortho_PBA, o.Ortho_EWTR, o.Ortho_OutOfHours, o.Ortho_NHS, o.Oral_Sedation, o.Oral_Sedationist, o.Ophth_EyeSurgeryDetails, od.Description, h.Name, c.DisplayString from Operation o left join OperationDescriptions od on o.Operation = od._id left join Hospitals h on o.Hospital = h._id left join Consultants c on o.Consultant = c._id order by o.OperationDate, o.CreateDateTime desc");
        // Deleting an Operation row also deletes its Parts rows through the cascade, but only on
        // connections where onOpen turned foreign keys on.
        database.execSQL("create table Parts (_id integer primary key autoincrement, Operation integer references Operation (_id) on delete cascade, PartId integer references OperationPartsDictionary (_id), PartInvolvement integer not null);");
    }

    @Override
    public final void onOpen(SQLiteDatabase database) {
        super.onOpen(database);
        if (!database.isReadOnly()) {
            database.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // These lines only trace the upgrade to standard output and change nothing; the schema
        // work follows.
        PrintStream printStream = System.out;
        printStream.println("Specialities.onUpgrade");
        printStream.println("Countries.onUpgrade");
        printStream.println("HospitalRegions.onUpgrade");
        printStream.println("Hospitals.onUpgrade");
        printStream.println("OperativeGroupsMaster.onUpgrade");
        printStream.println("OperativeBodyRegions.onUpgrade");
        printStream.println("OperationGroups.onUpgrade");
        printStream.println("OperationGroupsXRef.onUpgrade");
        printStream.println("OperationDescriptions.onUpgrade");
        printStream.println("Cepod.onUpgrade");
        printStream.println("AsaGrades.onUpgrade");
        printStream.println("SupervisionCodes.onUpgrade");
        printStream.println("Complications.onUpgrade");
        printStream.println("OperationParts.onUpgrade");
        printStream.println("OperationPartsDictionary.onUpgrade");
        printStream.println("UserInfo.onUpgrade");
        printStream.println("Consultants.onUpgrade");
        printStream.println("Consultants.onUpgrade");
        printStream.println("FavouriteHospitals.onUpgrade");
        printStream.println("OperationDiagnosisGroups.onUpgrade");
        printStream.println("OperationDiagnosisGroupsXref.onUpgrade");
        printStream.println("OperationDiagnosis.onUpgrade");
        // A step runs when the old version is at or below its base and the new one reaches its
        // target, so the steps chain. Upgrading from 1 to 4 runs all three blocks in order, while
        // 2 to 4 runs only the last two.
        if (oldVersion <= 1 && newVersion >= 2) {
            database.execSQL("ALTER TABLE Operation ADD Ortho_PBA integer");
            database.execSQL("ALTER TABLE Operation ADD Ortho_EWTR integer");
            database.execSQL("ALTER TABLE Operation ADD Ortho_OutOfHours integer");
            database.execSQL("ALTER TABLE Operation ADD Ortho_NHS integer");
        }
        if (oldVersion <= 2 && newVersion >= 3) {
            database.execSQL("ALTER TABLE Operation ADD Oral_Sedation integer");
            database.execSQL("ALTER TABLE Operation ADD Oral_Sedationist integer");
        }
        if (oldVersion <= 3 && newVersion >= 4) {
            database.execSQL("ALTER TABLE Operation ADD Ophth_EyeSurgeryDetails integer");
        }
        // The view lists every Operation column, so it is dropped and recreated after columns are
        // added; IF EXISTS keeps the drop from failing when no view is present.
        database.execSQL("DROP VIEW IF EXISTS OperationView");
        // This text must match the view in onCreate so that upgraded and fresh databases expose
        // the same columns.
        database.execSQL("create view OperationView as select o._id, o.Speciality, o.OpId, o.PatientId, o.AgeYears, o.AgeMonths, o.DateOfBirth, o.OperationDate, o.CreateDateTime, o.Supervision, o.Cepod, o.AsaGrade, o.Private, o.Operation, o.Hospital, o.Consultant, o.Notes, o.Complications, o.Oto_Side, o.Neuro_Microscope, o.Neuro_Endoscope, o.Neuro_ImageGuidance, o.Neuro_SpinalFixation, o.Neuro_MinimalAccess, o.General_Laparoscopy, o.General_Emergency, o.General_TimeOfDay, o.General_FatalOutcome, o.General_Complications, o.General_IntraOpDetails, o.Paed_AgeDays, o.Paed_Gestation, o.Paed_Laparoscopy, o.Paed_PrimaryDiagnosis, o.Ortho_PBA, o.Ortho_EWTR, o.Ortho_OutOfHours, o.Ortho_NHS, o.Oral_Sedation, o.Oral_Sedationist, o.Ophth_EyeSurgeryDetails, od.Description, h.Name, c.DisplayString from Operation o left join OperationDescriptions od on o.Operation = od._id left join Hospitals h on o.Hospital = h._id left join Consultants c on o.Consultant = c._id order by o.OperationDate, o.CreateDateTime desc");
        System.out.println("Parts.onUpgrade");
    }
}
