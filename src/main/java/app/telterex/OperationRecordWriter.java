/*
 * Serialises the operation row at a Cursor's current position into one flat XML record. The record
 * is wrapped in <NewRecords><db type="1"> and closed after a parts sub-document. buildXml picks
 * one of seven builders by the variant field. The builders share an opening run of tags, then fill
 * CP and P1..P6 (P7 in two of them) with speciality columns or literal zeros. Catalog rows held in
 * the operation (ASA grade, operation, hospital, consultant, supervision, CEPOD, diagnosis) become
 * catalog ids, or a GMNum string for the consultant, through single-row ContentResolver queries.
 * getPatientAge switches on the same variant field, so one value decides both the layout and the
 * age formula.
 */
package app.telterex;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Date;

import app.sync.CatalogUtils;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import net.lansaria.mobileelogbook.contentproviders.OperationsContentProvider;
import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;
import net.lansaria.mobileelogbook.contentproviders.UserSettingsContentProvider;
import android.text.TextUtils;

/**
 * Builds the XML export record of an operation. The speciality specific
 * fields (CP and P1..P7) depend on the variant.
 *
 * Each CatalogUtils.formatAndGet* call appends its formatted tag to the
 * buffer and returns the value of the named column for the next field.
 */
public final class OperationRecordWriter extends SpecialityHandler {

    /**
     * Drives both the builder chosen in buildXml and the age formula in getPatientAge. 0 to 6 pick
     * a speciality, and anything else, 7 included, takes buildPlainRecord and the default age
     * branch. The field is public and not final, so changing it after construction alters both
     * behaviours together.
     */
    public int variant;

    /**
     * Stores the value with no range check. An out-of-range value such as 9 reaches the default
     * case of buildXml and yields the plain record.
     */
    public OperationRecordWriter(int variant) {
        this.variant = variant;
    }

    public OperationRecordWriter(int variant, int unused) {
        // Values 1 to 7 pass through and anything else becomes 0. So 9 here gives general-surgery
        // records, whereas the one-argument constructor with 9 gives plain ones.
        this(variant >= 1 && variant <= 7 ? variant : 0);
    }

    @Override
    public final String buildXml(Cursor cursor, String userDetails,
            ContentResolver contentResolver) {
        // Variant 7 is let through by the two-argument constructor but has no case of its own. It
        // therefore falls to the default, as do negative values.
        switch (variant) {
        case 0:
            return buildGeneralRecord(cursor, userDetails, contentResolver);
        case 1:
            return buildNeurosurgicalRecord(cursor, userDetails, contentResolver);
        case 2:
            return buildOphthalmicRecord(cursor, userDetails, contentResolver);
        case 3:
            return buildOralRecord(cursor, userDetails, contentResolver);
        case 4:
            return buildOrthopaedicRecord(cursor, userDetails, contentResolver);
        case 5:
            return buildOtologicalRecord(cursor, userDetails, contentResolver);
        case 6:
            return buildPaediatricRecord(cursor, userDetails, contentResolver);
        default:
            return buildPlainRecord(cursor, userDetails, contentResolver);
        }
    }

    /** Reads one int column of the first row of the given uri; 0 when there is none. */
    private int queryInt(ContentResolver contentResolver, Uri uri, String column) {
        // Declared outside the try so the finally block can close whatever query returned.
        Cursor cur = null;
        try {
            cur = contentResolver.query(uri, new String[]{column}, null, null, null);
            // Only the requested column is projected. A null cursor or an empty result gives 0, so
            // callers cannot tell an absent row from a stored 0.
            return cur != null && cur.moveToFirst() ? cur.getInt(cur.getColumnIndex(column)) : 0;
        } finally {
            // Closing in finally releases the cursor even when getColumnIndex or getInt throws.
            if (cur != null) cur.close();
        }
    }

    /** AsaGrade row -> AsaGradeId; 0 when the row is null or missing. */
    private int resolveAsaGradeById(ContentResolver contentResolver, Integer asaGradeRow) {
        // A null row number skips the query entirely and gives 0, the same value queryInt returns
        // for an absent row.
        if (asaGradeRow == null) {
            return 0;
        }
        // The URI is built from asaGradesUri, a slash and the row number, so row 3 reads
        // AsaGradeId from asaGradesUri/3.
        return queryInt(contentResolver, CatalogUtils.buildUriWithInteger(new StringBuilder(),
                TablesContentProvider.asaGradesUri, "/", asaGradeRow), "AsaGradeId");
    }

    /** Operation row -> OpId; 0 when the row is null or missing. */
    private int resolveOperationById(ContentResolver contentResolver, Integer operationRow) {
        // Same null shortcut as the ASA lookup. The builders then write the resulting 0 into <OC>.
        if (operationRow == null) {
            return 0;
        }
        // Reads OpId of the addressed operationDescriptionsUri row. This is a catalog id, distinct
        // from the OpId column of the operation cursor written into <ID>.
        return queryInt(contentResolver, CatalogUtils.buildUriWithInteger(new StringBuilder(),
                TablesContentProvider.operationDescriptionsUri, "/", operationRow), "OpId");
    }

    /** Hospital row -> HospitalId; 0 when the row is null or missing. */
    private int resolveHospitalById(ContentResolver contentResolver, Integer hospitalRow) {
        if (hospitalRow == null) {
            return 0;
        }
        // Addresses hospitalsUri plus the row number; the HospitalId found goes into <HC>.
        return queryInt(contentResolver, CatalogUtils.buildUriWithInteger(new StringBuilder(),
                TablesContentProvider.hospitalsUri, "/", hospitalRow), "HospitalId");
    }

    /** Consultant row -> GMNum; "UNKNOWN" when the row is null or missing. */
    private String resolveConsultantGm(ContentResolver contentResolver, Integer consultantRow) {
        // This default is kept when the row is null or the cursor is null or empty. Unlike the id
        // resolvers, the result is a string, which the builders write with %s into <CO>.
        String consultantGm = "UNKNOWN";
        if (consultantRow != null) {
            Uri consultantUri = CatalogUtils.buildUriWithInteger(new StringBuilder(),
                    UserSettingsContentProvider.consultantsUri, "/", consultantRow);
            Cursor cur = null;
            try {
                // Queried inline rather than through queryInt because the column is read as text,
                // not as an int.
                cur = contentResolver.query(consultantUri, new String[]{"GMNum"}, null, null, null);
                if (cur != null && cur.moveToFirst()) {
                    // Whatever text the GMNum column holds replaces the default as it is.
                    consultantGm = cur.getString(cur.getColumnIndex("GMNum"));
                }
            } finally {
                if (cur != null) cur.close();
            }
        }
        return consultantGm;
    }

