/*
 * Exposes the logbook's reference tables (ASA grades, hospitals, operation descriptions, diagnoses
 * and others) through one content provider, turning each matched URI into a SQLite delete, insert,
 * query or update. The static uriMatcher maps a URI path to an integer code, and each method
 * switches on that code to pick the real table name or a join, plus any fixed filter. Query also
 * serves search-suggestion paths by swapping in its own projection and selection, scoped to the
 * signed-in user's speciality from AccountStore. Each operation uses the injected database if one
 * was passed in, otherwise the helper created in onCreate.
 */
package net.lansaria.mobileelogbook.contentproviders;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import app.database.LogbookDatabaseHelper;

import app.model2.Speciality;

import net.lansaria.mobileelogbook.MobileTelterexApplication;

import app.telterex.AccountStore;

/**
 * Content provider over the logbook's lookup tables, addressed by URIs under the
 * "net.lansaria.mobileelogbook.provider.tables" authority. Each URI path maps to a SQLite table whose
 * name can differ from the path, such as Cepods to Cepod or Regions to HospitalRegions.
 */
public class TablesContentProvider extends ContentProvider {
	
	/**
	 * Created in onCreate and used only while database is null.
	 */
	public LogbookDatabaseHelper dbHelper;

	/**
	 * Set only by the second constructor; when non-null every method uses it and never touches
	 * dbHelper, so a provider built that way works without onCreate having run.
	 */
	public SQLiteDatabase database = null;

	/**
	 * Each path here must match a path registered with uriMatcher below; insert returns one of
	 * these URIs with "/" and the new row id appended.
	 */
	public static final Uri asaGradesUri = Uri.parse("content://net.lansaria.mobileelogbook.provider.tables/AsaGrades");
	public static final Uri cepodsUri = Uri.parse("content://net.lansaria.mobileelogbook.provider.tables/Cepods");
	public static final Uri complicationsUri = Uri.parse("content://net.lansaria.mobileelogbook.provider.tables/Complications");
	
	public static final Uri countriesUri = Uri.parse("content://net.lansaria.mobileelogbook.provider.tables/Countries");
	public static final Uri regionsUri = Uri.parse("content://net.lansaria.mobileelogbook.provider.tables/Regions");	
	public static final Uri hospitalsUri = Uri.parse("content://net.lansaria.mobileelogbook.provider.tables/Hospitals");

	public static final Uri operationBodyRegionUri = Uri.parse("content://net.lansaria.mobileelogbook.provider.tables/OperationBodyRegion");
	public static final Uri operationDescriptionsUri = Uri.parse("content://net.lansaria.mobileelogbook.provider.tables/OperationDescriptions");
	public static final Uri operationGroupMasterUri = Uri.parse("content://net.lansaria.mobileelogbook.provider.tables/OperationGroupMaster");
	public static final Uri operationGroupXRefsUri = Uri.parse("content://net.lansaria.mobileelogbook.provider.tables/OperationGroupXRefs");
	public static final Uri operationGroupUri = Uri.parse("content://net.lansaria.mobileelogbook.provider.tables/OperationGroup");
	public static final Uri operationPartsUri = Uri.parse("content://net.lansaria.mobileelogbook.provider.tables/OperationParts");
	public static final Uri operationPartDescriptionsUri = Uri.parse("content://net.lansaria.mobileelogbook.provider.tables/OperationPartDescriptions");
	
	public static final Uri specialitiesUri = Uri.parse("content://net.lansaria.mobileelogbook.provider.tables/Specialities");
	public static final Uri supervisionCodesUri = Uri.parse("content://net.lansaria.mobileelogbook.provider.tables/SupervisionCodes");

	public static final Uri operationDiagnosisGroupsUri =  Uri.parse("content://net.lansaria.mobileelogbook.provider.tables/OperationDiagnosisGroups");
	public static final Uri operationDiagnosisGroupsXrefUri = Uri.parse("content://net.lansaria.mobileelogbook.provider.tables/OperationDiagnosisGroupsXref");
	public static final Uri operationDiagnosisUri = Uri.parse("content://net.lansaria.mobileelogbook.provider.tables/OperationDiagnosis");

