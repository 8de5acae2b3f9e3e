/*
 * Builds speciality-specific XML for an operation record by dispatching on the record's Speciality
 * column. The static block fixes the shared date format to UTC and registers one writer per
 * speciality code. getPartsXml and getDateOfBirth are helpers that produce the parts fragment and
 * a formatted birth date.
 */
package app.telterex;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import app.sync.CatalogUtils;

import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;

/**
 * Defines utility methods for generating the XML payload specific to a speciality
 * implemented by a subclass
 */
public abstract class SpecialityHandler {
	/**
	 * Lookup is by exact, case-sensitive code; codes absent from the map get no XML.
	 */
	public static final HashMap<String, SpecialityHandler> specialities =
			new HashMap<String, SpecialityHandler>();
	public static final SimpleDateFormat dateFormat =
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS'Z'", Locale.US);

	static {
		// The pattern ends in a literal Z, so the time it writes must be UTC.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// One writer instance serves CardiacSur, PlasticSur, Urology and Vascular; each remaining
		// code gets its own writer with first argument 0 to 6.
		SpecialityHandler sharedHandler = new OperationRecordWriter(7, 0);

		specialities.put("CardiacSur", sharedHandler);
		specialities.put("GeneralSur", new OperationRecordWriter(0, 0));
		specialities.put("NeuroSurg", new OperationRecordWriter(1, 0));
		specialities.put("Ophth", new OperationRecordWriter(2, 0));
		specialities.put("OralandMax", new OperationRecordWriter(3, 0));
		specialities.put("Ortho", new OperationRecordWriter(4, 0));
		specialities.put("Otolaryngo", new OperationRecordWriter(5, 0));
		specialities.put("Paediatric", new OperationRecordWriter(6, 0));
		specialities.put("PlasticSur", sharedHandler);
		specialities.put("Urology", sharedHandler);
		specialities.put("Vascular", sharedHandler);
	}

	/**
	 * The cursor must already be positioned on the record's row.
	 */
	public abstract String buildXml(Cursor recordCursor, String registrationNumber,
			 ContentResolver contentResolver);

	/**
	 * Returns an empty string when the query yields no cursor or no rows; both cursors are closed
	 * after use.
	 */
	public static String getPartsXml(Uri recordUri, ContentResolver contentResolver) {
		StringBuffer xml = new StringBuffer();
		Uri partsUri = recordUri.buildUpon().appendPath("Parts").build();
		Cursor cursor = contentResolver.query(partsUri,
			DeviceIdProvider.partsColumns, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					Integer partId = CatalogUtils.getIntegerColumn(cursor, "PartId");
					Uri uri = CatalogUtils.buildUriWithInteger(
							new StringBuilder(),
							TablesContentProvider.operationPartDescriptionsUri, "/", partId);
					Cursor partCursor = contentResolver.query(uri,
							new String[] { "PartId" }, null, null, null);
					if (partCursor != null) {
						if (partCursor.moveToFirst()) {
							// Involvement comes from the parts row, while OPD comes from the
							// description row. For example, PartId 3 with involvement 1 appends
							// <parts><OPD>3</OPD><OPV>1</OPV></parts>.
							Integer involvement = CatalogUtils.getIntegerColumn(cursor, "PartInvolvement");
							xml.append(String.format("<parts><OPD>%d</OPD><OPV>%d</OPV></parts>",
									CatalogUtils.getIntegerColumn(partCursor, "PartId"),
									involvement));
						}
						partCursor.close();
					}
					// The loop advances even when no description row exists; without this step the
					// loop would never end.
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return xml.toString();
	}

	/**
	 * Returns null when the Speciality value, including null, has no registered handler.
	 */
	public static String getSpecialityXml(
			Cursor recordCursor, String registrationNumber, ContentResolver contentResolver) {
		String xml = null;
		String speciality = recordCursor.getString(recordCursor.getColumnIndex("Speciality"));
		SpecialityHandler specialityHandler = specialities.get(speciality);
		if (specialityHandler != null) {
			xml = specialityHandler.buildXml(recordCursor, registrationNumber, contentResolver);
		}
		return xml;
	}

	/**
	 * Treats the stored value as seconds and multiplies by 1000 for Date; for example, 86400
	 * formats as 1970-01-02T00:00:00.00Z whatever the device's time zone. Zero or a negative value
	 * gives null.
	 */
	public static String getDateOfBirth(Cursor cursor) {
		long dateOfBirth = cursor.getLong(
				cursor.getColumnIndex("DateOfBirth"));
		return dateOfBirth > 0 ? SpecialityHandler.dateFormat.format(
				new Date(1000L * dateOfBirth)) : null;
	}
}