    /** Supervision row -> SupervisionId; 0 when the row is null or missing. */
    private int resolveSupervisionById(ContentResolver contentResolver, Integer supervisionRow) {
        if (supervisionRow == null) {
            return 0;
        }
        // The resolved SupervisionId is formatted into <SU> by the next link of each chain.
        return queryInt(contentResolver, CatalogUtils.buildUriWithInteger(new StringBuilder(),
                TablesContentProvider.supervisionCodesUri, "/", supervisionRow), "SupervisionId");
    }

    /** Cepod row -> CepodId; 0 when the row is null or missing. */
    private int resolveCepodById(ContentResolver contentResolver, Integer cepodRow) {
        if (cepodRow == null) {
            return 0;
        }
        // The CepodId found here becomes the argument of the <CE> format in the builders that look
        // it up.
        return queryInt(contentResolver, CatalogUtils.buildUriWithInteger(new StringBuilder(),
                TablesContentProvider.cepodsUri, "/", cepodRow), "CepodId");
    }

    /** Diagnosis row -> DiagId; 0 when the row is null or missing. */
    private int resolveDiagnosisById(ContentResolver contentResolver, Integer diagnosisRow) {
        if (diagnosisRow == null) {
            return 0;
        }
        // Used only by the paediatric builder; its result is written to P6.
        return queryInt(contentResolver, CatalogUtils.buildUriWithInteger(new StringBuilder(),
                TablesContentProvider.operationDiagnosisUri, "/", diagnosisRow), "DiagId");
    }

    /** parts sub-document, appended unconditionally as the last thing. */
    private void appendTail(StringBuffer sb, Cursor cursor,
            ContentResolver contentResolver) {
        // The parts sub-document is keyed by the operation's _id, appended to
        // OperationsContentProvider.CONTENT_URI after a slash. Whatever getPartsXml returns is
        // inserted unchanged.
        sb.append(SpecialityHandler.getPartsXml(
                Uri.parse(OperationsContentProvider.CONTENT_URI + "/"
                        + cursor.getInt(cursor.getColumnIndex("_id"))),
                contentResolver));
        // Closes the two elements each builder opens in its StringBuffer constructor. appendTail
        // must therefore be the final write, after every P tag.
        sb.append("</db></NewRecords>");
    }

    /** getColumnName -> index -> yes/no -> {@code <TAG>%s</TAG>}. */
    private void appendYesNoScalar(StringBuffer sb, Cursor cursor,
            String columnName, String tag) {
        // Any nonzero value, negative ones included, becomes True; only 0 gives False. The tag is
        // concatenated into the format string, so it must not contain a percent sign.
        int value = cursor.getInt(cursor.getColumnIndex(columnName));
        sb.append(String.format("<" + tag + ">%s</" + tag + ">",
                value == 0 ? "False" : "True"));
    }