	/**
	 * Match codes only need to be distinct from one another; their numeric order carries no
	 * meaning (the OperationPartDescriptions codes, for example, run 330, 310, 320).
	 */
	private static final int TABLES_ASAGRADES = 10;
	private static final int TABLES_ASAGRADES_ID = 20;

	private static final int TABLES_CEPODS = 30;
	private static final int TABLES_CEPODS_ID = 40;

	private static final int TABLES_COUNTRIES = 50;
	private static final int TABLES_COUNTRIES_ID = 60;

	private static final int TABLES_REGIONS = 70;
	private static final int TABLES_REGIONS_ID = 80;

	private static final int TABLES_HOSPITALS = 90;
	private static final int TABLES_HOSPITALS_ID = 100;
	private static final int TABLES_HOSPITALS_SEARCH = 101;
	private static final int TABLES_HOSPITALS_SUGGESTION_TEXT = 102;

	private static final int TABLES_OPERATIONBODYREGION = 110;
	private static final int TABLES_OPERATIONBODYREGION_ID = 120;

	private static final int TABLES_OPERATIONDESCRIPTIONS = 130;
	private static final int TABLES_OPERATIONDESCRIPTIONS_ID = 140;
	private static final int TABLES_OPERATIONDESCRIPTIONS_OBR_ID = 150;
	private static final int TABLES_OPERATIONDESCRIPTIONS_GROUP_ID = 160;
	private static final int TABLES_OPERATIONDESCRIPTIONS_SEARCH = 161;
	private static final int TABLES_OPERATIONDESCRIPTIONS_SUGGESTION_TEXT = 162;

	private static final int TABLES_OPERATIONGROUPMASTER = 170;
	private static final int TABLES_OPERATIONGROUPMASTER_ID = 180;

	private static final int TABLES_OPERATIONGROUP = 190;
	private static final int TABLES_OPERATIONGROUP_ID = 200;
	private static final int TABLES_OPERATIONGROUP_OBR_ID = 210;

	private static final int TABLES_SUPERVISIONCODES = 220;
	private static final int TABLES_SUPERVISIONCODES_ID = 230;

	private static final int TABLES_COMPLICATIONS = 240;
	private static final int TABLES_COMPLICATIONS_ID = 250;

	private static final int TABLES_OPERATIONGROUPSXREF = 260;
	private static final int TABLES_OPERATIONGROUPSXREF_ID = 270;
	
	private static final int TABLES_SPECIALITIES = 280;
	private static final int TABLES_SPECIALITIES_ID = 290;
	
	private static final int TABLES_OPERATIONPARTS = 300;
	
	private static final int TABLES_OPERATIONPARTSDICTIONARY = 330;
	private static final int TABLES_OPERATIONPARTSDICTIONARY_OPID = 310;
	private static final int TABLES_OPERATIONPARTSDICTIONARY_ID = 320;
	
	private static final int TABLES_OPERATIONDIAGNOSISGROUPS = 340;
	private static final int TABLES_OPERATIONDIAGNOSISGROUPS_ID = 350;

	private static final int TABLES_OPERATIONDIAGNOSISGROUPSXREF = 360;
	
	private static final int TABLES_OPERATIONDIAGNOSISGROUPSXREF_GROUPID = 370;
	
	private static final int TABLES_OPERATIONDIAGNOSIS = 390;
	private static final int TABLES_OPERATIONDIAGNOSIS_ID = 380;
	private static final int TABLES_OPERATIONDIAGNOSIS_SEARCH = 391;
	private static final int TABLES_OPERATIONDIAGNOSIS_SUGGESTION_TEXT = 392;