    /** Variant 0: general surgery. */
    private String buildGeneralRecord(Cursor cursor, String userDetails,
            ContentResolver contentResolver) {
        // Every later append goes into this one buffer, including those made inside CatalogUtils
        // calls. Call order is therefore tag order.
        StringBuffer sb = new StringBuffer("<NewRecords><db type=\"1\">");
        // The inner call runs before the outer append, so anything it writes to sb lands before
        // <SP>. The Speciality value it returns is what <SP> wraps.
        sb.append(String.format("<SP>%s</SP>", CatalogUtils.formatAndGetString("<ID>%s</ID>",
                new Object[]{cursor.getString(cursor.getColumnIndex("OpId"))}, sb,
                cursor, "Speciality")));
        // <CT> and <MD> are both built from CreateDateTime. They are scaled by 1000, like the
        // seconds-to-milliseconds step getPatientAge applies to OperationDate, and rendered with
        // the inherited dateFormat.
        sb.append(String.format("<CT>%s</CT>",
                dateFormat.format(new Date(
                        CatalogUtils.getScaledLong(cursor, "CreateDateTime", 1000L)))));
        sb.append(String.format("<MD>%s</MD>",
                dateFormat.format(new Date(
                        CatalogUtils.getScaledLong(cursor, "CreateDateTime", 1000L)))));
        // userDetails is HTML-encoded so characters such as < and & cannot break the XML.
        // PatientId, notes, complications and intra-op details get the same treatment below.
        sb.append(String.format("<UD>%s</UD>", TextUtils.htmlEncode(userDetails)));
        sb.append(String.format("<OD>%s</OD>", dateFormat.format(new Date(
                CatalogUtils.getScaledLong(cursor, "OperationDate", 1000L)))));
        sb.append(String.format("<HN>%s</HN>",
                TextUtils.htmlEncode(cursor.getString(cursor.getColumnIndex("PatientId")))));
        appendYesNoScalar(sb, cursor, "Private", "PV");
        // %f prints the BigDecimal age with six decimals in the default locale, so 5.583 becomes
        // 5.583000.
        sb.append(String.format("<PA>%f</PA>", getPatientAge(cursor)));
        // <BT> is optional and is omitted when getDateOfBirth returns null, so the tags after PA
        // do not sit at a fixed position.
        String birthDate = SpecialityHandler.getDateOfBirth(cursor);
        if (birthDate != null) {
            sb.append(String.format("<BT>%s</BT>", birthDate));
        }
        // The ASA grade is resolved outside the chain because PA and BT are already written. Its
        // id is then ready for the <AG> format below.
        int asaGrade = resolveAsaGradeById(contentResolver,
                CatalogUtils.getIntegerColumn(cursor, "AsaGrade"));
        // Each link formats the value resolved in the previous link and hands the next column's
        // row to its resolver. AG gets the grade, OC the operation id, HC the hospital id, CO the
        // GMNum, SU the supervision id and CE the CEPOD id. Swapping any two links shifts every
        // later tag.
        int operation = resolveOperationById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<AG>%d</AG>", new Object[]{asaGrade}, sb, cursor, "Operation"));
        int hospital = resolveHospitalById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<OC>%d</OC>", new Object[]{operation}, sb, cursor, "Hospital"));
        String consultantGm = resolveConsultantGm(contentResolver, CatalogUtils.formatAndGetInteger(
                "<HC>%d</HC>", new Object[]{hospital}, sb, cursor, "Consultant"));
        int supervision = resolveSupervisionById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<CO>%s</CO>", new Object[]{consultantGm}, sb, cursor, "Supervision"));
        int cepod = resolveCepodById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<SU>%d</SU>", new Object[]{supervision}, sb, cursor, "Cepod"));
        // Notes is the last column of the chain and comes back as text, so no resolver wraps this
        // call.
        String notes = CatalogUtils.formatAndGetString("<CE>%d</CE>",
                new Object[]{cepod}, sb, cursor, "Notes");
        // Notes is encoded before being formatted into <NT>, and a null note gives an empty
        // element.
        String complications = CatalogUtils.formatAndGetString("<NT>%s</NT>",
                new Object[]{notes == null ? "" : TextUtils.htmlEncode(notes)}, sb, cursor,
                "Complications");
        // The encoded text both fills <CM> and decides CP. For example, "a<b" becomes "a&lt;b" and
        // gives True, while null or empty gives an empty <CM> and False.
        String escapedComplications = complications == null ? ""
                : TextUtils.htmlEncode(complications);
        String hasComplications = escapedComplications.length() > 0 ? "True" : "False";
        sb.append(String.format("<CM>%s</CM>", escapedComplications));
        // <CP> is formatted while the first speciality column is read, so each flag lands one tag
        // after the call that fetched it. P1 carries laparoscopy, P2 emergency, P3 time of day, P4
        // fatal outcome and P5 complications.
        Integer laparoscopy = CatalogUtils.formatAndGetInteger("<CP>%s</CP>",
                new Object[]{hasComplications}, sb, cursor, "General_Laparoscopy");
        // A null column value is passed as 0, so %d always receives an int.
        Integer emergency = CatalogUtils.formatAndGetInteger("<P1>%d</P1>",
                new Object[]{laparoscopy == null ? 0 : laparoscopy.intValue()}, sb, cursor,
                "General_Emergency");
        Integer timeOfDay = CatalogUtils.formatAndGetInteger("<P2>%d</P2>",
                new Object[]{emergency == null ? 0 : emergency.intValue()}, sb, cursor,
                "General_TimeOfDay");
        Integer fatalOutcome = CatalogUtils.formatAndGetInteger("<P3>%d</P3>",
                new Object[]{timeOfDay == null ? 0 : timeOfDay.intValue()}, sb, cursor,
                "General_FatalOutcome");
        Integer generalComplications = CatalogUtils.formatAndGetInteger("<P4>%d</P4>",
                new Object[]{fatalOutcome == null ? 0 : fatalOutcome.intValue()}, sb, cursor,
                "General_Complications");
        // The last integer of the chain has no following call to format it, so it is appended
        // directly.
        sb.append(String.format("<P5>%d</P5>",
                Integer.valueOf(generalComplications == null ? 0 : generalComplications.intValue())));
        // P6 is always the literal 0. This call serves to fetch IntraOpDetails for P7.
        String intraOpDetails = CatalogUtils.formatAndGetString("<P6>%s</P6>",
                new Object[]{"0"}, sb, cursor, "General_IntraOpDetails");
        // P7 is the one free-text speciality tag of this variant. It is encoded, and empty when
        // the column is null.
        sb.append(String.format("<P7>%s</P7>",
                intraOpDetails != null ? TextUtils.htmlEncode(intraOpDetails) : ""));
        appendTail(sb, cursor, contentResolver);
        return sb.toString();
    }

    /** Variant 1: neurosurgery. */
    private String buildNeurosurgicalRecord(Cursor cursor, String userDetails,
            ContentResolver contentResolver) {
        StringBuffer sb = new StringBuffer("<NewRecords><db type=\"1\">");
        sb.append(String.format("<SP>%s</SP>", CatalogUtils.formatAndGetString("<ID>%s</ID>",
                new Object[]{cursor.getString(cursor.getColumnIndex("OpId"))}, sb,
                cursor, "Speciality")));
        sb.append(String.format("<CT>%s</CT>",
                dateFormat.format(new Date(
                        CatalogUtils.getScaledLong(cursor, "CreateDateTime", 1000L)))));
        sb.append(String.format("<MD>%s</MD>",
                dateFormat.format(new Date(
                        CatalogUtils.getScaledLong(cursor, "CreateDateTime", 1000L)))));
        sb.append(String.format("<UD>%s</UD>", TextUtils.htmlEncode(userDetails)));
        sb.append(String.format("<OD>%s</OD>", dateFormat.format(new Date(
                CatalogUtils.getScaledLong(cursor, "OperationDate", 1000L)))));
        sb.append(String.format("<HN>%s</HN>",
                TextUtils.htmlEncode(cursor.getString(cursor.getColumnIndex("PatientId")))));
        appendYesNoScalar(sb, cursor, "Private", "PV");
        // No <BT> is written in this variant. The age is the argument that formats <PA> while the
        // AsaGrade row is fetched, so PA directly follows PV.
        int asaGrade = resolveAsaGradeById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<PA>%f</PA>", new Object[]{getPatientAge(cursor)}, sb, cursor, "AsaGrade"));
        int operation = resolveOperationById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<AG>%d</AG>", new Object[]{asaGrade}, sb, cursor, "Operation"));
        int hospital = resolveHospitalById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<OC>%d</OC>", new Object[]{operation}, sb, cursor, "Hospital"));
        String consultantGm = resolveConsultantGm(contentResolver, CatalogUtils.formatAndGetInteger(
                "<HC>%d</HC>", new Object[]{hospital}, sb, cursor, "Consultant"));
        int supervision = resolveSupervisionById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<CO>%s</CO>", new Object[]{consultantGm}, sb, cursor, "Supervision"));
        int cepod = resolveCepodById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<SU>%d</SU>", new Object[]{supervision}, sb, cursor, "Cepod"));
        // From here to <CM> the chain and the complications handling match the general record.
        String notes = CatalogUtils.formatAndGetString("<CE>%d</CE>",
                new Object[]{cepod}, sb, cursor, "Notes");
        String complications = CatalogUtils.formatAndGetString("<NT>%s</NT>",
                new Object[]{notes == null ? "" : TextUtils.htmlEncode(notes)}, sb, cursor,
                "Complications");
        String escapedComplications = complications == null ? ""
                : TextUtils.htmlEncode(complications);
        String hasComplications = escapedComplications.length() > 0 ? "True" : "False";
        sb.append(String.format("<CM>%s</CM>", escapedComplications));
        // Same one-tag offset as the general record: P1 microscope, P2 endoscope, P3 image
        // guidance and P4 spinal fixation, each null printed as 0.
        Integer microscope = CatalogUtils.formatAndGetInteger("<CP>%s</CP>",
                new Object[]{hasComplications}, sb, cursor, "Neuro_Microscope");
        Integer endoscope = CatalogUtils.formatAndGetInteger("<P1>%d</P1>",
                new Object[]{microscope == null ? 0 : microscope.intValue()}, sb, cursor,
                "Neuro_Endoscope");
        Integer imageGuidance = CatalogUtils.formatAndGetInteger("<P2>%d</P2>",
                new Object[]{endoscope == null ? 0 : endoscope.intValue()}, sb, cursor,
                "Neuro_ImageGuidance");
        Integer spinalFixation = CatalogUtils.formatAndGetInteger("<P3>%d</P3>",
                new Object[]{imageGuidance == null ? 0 : imageGuidance.intValue()}, sb, cursor,
                "Neuro_SpinalFixation");
        sb.append(String.format("<P4>%d</P4>",
                Integer.valueOf(spinalFixation == null ? 0 : spinalFixation.intValue())));
        // P5 and P6 are constant zeros in the neurosurgical layout.
        sb.append(String.format("<P5>%s</P5>", "0"));
        sb.append(String.format("<P6>%s</P6>", "0"));
        // Only a stored 1 gives True, so 2 or -1 give False. This differs from appendYesNoScalar,
        // where any nonzero value is True.
        sb.append(String.format("<P7>%s</P7>",
                cursor.getInt(cursor.getColumnIndex("Neuro_MinimalAccess")) == 1 ? "True" : "False"));
        appendTail(sb, cursor, contentResolver);
        return sb.toString();
    }

    /** Variant 2: ophthalmology. */
    private String buildOphthalmicRecord(Cursor cursor, String userDetails,
            ContentResolver contentResolver) {
        StringBuffer sb = new StringBuffer("<NewRecords><db type=\"1\">");
        sb.append(String.format("<SP>%s</SP>", CatalogUtils.formatAndGetString("<ID>%s</ID>",
                new Object[]{cursor.getString(cursor.getColumnIndex("OpId"))}, sb,
                cursor, "Speciality")));
        sb.append(String.format("<CT>%s</CT>",
                dateFormat.format(new Date(
                        CatalogUtils.getScaledLong(cursor, "CreateDateTime", 1000L)))));
        sb.append(String.format("<MD>%s</MD>",
                dateFormat.format(new Date(
                        CatalogUtils.getScaledLong(cursor, "CreateDateTime", 1000L)))));
        sb.append(String.format("<UD>%s</UD>", TextUtils.htmlEncode(userDetails)));
        sb.append(String.format("<OD>%s</OD>", dateFormat.format(new Date(
                CatalogUtils.getScaledLong(cursor, "OperationDate", 1000L)))));
        sb.append(String.format("<HN>%s</HN>",
                TextUtils.htmlEncode(cursor.getString(cursor.getColumnIndex("PatientId")))));
        appendYesNoScalar(sb, cursor, "Private", "PV");
        // Age and optional birth date are written as in the general record, before any catalog
        // lookup.
        sb.append(String.format("<PA>%f</PA>", getPatientAge(cursor)));
        String birthDate = SpecialityHandler.getDateOfBirth(cursor);
        if (birthDate != null) {
            sb.append(String.format("<BT>%s</BT>", birthDate));
        }
        // The ASA grade is not consulted for this variant, and <AG> is always 0.
        sb.append("<AG>0</AG>");
        // The value is autoboxed from getInt, so it is never null and resolveOperationById always
        // queries here, even for row 0.
        Integer operationRow = cursor.getInt(cursor.getColumnIndex("Operation"));
        int operation = resolveOperationById(contentResolver, operationRow);
        int hospital = resolveHospitalById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<OC>%d</OC>", new Object[]{operation}, sb, cursor, "Hospital"));
        String consultantGm = resolveConsultantGm(contentResolver, CatalogUtils.formatAndGetInteger(
                "<HC>%d</HC>", new Object[]{hospital}, sb, cursor, "Consultant"));
        // The supervision row returned here is resolved and then written on its own as <SU>. No
        // CEPOD lookup follows, and <CE> is a constant 0.
        int supervision = resolveSupervisionById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<CO>%s</CO>", new Object[]{consultantGm}, sb, cursor, "Supervision"));
        sb.append(String.format("<SU>%d</SU>", Integer.valueOf(supervision)));
        sb.append("<CE>0</CE>");
        // Read straight from the cursor because no chain call precedes <NT> in this layout.
        String notes = cursor.getString(cursor.getColumnIndex("Notes"));
        String complications = CatalogUtils.formatAndGetString("<NT>%s</NT>",
                new Object[]{notes == null ? "" : TextUtils.htmlEncode(notes)}, sb, cursor,
                "Complications");
        String escapedComplications = complications == null ? ""
                : TextUtils.htmlEncode(complications);
        String hasComplications = escapedComplications.length() > 0 ? "True" : "False";
        sb.append(String.format("<CM>%s</CM>", escapedComplications));
        // CP is appended directly and P1 is a constant zero. The eye surgery details column is
        // therefore fetched by the P2 call and lands in P3.
        sb.append(String.format("<CP>%s</CP>", hasComplications));
        sb.append(String.format("<P1>%s</P1>", "0"));
        Integer eyeSurgeryDetails = CatalogUtils.formatAndGetInteger("<P2>%s</P2>",
                new Object[]{"0"}, sb, cursor, "Ophth_EyeSurgeryDetails");
        // A null value prints 0. With %s the Integer's own text is written, which matches what %d
        // would give.
        sb.append(String.format("<P3>%s</P3>",
                eyeSurgeryDetails == null ? Integer.valueOf(0) : eyeSurgeryDetails));
        // P4 to P6 are constant zeros, and no P7 is written.
        sb.append(String.format("<P4>%s</P4>", "0"));
        sb.append(String.format("<P5>%s</P5>", "0"));
        sb.append(String.format("<P6>%s</P6>", "0"));
        appendTail(sb, cursor, contentResolver);
        return sb.toString();
    }