	/**
	 * Unregistered URIs match as NO_MATCH, which falls to the default branch of every switch and
	 * throws IllegalArgumentException.
	 */
	public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);	

	static {
		// The "#" wildcard matches only a run of digits, so every id that query or update later
		// pastes into a where clause is numeric, and literal segments such as Search or OBR never
		// collide with it.
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "AsaGrades", TABLES_ASAGRADES);
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "AsaGrades/#", TABLES_ASAGRADES_ID);
		
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "Cepods", TABLES_CEPODS);
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "Cepods/#", TABLES_CEPODS_ID);

		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "Complications", TABLES_COMPLICATIONS);
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "Complications/#", TABLES_COMPLICATIONS_ID);
		
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "Countries", TABLES_COUNTRIES);
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "Countries/#", TABLES_COUNTRIES_ID);

		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "Regions", TABLES_REGIONS);
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "Regions/#", TABLES_REGIONS_ID);

		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "Hospitals", TABLES_HOSPITALS);
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "Hospitals/#", TABLES_HOSPITALS_ID);
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "Hospitals/Search", TABLES_HOSPITALS_SEARCH);
		// SUGGEST_URI_PATH_QUERY is the path segment the Android search framework appends when it
		// asks a provider for suggestions, so these URIs route to the suggestion cases in query.
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "Hospitals/" + SearchManager.SUGGEST_URI_PATH_QUERY, TABLES_HOSPITALS_SUGGESTION_TEXT);

		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "OperationBodyRegion", TABLES_OPERATIONBODYREGION);
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "OperationBodyRegion/#", TABLES_OPERATIONBODYREGION_ID);

		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "OperationDescriptions", TABLES_OPERATIONDESCRIPTIONS);
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "OperationDescriptions/#", TABLES_OPERATIONDESCRIPTIONS_ID);
		// Two-segment paths like OBR/# and Group/# are matched separately from the plain
		// OperationDescriptions/# id path.
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "OperationDescriptions/OBR/#", TABLES_OPERATIONDESCRIPTIONS_OBR_ID);
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "OperationDescriptions/Group/#", TABLES_OPERATIONDESCRIPTIONS_GROUP_ID);
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "OperationDescriptions/Search", TABLES_OPERATIONDESCRIPTIONS_SEARCH);
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "OperationDescriptions/" + SearchManager.SUGGEST_URI_PATH_QUERY, TABLES_OPERATIONDESCRIPTIONS_SUGGESTION_TEXT);
		
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "OperationGroupMaster", TABLES_OPERATIONGROUPMASTER);
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "OperationGroupMaster/#", TABLES_OPERATIONGROUPMASTER_ID);
		
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "OperationGroupXRefs", TABLES_OPERATIONGROUPSXREF);
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "OperationGroupXRefs/#", TABLES_OPERATIONGROUPSXREF_ID);

		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "OperationGroup", TABLES_OPERATIONGROUP);
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "OperationGroup/#", TABLES_OPERATIONGROUP_ID);
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "OperationGroup/OBR/#", TABLES_OPERATIONGROUP_OBR_ID);

		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "OperationParts", TABLES_OPERATIONPARTS);
		// OperationParts has only a collection path; the parts of one operation are read through
		// OperationPartDescriptions/OpId/#.
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "OperationPartDescriptions", TABLES_OPERATIONPARTSDICTIONARY);
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "OperationPartDescriptions/#", TABLES_OPERATIONPARTSDICTIONARY_ID);
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "OperationPartDescriptions/OpId/#", TABLES_OPERATIONPARTSDICTIONARY_OPID);

		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "Specialities", TABLES_SPECIALITIES);
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "Specialities/#", TABLES_SPECIALITIES_ID);
		
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "SupervisionCodes", TABLES_SUPERVISIONCODES);
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "SupervisionCodes/#", TABLES_SUPERVISIONCODES_ID);		

		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "OperationDiagnosisGroups", TABLES_OPERATIONDIAGNOSISGROUPS);
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "OperationDiagnosisGroups/#", TABLES_OPERATIONDIAGNOSISGROUPS_ID);		

		// Only the collection is registered here; reading xrefs for one diagnosis group goes
		// through OperationDiagnosis/DiagGroupId/#, which maps to the GROUPID code.
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "OperationDiagnosisGroupsXref", TABLES_OPERATIONDIAGNOSISGROUPSXREF);

		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "OperationDiagnosis/DiagGroupId/#", TABLES_OPERATIONDIAGNOSISGROUPSXREF_GROUPID);
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "OperationDiagnosis", TABLES_OPERATIONDIAGNOSIS);
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "OperationDiagnosis/#", TABLES_OPERATIONDIAGNOSIS_ID);
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "OperationDiagnosis/Search", TABLES_OPERATIONDIAGNOSIS_SEARCH);
		uriMatcher.addURI("net.lansaria.mobileelogbook.provider.tables", "OperationDiagnosis/" + SearchManager.SUGGEST_URI_PATH_QUERY, TABLES_OPERATIONDIAGNOSIS_SUGGESTION_TEXT);
	} 


	/**
	 * Used when the platform instantiates the provider; onCreate then supplies dbHelper.
	 */
	public TablesContentProvider() {
	}
	
	/**
	 * For direct use with an already open database; a provider built this way has no context, so
	 * the getContext() checks skip all change notifications.
	 */
	public TablesContentProvider(SQLiteDatabase database) {
		this.database = database;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = database != null ? database : dbHelper.getWritableDatabase();

		String tableName;
		// Only collection URIs are accepted, so an id URI such as AsaGrades/3 throws; which rows
		// go is decided solely by selection and selectionArgs.
		switch(uriMatcher.match(uri)) {

			case TABLES_ASAGRADES: 
				tableName = "AsaGrades";
				break;
			case TABLES_CEPODS: 
				// Table names can differ from URI paths, and this mapping must stay identical to
				// the one in insert.
				tableName = "Cepod";
				break;
			case TABLES_COUNTRIES:
				tableName = "Countries";
				break;
			case TABLES_REGIONS:
				tableName = "HospitalRegions";
				break;
			case TABLES_HOSPITALS: 
				tableName = "Hospitals";
				break;			
			case TABLES_OPERATIONBODYREGION: 
				tableName = "OperativeBodyRegions";
				break;
			case TABLES_OPERATIONDESCRIPTIONS:
				tableName = "OperationDescriptions";
				break;
			case TABLES_OPERATIONGROUPMASTER:
				tableName = "OperativeGroupsMaster";
				break;
			case TABLES_OPERATIONGROUP:
				tableName = "OperationGroups";
				break;
			case TABLES_SUPERVISIONCODES:
				tableName = "Supervision";
				break;
			case TABLES_COMPLICATIONS:
				tableName = "Complications";
				break;
			case TABLES_OPERATIONGROUPSXREF:
				tableName = "OperationGroupsXRef";
				break;
			case TABLES_SPECIALITIES:
				tableName = "Specialities";
				break;
			case TABLES_OPERATIONPARTS:
				tableName = "OperationParts";
				break;
			case TABLES_OPERATIONPARTSDICTIONARY:
				tableName = "OperationPartsDictionary";
				break;
			case TABLES_OPERATIONDIAGNOSISGROUPSXREF:
				tableName = "OperationDiagnosisGroupsXref";
				break;
			case TABLES_OPERATIONDIAGNOSIS:
				tableName = "OperationDiagnosis";
				break;
			case TABLES_OPERATIONDIAGNOSISGROUPS:
				tableName = "OperationDiagnosisGroups";
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		// A null selection deletes every row of the table; the returned value is the number of
		// rows removed.
		int returnCount = db.delete(
				tableName,
				selection,
				selectionArgs);

		//notifying the changes
		if (getContext() != null) {
			// Tells observers of this URI, including cursors that query tied to it, that the data
			// changed.
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return returnCount;
	}

	
	
	/**
	 * No MIME type is reported for any URI.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = database != null ? database : dbHelper.getWritableDatabase();

		String tableName;
		// Same path-to-table mapping as delete, again accepting collection URIs only.
		switch(uriMatcher.match(uri)) {

			case TABLES_ASAGRADES: 
				tableName = "AsaGrades";
				break;
			case TABLES_CEPODS: 
				tableName = "Cepod";
				break;
			case TABLES_COUNTRIES:
				tableName = "Countries";
				break;
			case TABLES_REGIONS:
				tableName = "HospitalRegions";
				break;
			case TABLES_HOSPITALS: 
				tableName = "Hospitals";
				break;			
			case TABLES_OPERATIONBODYREGION: 
				tableName = "OperativeBodyRegions";
				break;
			case TABLES_OPERATIONDESCRIPTIONS:
				tableName = "OperationDescriptions";
				break;
			case TABLES_OPERATIONGROUPMASTER:
				tableName = "OperativeGroupsMaster";
				break;
			case TABLES_OPERATIONGROUP:
				tableName = "OperationGroups";
				break;
			case TABLES_SUPERVISIONCODES:
				tableName = "Supervision";
				break;
			case TABLES_COMPLICATIONS:
				tableName = "Complications";
				break;
			case TABLES_OPERATIONGROUPSXREF:
				tableName = "OperationGroupsXRef";
				break;
			case TABLES_SPECIALITIES:
				tableName = "Specialities";
				break;
			case TABLES_OPERATIONPARTS:
				tableName = "OperationParts";
				break;
			case TABLES_OPERATIONPARTSDICTIONARY:
				tableName = "OperationPartsDictionary";
				break;
			case TABLES_OPERATIONDIAGNOSISGROUPSXREF:
				tableName = "OperationDiagnosisGroupsXref";
				break;
			case TABLES_OPERATIONDIAGNOSIS:
				tableName = "OperationDiagnosis";
				break;
			case TABLES_OPERATIONDIAGNOSISGROUPS:
				tableName = "OperationDiagnosisGroups";
				break;
			default:
				throw new IllegalArgumentException("Unknown URI x: " + uri);
		}
				
		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
		long object_id = db.insert(tableName, null, values);
		
		//notifying the changes
		if (getContext() != null) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return Uri.parse(uri + "/" + object_id);
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is opened later, on the first
		// getWritableDatabase call.
		dbHelper = new LogbookDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {

		// Conditions added with appendWhere are combined with the caller's selection using AND.
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		// Both stay null, meaning no grouping and no row limit, unless a case below sets them.
		String groupBy = null;
		String limit = null;


		// Each case sets the table or join and any fixed filter; several also replace the caller's
		// sortOrder, and the suggestion cases replace projection, selection and selectionArgs too.
		switch(uriMatcher.match(uri)) {

			case TABLES_COUNTRIES:
                queryBuilder.setTables("Countries");
				break;
			case TABLES_COUNTRIES_ID:
				queryBuilder.setTables("Countries");
				// The last path segment is the digits that matched "#", so for Countries/7 the
				// filter becomes _id=7.
				queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
			case TABLES_REGIONS:
				queryBuilder.setTables("HospitalRegions");
				break;
			case TABLES_REGIONS_ID:
				queryBuilder.setTables("HospitalRegions");
				queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
				case TABLES_HOSPITALS:
				queryBuilder.setTables("Hospitals");
				break;
			case TABLES_HOSPITALS_ID:
				queryBuilder.setTables("Hospitals");
				queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
			case TABLES_HOSPITALS_SUGGESTION_TEXT:
		        // The alias od lets the selection and sort below refer to od.Name.
		        queryBuilder.setTables("Hospitals od");
		        sortOrder = "od.Name";

				// Suggestions only cover hospitals of the signed-in user's speciality.
				String hospitalSpeciality = AccountStore.getUserInfo(MobileTelterexApplication.instance).m_speciality;

				// Aliasing _id and Name to the SearchManager suggestion column names lets the
				// search framework read the rows directly: the id becomes the intent data and the
				// name the displayed text.
				String [] hospitalColumns = {
						"_id", 
						"_id AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA, 
						"Name AS " + SearchManager.SUGGEST_COLUMN_TEXT_1, 
				};

				String[] hospitalSelectionArgs = new String[2];
				hospitalSelectionArgs[0] = hospitalSpeciality;
				// Requires selectionArgs with the typed text in element 0, wrapped for a substring
				// match; typing "royal" produces the pattern "%royal%".
				hospitalSelectionArgs[1] = "%" + selectionArgs[0] + "%";
				String hospitalSelection = "od.Speciality=? AND  od.Name LIKE ?";

				// Whatever projection and selection the caller sent are discarded.
				selectionArgs = hospitalSelectionArgs;
				selection = hospitalSelection;
				projection = hospitalColumns;

				// An optional limit query parameter caps the row count; without it the value is
				// null and no limit applies.
				limit = uri.getQueryParameter("limit");

				break;
				
			case TABLES_OPERATIONBODYREGION:
				queryBuilder.setTables("OperativeBodyRegions");
				break;
				
			case TABLES_OPERATIONBODYREGION_ID:
				queryBuilder.setTables("OperativeBodyRegions");
				queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
				
			case TABLES_OPERATIONDESCRIPTIONS:
				// The left join keeps descriptions that have no parts, but a description with
				// several parts comes back once per part.
				queryBuilder.setTables(
						"OperationDescriptions od left join OperationParts op on od.Speciality=op.Speciality and od.OpId=op.OpDescription");
				break;
				
			case TABLES_OPERATIONDESCRIPTIONS_ID:
				queryBuilder.setTables(
						"OperationDescriptions od left join OperationParts op on od.Speciality=op.Speciality and od.OpId=op.OpDescription");
				queryBuilder.appendWhere("od._id=" + uri.getLastPathSegment());
				// Grouping on od._id collapses the join back to one row for the requested
				// description, so one with 3 parts still returns a single row.
				groupBy = "od._id";
				break;
				
			case TABLES_OPERATIONDESCRIPTIONS_OBR_ID:
				// Each join matches on Speciality as well as the id column, so ids that repeat
				// across specialities do not pair up.
				queryBuilder.setTables(
						"OperationDescriptions od" +
						" join " +
						"OperationGroupsXRef ogx" +
						" on ogx.Speciality = od.Speciality and ogx.OpId = od.OpId" +
						" join " +
						"OperationGroups og" +
						" on og.Speciality = ogx.Speciality and og.GroupId = ogx.GroupId" +
						" join " +
						"OperativeBodyRegions obr" + 
						" on obr.Speciality = og.Speciality and obr.OBRId = og.OBRId");
				// Only descriptions linked through the group named ROOT of the chosen body region
				// are listed, and rows with Obsolete other than 0 are left out.
				queryBuilder.appendWhere("og.Name='ROOT' and obr._id=" + uri.getLastPathSegment() + " and od.Obsolete=0");
				// The caller's sortOrder is overridden here and in the other fixed-order cases.
				sortOrder = "od.Description";
				break;
			case TABLES_OPERATIONDESCRIPTIONS_GROUP_ID:
				queryBuilder.setTables(
						"OperationDescriptions od" +
						" join " +
						"OperationGroupsXRef ogx" +
						" on ogx.Speciality = od.Speciality and ogx.OpId = od.OpId" +
						" join " +
						"OperationGroups og" +
						" on og.Speciality = ogx.Speciality and og.GroupId = ogx.GroupId");
				// The _id in the URI is the OperationGroups row id, not a GroupId.
				queryBuilder.appendWhere("og._id=" + uri.getLastPathSegment() + " and od.Obsolete=0");
		        sortOrder = "od.Description";
				break;
			case TABLES_OPERATIONDESCRIPTIONS_SEARCH:
				// Only the table and order are fixed; the caller supplies the search selection.
				queryBuilder.setTables("OperationDescriptions od");
		        sortOrder = "od.Description";
				break;			
			case TABLES_OPERATIONDESCRIPTIONS_SUGGESTION_TEXT:
		        queryBuilder.setTables("OperationDescriptions od");
		        sortOrder = "od.Description";
				
				// Same speciality scoping as the hospital suggestions.
				String userSpeciality = AccountStore.getUserInfo(MobileTelterexApplication.instance).m_speciality;

				String [] columns = {
						"_id", 
						"_id AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA, 
						"Description AS " + SearchManager.SUGGEST_COLUMN_TEXT_1, 
				};

				// Three arguments in the order of the placeholders below: speciality, Obsolete
				// "0", then the wrapped search text from selectionArgs[0].
				String[] selectionArgs_new = new String[3];
				selectionArgs_new[0] = userSpeciality;
				selectionArgs_new[1] = "0";
				selectionArgs_new[2] = "%" + selectionArgs[0] + "%";
				String selection_new = "od.Speciality=? AND od.Obsolete=? AND od.Description LIKE ?";
				
				selectionArgs = selectionArgs_new;
				selection = selection_new;
				projection = columns;

				
				limit = uri.getQueryParameter("limit");
				
				break;
				
			case TABLES_OPERATIONGROUPMASTER:
				queryBuilder.setTables("OperativeGroupsMaster");
				break;
				
			case TABLES_OPERATIONGROUPMASTER_ID:
				queryBuilder.setTables("OperativeGroupsMaster");
				queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
				
			case TABLES_OPERATIONGROUP:
				queryBuilder.setTables("OperationGroups");
				// ROOT groups are hidden from the full list but can still be fetched by id through
				// OperationGroup/#.
				queryBuilder.appendWhere("Name != 'ROOT'");
				break;
				
			case TABLES_OPERATIONGROUP_ID:
				queryBuilder.setTables("OperationGroups");
				queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
				
			case TABLES_OPERATIONGROUP_OBR_ID:
				queryBuilder.setTables(
						"OperationGroups og" +
						" join " +
						"OperativeBodyRegions obr" + 
						" on obr.Speciality = og.Speciality and obr.OBRId = og.OBRId");
				// Lists the named groups of one body region, excluding its ROOT group.
				queryBuilder.appendWhere("og.Name!='ROOT' and obr._id=" + uri.getLastPathSegment());
				sortOrder = "og.Name";
				break;
				
			case TABLES_ASAGRADES:
				queryBuilder.setTables("AsaGrades");
				break;
				
			case TABLES_ASAGRADES_ID:
				queryBuilder.setTables("AsaGrades");
				queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
			case TABLES_CEPODS:
				queryBuilder.setTables("Cepod");
				break;
				
			case TABLES_CEPODS_ID:
				queryBuilder.setTables("Cepod");
				queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
				
			case TABLES_SUPERVISIONCODES:
				queryBuilder.setTables("Supervision");
				break;
				
			case TABLES_SUPERVISIONCODES_ID:
				queryBuilder.setTables("Supervision");
				queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
				
			case TABLES_COMPLICATIONS:
				queryBuilder.setTables("Complications");
				break;
				
			case TABLES_COMPLICATIONS_ID:
				queryBuilder.setTables("Complications");
				queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
			case TABLES_OPERATIONGROUPSXREF:
				queryBuilder.setTables("OperationGroupsXRef");
				break;
				
			case TABLES_OPERATIONGROUPSXREF_ID:
				queryBuilder.setTables("OperationGroupsXRef");
				queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
			case TABLES_SPECIALITIES:
				queryBuilder.setTables("Specialities");
				// The extra filter comes from Speciality.selection and applies only
				// to the full list, not to the id lookup.
				queryBuilder.appendWhere(Speciality.selection);
				break;
				
			case TABLES_SPECIALITIES_ID:
				queryBuilder.setTables("Specialities");
				queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
				break;

			case TABLES_OPERATIONPARTS:
				queryBuilder.setTables("OperationParts");
				groupBy = null;
				break;

			case TABLES_OPERATIONPARTSDICTIONARY_ID:
				queryBuilder.setTables("OperationPartsDictionary");
				queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
				
			case TABLES_OPERATIONPARTSDICTIONARY:
				queryBuilder.setTables("OperationPartsDictionary");
				break;

			// The last path segment of OperationPartDescriptions/OpId/# is an OperationDescriptions
			// _id, and the parts come back in DisplayOrder.
			case TABLES_OPERATIONPARTSDICTIONARY_OPID:
				// Joins parts to their dictionary entries and to the owning description, each on
				// Speciality plus the key column.
				queryBuilder.setTables(
						"OperationPartsDictionary opd" + 
						" join " +
						"OperationParts op" +
						" on opd.Speciality = op.Speciality and opd.PartId = op.PartId" +
						" join " +
						"OperationDescriptions od" +
						" on od.Speciality = op.Speciality and od.OpId = op.OpDescription"
						);
				queryBuilder.appendWhere("od._id=" + uri.getLastPathSegment());
				sortOrder = "op.DisplayOrder";
				groupBy = null;
				break;
				
			case TABLES_OPERATIONDIAGNOSISGROUPS:
				queryBuilder.setTables("OperationDiagnosisGroups");
				break;

			case TABLES_OPERATIONDIAGNOSISGROUPSXREF_GROUPID:
				// The _id in the URI is an OperationDiagnosisGroups row id; the joins through the
				// xref table return that group's diagnoses ordered by name.
				queryBuilder.setTables(
						"OperationDiagnosis od" +
						" join " +
						"OperationDiagnosisGroupsXref odx" +
						" on odx.Speciality = od.Speciality and odx.DiagId = od.DiagId" +
						" join " +
						"OperationDiagnosisGroups og" + 
						" on og.Speciality = odx.Speciality and og.GroupId = odx.GroupId");
				queryBuilder.appendWhere("og._id=" + uri.getLastPathSegment());
				sortOrder = "od.Name";
				break;

			case TABLES_OPERATIONDIAGNOSIS:
				// Aliased as od so a caller's selection can use od. column prefixes; the id case
				// below uses the bare table name.
				queryBuilder.setTables("OperationDiagnosis od");
				break;
				
			case TABLES_OPERATIONDIAGNOSIS_ID:
				queryBuilder.setTables("OperationDiagnosis");
				queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
				break;

			case TABLES_OPERATIONDIAGNOSIS_SEARCH:
				queryBuilder.setTables("OperationDiagnosis od");
		        sortOrder = "od.Name";
				break;			

			// Builds diagnosis suggestions the same way as the hospital case, matching on Name
			// within the user's speciality.
			case TABLES_OPERATIONDIAGNOSIS_SUGGESTION_TEXT:
		        queryBuilder.setTables("OperationDiagnosis od");
		        sortOrder = "od.Name";
				
				String us = AccountStore.getUserInfo(MobileTelterexApplication.instance).m_speciality;

				String [] columnsd = {
						"_id", 
						"_id AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA, 
						"Name AS " + SearchManager.SUGGEST_COLUMN_TEXT_1, 
				};

				String[] selectionArgs_del = new String[2];
				selectionArgs_del[0] = us;
				selectionArgs_del[1] = "%" + selectionArgs[0] + "%";
				String selection_del = "od.Speciality=? AND od.Name LIKE ?";
				
				selectionArgs = selectionArgs_del;
				selection = selection_del;
				projection = columnsd;

				
				limit = uri.getQueryParameter("limit");
				
				break;

				
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		// The database is chosen only after the switch, so an unknown URI throws before any
		// database is opened.
		SQLiteDatabase db = database != null ? database : dbHelper.getWritableDatabase();

		Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder, limit);

		if (getContext() != null) {
			// Registers the cursor for changes to this URI, so a notifyChange from delete, insert
			// or update on it reaches the cursor's observers.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
					  String[] selectionArgs) {
		SQLiteDatabase db = database != null ? database : dbHelper.getWritableDatabase();

		int result = 0;

		// Only Specialities rows can be updated; every other URI throws.
		switch(uriMatcher.match(uri)) {
			case TABLES_SPECIALITIES:
				// content://<authority>/Specialities
				result = db.update(
						"Specialities",
						values,
						selection,
						selectionArgs);
				break;
			case TABLES_SPECIALITIES_ID:
				// content://<authority>/Specialities/id
				result = db.update(
						"Specialities",
						values,
						"_id=" + uri.getLastPathSegment(),
						null);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		//notifying the changes
		if (getContext() != null) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return result;

	}
}