    /** Variant 3: oral surgery. */
    private String buildOralRecord(Cursor cursor, String userDetails,
            ContentResolver contentResolver) {
        StringBuffer sb = new StringBuffer("<NewRecords><db type=\"1\">");
        sb.append(String.format("<SP>%s</SP>", CatalogUtils.formatAndGetString("<ID>%s</ID>",
                new Object[]{cursor.getString(cursor.getColumnIndex("OpId"))}, sb,
                cursor, "Speciality")));
        sb.append(String.format("<CT>%s</CT>",
                dateFormat.format(new Date(
                        CatalogUtils.getScaledLong(cursor, "CreateDateTime", 1000L)))));
        sb.append(String.format("<MD>%s</MD>",
                dateFormat.format(new Date(
                        CatalogUtils.getScaledLong(cursor, "CreateDateTime", 1000L)))));
        sb.append(String.format("<UD>%s</UD>", TextUtils.htmlEncode(userDetails)));
        sb.append(String.format("<OD>%s</OD>", dateFormat.format(new Date(
                CatalogUtils.getScaledLong(cursor, "OperationDate", 1000L)))));
        sb.append(String.format("<HN>%s</HN>",
                TextUtils.htmlEncode(cursor.getString(cursor.getColumnIndex("PatientId")))));
        appendYesNoScalar(sb, cursor, "Private", "PV");
        sb.append(String.format("<PA>%f</PA>", getPatientAge(cursor)));
        String birthDate = SpecialityHandler.getDateOfBirth(cursor);
        if (birthDate != null) {
            sb.append(String.format("<BT>%s</BT>", birthDate));
        }
        // ASA handling matches the general record, because PA and BT precede it here as well.
        int asaGrade = resolveAsaGradeById(contentResolver,
                CatalogUtils.getIntegerColumn(cursor, "AsaGrade"));
        int operation = resolveOperationById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<AG>%d</AG>", new Object[]{asaGrade}, sb, cursor, "Operation"));
        int hospital = resolveHospitalById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<OC>%d</OC>", new Object[]{operation}, sb, cursor, "Hospital"));
        String consultantGm = resolveConsultantGm(contentResolver, CatalogUtils.formatAndGetInteger(
                "<HC>%d</HC>", new Object[]{hospital}, sb, cursor, "Consultant"));
        int supervision = resolveSupervisionById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<CO>%s</CO>", new Object[]{consultantGm}, sb, cursor, "Supervision"));
        int cepod = resolveCepodById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<SU>%d</SU>", new Object[]{supervision}, sb, cursor, "Cepod"));
        String notes = CatalogUtils.formatAndGetString("<CE>%d</CE>",
                new Object[]{cepod}, sb, cursor, "Notes");
        String complications = CatalogUtils.formatAndGetString("<NT>%s</NT>",
                new Object[]{notes == null ? "" : TextUtils.htmlEncode(notes)}, sb, cursor,
                "Complications");
        String escapedComplications = complications == null ? ""
                : TextUtils.htmlEncode(complications);
        String hasComplications = escapedComplications.length() > 0 ? "True" : "False";
        sb.append(String.format("<CM>%s</CM>", escapedComplications));
        // Only two oral columns exist: P1 carries sedation and P2 the sedationist, each with null
        // printed as 0.
        Integer sedation = CatalogUtils.formatAndGetInteger("<CP>%s</CP>",
                new Object[]{hasComplications}, sb, cursor, "Oral_Sedation");
        Integer sedationist = CatalogUtils.formatAndGetInteger("<P1>%d</P1>",
                new Object[]{sedation == null ? 0 : sedation.intValue()}, sb, cursor,
                "Oral_Sedationist");
        sb.append(String.format("<P2>%d</P2>",
                Integer.valueOf(sedationist == null ? 0 : sedationist.intValue())));
        // P3 to P6 are constant zeros.
        sb.append(String.format("<P3>%s</P3>", "0"));
        sb.append(String.format("<P4>%s</P4>", "0"));
        sb.append(String.format("<P5>%s</P5>", "0"));
        sb.append(String.format("<P6>%s</P6>", "0"));
        appendTail(sb, cursor, contentResolver);
        return sb.toString();
    }

    /** Variant 4: orthopaedics; P1..P4 are the ortho flags. */
    private String buildOrthopaedicRecord(Cursor cursor, String userDetails,
            ContentResolver contentResolver) {
        StringBuffer sb = new StringBuffer("<NewRecords><db type=\"1\">");
        sb.append(String.format("<SP>%s</SP>", CatalogUtils.formatAndGetString("<ID>%s</ID>",
                new Object[]{cursor.getString(cursor.getColumnIndex("OpId"))}, sb,
                cursor, "Speciality")));
        sb.append(String.format("<CT>%s</CT>",
                dateFormat.format(new Date(
                        CatalogUtils.getScaledLong(cursor, "CreateDateTime", 1000L)))));
        sb.append(String.format("<MD>%s</MD>",
                dateFormat.format(new Date(
                        CatalogUtils.getScaledLong(cursor, "CreateDateTime", 1000L)))));
        sb.append(String.format("<UD>%s</UD>", TextUtils.htmlEncode(userDetails)));
        sb.append(String.format("<OD>%s</OD>", dateFormat.format(new Date(
                CatalogUtils.getScaledLong(cursor, "OperationDate", 1000L)))));
        sb.append(String.format("<HN>%s</HN>",
                TextUtils.htmlEncode(cursor.getString(cursor.getColumnIndex("PatientId")))));
        appendYesNoScalar(sb, cursor, "Private", "PV");
        // Like the neurosurgical layout: no <BT>, and PA is formatted by the call that fetches
        // AsaGrade.
        int asaGrade = resolveAsaGradeById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<PA>%f</PA>", new Object[]{getPatientAge(cursor)}, sb, cursor, "AsaGrade"));
        int operation = resolveOperationById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<AG>%d</AG>", new Object[]{asaGrade}, sb, cursor, "Operation"));
        int hospital = resolveHospitalById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<OC>%d</OC>", new Object[]{operation}, sb, cursor, "Hospital"));
        String consultantGm = resolveConsultantGm(contentResolver, CatalogUtils.formatAndGetInteger(
                "<HC>%d</HC>", new Object[]{hospital}, sb, cursor, "Consultant"));
        int supervision = resolveSupervisionById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<CO>%s</CO>", new Object[]{consultantGm}, sb, cursor, "Supervision"));
        int cepod = resolveCepodById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<SU>%d</SU>", new Object[]{supervision}, sb, cursor, "Cepod"));
        String notes = CatalogUtils.formatAndGetString("<CE>%d</CE>",
                new Object[]{cepod}, sb, cursor, "Notes");
        String complications = CatalogUtils.formatAndGetString("<NT>%s</NT>",
                new Object[]{notes == null ? "" : TextUtils.htmlEncode(notes)}, sb, cursor,
                "Complications");
        String escapedComplications = complications == null ? ""
                : TextUtils.htmlEncode(complications);
        String hasComplications = escapedComplications.length() > 0 ? "True" : "False";
        sb.append(String.format("<CM>%s</CM>", escapedComplications));
        // CP is written directly, so the ortho flags below are read without any chain.
        sb.append(String.format("<CP>%s</CP>", hasComplications));
        // Each ortho flag is reduced to the text 0 or 1. Zero stays 0 and any other stored value,
        // such as 2, becomes 1.
        String pbaNo = cursor.getInt(cursor.getColumnIndex("Ortho_PBA")) == 0 ? "0" : "1";
        sb.append(String.format("<P1>%s</P1>",
                pbaNo));
        String pbaEwtr = cursor.getInt(cursor.getColumnIndex("Ortho_EWTR")) == 0 ? "0" : "1";
        sb.append(String.format("<P2>%s</P2>",
                pbaEwtr));
        String pbaOutOfHours = cursor.getInt(cursor.getColumnIndex("Ortho_OutOfHours")) == 0 ? "0" : "1";
        sb.append(String.format("<P3>%s</P3>",
                pbaOutOfHours));
        String pbaNhs = cursor.getInt(cursor.getColumnIndex("Ortho_NHS")) == 0 ? "0" : "1";
        sb.append(String.format("<P4>%s</P4>",
                pbaNhs));
        // P5 and P6 are constant zeros; P1..P4 hold the four flags.
        sb.append(String.format("<P5>%s</P5>", "0"));
        sb.append(String.format("<P6>%s</P6>", "0"));
        appendTail(sb, cursor, contentResolver);
        return sb.toString();
    }

    /** Variant 5: otology. */
    private String buildOtologicalRecord(Cursor cursor, String userDetails,
            ContentResolver contentResolver) {
        StringBuffer sb = new StringBuffer("<NewRecords><db type=\"1\">");
        sb.append(String.format("<SP>%s</SP>", CatalogUtils.formatAndGetString("<ID>%s</ID>",
                new Object[]{cursor.getString(cursor.getColumnIndex("OpId"))}, sb,
                cursor, "Speciality")));
        sb.append(String.format("<CT>%s</CT>",
                dateFormat.format(new Date(
                        CatalogUtils.getScaledLong(cursor, "CreateDateTime", 1000L)))));
        sb.append(String.format("<MD>%s</MD>",
                dateFormat.format(new Date(
                        CatalogUtils.getScaledLong(cursor, "CreateDateTime", 1000L)))));
        sb.append(String.format("<UD>%s</UD>", TextUtils.htmlEncode(userDetails)));
        sb.append(String.format("<OD>%s</OD>", dateFormat.format(new Date(
                CatalogUtils.getScaledLong(cursor, "OperationDate", 1000L)))));
        sb.append(String.format("<HN>%s</HN>",
                TextUtils.htmlEncode(cursor.getString(cursor.getColumnIndex("PatientId")))));
        appendYesNoScalar(sb, cursor, "Private", "PV");
        int asaGrade = resolveAsaGradeById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<PA>%f</PA>", new Object[]{getPatientAge(cursor)}, sb, cursor, "AsaGrade"));
        int operation = resolveOperationById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<AG>%d</AG>", new Object[]{asaGrade}, sb, cursor, "Operation"));
        int hospital = resolveHospitalById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<OC>%d</OC>", new Object[]{operation}, sb, cursor, "Hospital"));
        String consultantGm = resolveConsultantGm(contentResolver, CatalogUtils.formatAndGetInteger(
                "<HC>%d</HC>", new Object[]{hospital}, sb, cursor, "Consultant"));
        int supervision = resolveSupervisionById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<CO>%s</CO>", new Object[]{consultantGm}, sb, cursor, "Supervision"));
        int cepod = resolveCepodById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<SU>%d</SU>", new Object[]{supervision}, sb, cursor, "Cepod"));
        String notes = CatalogUtils.formatAndGetString("<CE>%d</CE>",
                new Object[]{cepod}, sb, cursor, "Notes");
        String complications = CatalogUtils.formatAndGetString("<NT>%s</NT>",
                new Object[]{notes == null ? "" : TextUtils.htmlEncode(notes)}, sb, cursor,
                "Complications");
        String escapedComplications = complications == null ? ""
                : TextUtils.htmlEncode(complications);
        String hasComplications = escapedComplications.length() > 0 ? "True" : "False";
        sb.append(String.format("<CM>%s</CM>", escapedComplications));
        // Oto_Side is the only otology column. It is fetched by the CP call and written to P1,
        // with null printed as 0.
        Integer side = CatalogUtils.formatAndGetInteger("<CP>%s</CP>",
                new Object[]{hasComplications}, sb, cursor, "Oto_Side");
        sb.append(String.format("<P1>%d</P1>", Integer.valueOf(side == null ? 0 : side.intValue())));
        // P2 to P4 go through %d and P5, P6 through %s; either way the text written is 0.
        sb.append(String.format("<P2>%d</P2>", Integer.valueOf(0)));
        sb.append(String.format("<P3>%d</P3>", Integer.valueOf(0)));
        sb.append(String.format("<P4>%d</P4>", Integer.valueOf(0)));
        sb.append(String.format("<P5>%s</P5>", "0"));
        sb.append(String.format("<P6>%s</P6>", "0"));
        appendTail(sb, cursor, contentResolver);
        return sb.toString();
    }

    /** Variant 6: paediatrics; the age is written with eight decimals. */
    private String buildPaediatricRecord(Cursor cursor, String userDetails,
            ContentResolver contentResolver) {
        StringBuffer sb = new StringBuffer("<NewRecords><db type=\"1\">");
        sb.append(String.format("<SP>%s</SP>", CatalogUtils.formatAndGetString("<ID>%s</ID>",
                new Object[]{cursor.getString(cursor.getColumnIndex("OpId"))}, sb,
                cursor, "Speciality")));
        sb.append(String.format("<CT>%s</CT>",
                dateFormat.format(new Date(
                        CatalogUtils.getScaledLong(cursor, "CreateDateTime", 1000L)))));
        sb.append(String.format("<MD>%s</MD>",
                dateFormat.format(new Date(
                        CatalogUtils.getScaledLong(cursor, "CreateDateTime", 1000L)))));
        sb.append(String.format("<UD>%s</UD>", TextUtils.htmlEncode(userDetails)));
        sb.append(String.format("<OD>%s</OD>", dateFormat.format(new Date(
                CatalogUtils.getScaledLong(cursor, "OperationDate", 1000L)))));
        sb.append(String.format("<HN>%s</HN>",
                TextUtils.htmlEncode(cursor.getString(cursor.getColumnIndex("PatientId")))));
        appendYesNoScalar(sb, cursor, "Private", "PV");
        // For variant 6, getPatientAge returns scale 8, so this pattern prints exactly eight
        // decimals, such as 2.29166667. The text uses the default locale's decimal separator and
        // reaches <PA> through %s.
        String age = new DecimalFormat("0.00000000").format(getPatientAge(cursor));
        int asaGrade = resolveAsaGradeById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<PA>%s</PA>", new Object[]{age}, sb, cursor, "AsaGrade"));
        int operation = resolveOperationById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<AG>%d</AG>", new Object[]{asaGrade}, sb, cursor, "Operation"));
        int hospital = resolveHospitalById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<OC>%d</OC>", new Object[]{operation}, sb, cursor, "Hospital"));
        String consultantGm = resolveConsultantGm(contentResolver, CatalogUtils.formatAndGetInteger(
                "<HC>%d</HC>", new Object[]{hospital}, sb, cursor, "Consultant"));
        int supervision = resolveSupervisionById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<CO>%s</CO>", new Object[]{consultantGm}, sb, cursor, "Supervision"));
        int cepod = resolveCepodById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<SU>%d</SU>", new Object[]{supervision}, sb, cursor, "Cepod"));
        String notes = CatalogUtils.formatAndGetString("<CE>%d</CE>",
                new Object[]{cepod}, sb, cursor, "Notes");
        String complications = CatalogUtils.formatAndGetString("<NT>%s</NT>",
                new Object[]{notes == null ? "" : TextUtils.htmlEncode(notes)}, sb, cursor,
                "Complications");
        String escapedComplications = complications == null ? ""
                : TextUtils.htmlEncode(complications);
        String hasComplications = escapedComplications.length() > 0 ? "True" : "False";
        sb.append(String.format("<CM>%s</CM>", escapedComplications));
        // P1 carries gestation and P2 laparoscopy. Each Integer is passed as it is, with null
        // replaced by 0.
        Integer gestation = CatalogUtils.formatAndGetInteger("<CP>%s</CP>",
                new Object[]{hasComplications}, sb, cursor, "Paed_Gestation");
        Integer laparoscopy = CatalogUtils.formatAndGetInteger("<P1>%d</P1>",
                new Object[]{gestation == null ? Integer.valueOf(0) : gestation}, sb, cursor,
                "Paed_Laparoscopy");
        sb.append(String.format("<P2>%d</P2>", laparoscopy == null ? Integer.valueOf(0) : laparoscopy));
        // P3 and P4 are constant zeros.
        sb.append(String.format("<P3>%s</P3>", "0"));
        sb.append(String.format("<P4>%s</P4>", "0"));
        // P5 is the literal 0 while this call fetches the primary diagnosis row. Its DiagId, 0 for
        // a null or absent row, goes to P6.
        int diagnosis = resolveDiagnosisById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<P5>%s</P5>", new Object[]{"0"}, sb, cursor, "Paed_PrimaryDiagnosis"));
        sb.append(String.format("<P6>%d</P6>", Integer.valueOf(diagnosis)));
        appendTail(sb, cursor, contentResolver);
        return sb.toString();
    }

    /** Any other variant: no speciality fields. */
    private String buildPlainRecord(Cursor cursor, String userDetails,
            ContentResolver contentResolver) {
        StringBuffer sb = new StringBuffer("<NewRecords><db type=\"1\">");
        sb.append(String.format("<SP>%s</SP>", CatalogUtils.formatAndGetString("<ID>%s</ID>",
                new Object[]{cursor.getString(cursor.getColumnIndex("OpId"))}, sb,
                cursor, "Speciality")));
        sb.append(String.format("<CT>%s</CT>",
                dateFormat.format(new Date(
                        CatalogUtils.getScaledLong(cursor, "CreateDateTime", 1000L)))));
        sb.append(String.format("<MD>%s</MD>",
                dateFormat.format(new Date(
                        CatalogUtils.getScaledLong(cursor, "CreateDateTime", 1000L)))));
        sb.append(String.format("<UD>%s</UD>", TextUtils.htmlEncode(userDetails)));
        sb.append(String.format("<OD>%s</OD>", dateFormat.format(new Date(
                CatalogUtils.getScaledLong(cursor, "OperationDate", 1000L)))));
        sb.append(String.format("<HN>%s</HN>",
                TextUtils.htmlEncode(cursor.getString(cursor.getColumnIndex("PatientId")))));
        appendYesNoScalar(sb, cursor, "Private", "PV");
        // Same prefix as the neurosurgical and orthopaedic layouts, with no <BT>.
        int asaGrade = resolveAsaGradeById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<PA>%f</PA>", new Object[]{getPatientAge(cursor)}, sb, cursor, "AsaGrade"));
        int operation = resolveOperationById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<AG>%d</AG>", new Object[]{asaGrade}, sb, cursor, "Operation"));
        int hospital = resolveHospitalById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<OC>%d</OC>", new Object[]{operation}, sb, cursor, "Hospital"));
        String consultantGm = resolveConsultantGm(contentResolver, CatalogUtils.formatAndGetInteger(
                "<HC>%d</HC>", new Object[]{hospital}, sb, cursor, "Consultant"));
        int supervision = resolveSupervisionById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<CO>%s</CO>", new Object[]{consultantGm}, sb, cursor, "Supervision"));
        int cepod = resolveCepodById(contentResolver, CatalogUtils.formatAndGetInteger(
                "<SU>%d</SU>", new Object[]{supervision}, sb, cursor, "Cepod"));
        String notes = CatalogUtils.formatAndGetString("<CE>%d</CE>",
                new Object[]{cepod}, sb, cursor, "Notes");
        String complications = CatalogUtils.formatAndGetString("<NT>%s</NT>",
                new Object[]{notes == null ? "" : TextUtils.htmlEncode(notes)}, sb, cursor,
                "Complications");
        String escapedComplications = complications == null ? ""
                : TextUtils.htmlEncode(complications);
        String hasComplications = escapedComplications.length() > 0 ? "True" : "False";
        sb.append(String.format("<CM>%s</CM>", escapedComplications));
        // Only CP carries data in this layout, derived from the complications text. Every P slot
        // is a constant zero.
        sb.append(String.format("<CP>%s</CP>", hasComplications));
        sb.append(String.format("<P1>%s</P1>", "0"));
        sb.append(String.format("<P2>%s</P2>", "0"));
        sb.append(String.format("<P3>%s</P3>", "0"));
        sb.append(String.format("<P4>%s</P4>", "0"));
        sb.append(String.format("<P5>%s</P5>", "0"));
        sb.append(String.format("<P6>%s</P6>", "0"));
        appendTail(sb, cursor, contentResolver);
        return sb.toString();
    }

    /**
     * Patient age in years at the operation date, from the date of birth when
     * set, else from the stored age. The paediatric variant counts days too
     * (30-day months, 360-day years).
     */
    public final BigDecimal getPatientAge(Cursor cursor) {
        // Variant 6 counts days and returns scale 8. Every other variant returns whole years plus
        // months over 12 at scale 3.
        switch (variant) {
        case 6: {
            // A DateOfBirth of 0 selects the stored age columns instead of a date difference.
            long dateOfBirth = cursor.getLong(cursor.getColumnIndex("DateOfBirth"));
            BigDecimal age;
            if (dateOfBirth == 0L) {
                int ageYears = cursor.getInt(cursor.getColumnIndex("AgeYears"));
                BigDecimal years = new BigDecimal(ageYears);
                int ageMonths = cursor.getInt(cursor.getColumnIndex("AgeMonths"));
                BigDecimal months = new BigDecimal(ageMonths);
                int ageDays = cursor.getInt(cursor.getColumnIndex("Paed_AgeDays"));
                // Days and months are turned into a fraction of a 360-day year, then added to
                // whole years. For 2 years, 3 months and 15 days: 2 + (15 + 90) / 360 = 2.29166667
                // after HALF_UP at eight places.
                age = years.add(new BigDecimal(ageDays).add(months.multiply(new BigDecimal(30)))
                        .divide(new BigDecimal(360), 8, RoundingMode.HALF_UP));
            } else {
                // OperationDate and DateOfBirth are multiplied by 1000L, treating the stored
                // values as epoch seconds. DateTime(long) uses the default time zone for both
                // instants.
                long operationMillis = cursor.getLong(cursor.getColumnIndex("OperationDate")) * 1000L;
                DateTime operationTime = new DateTime(operationMillis);
                DateTime birthTime = new DateTime(dateOfBirth * 1000L);
                // Years, months and days, with no weeks, so that every day is counted.
                Period span = new Period(birthTime, operationTime, PeriodType.yearMonthDay());
                // A span of 1 year, 2 months and 10 days gives 1 + (10 + 60) / 360 = 1.19444444.
                // If the operation predates the birth, the period fields and so the age come out
                // negative.
                BigDecimal years = new BigDecimal(span.getYears());
                BigDecimal months = new BigDecimal(span.getMonths());
                age = years.add(new BigDecimal(span.getDays()).add(months.multiply(new BigDecimal(30)))
                        .divide(new BigDecimal(360), 8, RoundingMode.HALF_UP));
            }
            return age;
        }
        default: {
            long dateOfBirth = cursor.getLong(cursor.getColumnIndex("DateOfBirth"));
            BigDecimal age;
            // Same zero test as the paediatric branch. Here, though, the stored fallback ignores
            // Paed_AgeDays.
            if (dateOfBirth == 0L) {
                int ageYears = cursor.getInt(cursor.getColumnIndex("AgeYears"));
                BigDecimal years = new BigDecimal(ageYears);
                int ageMonths = cursor.getInt(cursor.getColumnIndex("AgeMonths"));
                // Only months are fractional: 5 years and 7 months give 5 + 7 / 12 = 5.583 after
                // HALF_UP at three places.
                age = years.add(new BigDecimal(ageMonths).divide(new BigDecimal("12"), 3, RoundingMode.HALF_UP));
            } else {
                long operationMillis = cursor.getLong(cursor.getColumnIndex("OperationDate")) * 1000L;
                DateTime operationTime = new DateTime(operationMillis);
                DateTime birthTime = new DateTime(dateOfBirth * 1000L);
                // The yearMonthDay type keeps weeks out of the period, so the months count matches
                // the paediatric branch.
                Period span = new Period(birthTime, operationTime, PeriodType.yearMonthDay());
                // Any day part of the span is dropped.
                BigDecimal years = new BigDecimal(span.getYears());
                // A span of 1 year and 2 months gives 1 + 2 / 12 = 1.167. %f in the builders then
                // prints it as 1.167000.
                age = years.add(new BigDecimal(span.getMonths()).divide(new BigDecimal("12"), 3, RoundingMode.HALF_UP));
            }
            return age;
        }
        }
    }
}
