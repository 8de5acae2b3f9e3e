/*
 * Turns one downloaded lookup table for a speciality into ContentProviderOperations on the
 * fetcher's operations list, with kind choosing the table. startDocument queues a delete of the
 * speciality's rows, startElement and characters gather a key and a value for each "db" record,
 * and endElement queues one insert per record. Every row is tagged with context.speciality.name.
 * The delete is queued first, so when the batch is applied in order the old rows are gone before
 * the new ones land.
 */
package app.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;

import org.xml.sax.Attributes;

public final class LookupHandler extends DataHandler {
    /**
     * The fetcher whose speciality name tags each row and whose operations list collects the
     * queued delete and inserts.
     */
    public final TableDataFetcher context;
    // Selects which lookup table this handler fills.
    public int kind;
    /**
     * The overloads differ only in the type of their ignored second parameter, which fixes kind:
     * none gives 0, int 1, Object 2, CatalogUtils 3, GroupXRefsMarker 4, PartsDictionaryMarker 5
     * and GroupsMasterMarker 6. Any int value picks 1.
     */
    public LookupHandler(CatalogTable context) {
        this((TableDataFetcher) context, 0);
    }
    public LookupHandler(CatalogTable context, int unused) {
        this((TableDataFetcher) context, 1);
    }
    public LookupHandler(CatalogTable context, Object unused) {
        this((TableDataFetcher) context, 2);
    }
    public LookupHandler(CatalogTable context, CatalogUtils unused) {
        this((TableDataFetcher) context, 3);
    }
    public LookupHandler(CatalogTable context, GroupXRefsMarker unused) {
        this((TableDataFetcher) context, 4);
    }
    public LookupHandler(CatalogTable context, PartsDictionaryMarker unused) {
        this((TableDataFetcher) context, 5);
    }
    public LookupHandler(CatalogTable context, GroupsMasterMarker unused) {
        this((TableDataFetcher) context, 6);
    }
    /**
     * Kind 0 writes to complicationsUri, 1 to countriesUri, 2 to operationDiagnosisGroupsUri, 3 to
     * operationDiagnosisGroupsXrefUri, 4 to operationGroupXRefsUri and 5 to
     * operationPartDescriptionsUri. Every other value, 6 included, takes the default branches,
     * which write to operationGroupMasterUri.
     */
    public LookupHandler(TableDataFetcher context, int selector) {
        kind = selector;
        this.context = context;
    }

    /**
     * Key and value text may arrive across several characters() calls, so each is gathered in a
     * buffer that is reset when its record or its element starts.
     */
    public boolean inKey = false;
    /**
     * A "db" start does not clear these flags; only the matching end tag lowers them.
     */
    public boolean inValue = false;
    public StringBuffer keyText = null;
    public StringBuffer valueText = null;

    @Override
    public final void characters(char[] ch, int start, int length) {
        // Every branch appends the same way, so kind does not change how text is gathered. The key
        // buffer wins if both flags are up, and text outside a key or value element is dropped.
        switch (kind) {
            default:
                if (inKey) keyText.append(ch, start, length);
                else if (inValue) valueText.append(ch, start, length);
                break;
            case 0:
                if (inKey) keyText.append(ch, start, length);
                else if (inValue) valueText.append(ch, start, length);
                break;
            case 1:
                if (inKey) keyText.append(ch, start, length);
                else if (inValue) valueText.append(ch, start, length);
                break;
            case 2:
                if (inKey) keyText.append(ch, start, length);
                else if (inValue) valueText.append(ch, start, length);
                break;
            case 3:
                if (inKey) keyText.append(ch, start, length);
                else if (inValue) valueText.append(ch, start, length);
                break;
            case 4:
                if (inKey) keyText.append(ch, start, length);
                else if (inValue) valueText.append(ch, start, length);
                break;
            case 5:
                if (inKey) keyText.append(ch, start, length);
                else if (inValue) valueText.append(ch, start, length);
                break;
        }
    }

    /**
     * True once a row was read: the list holds the delete queued at the start plus an insert.
     */
    @Override
    public boolean hasData() {
        // This relies on operations being empty when the parse starts. Example: with only the
        // delete queued the size is 1 and the result is false; one record makes it 2 and true.
        return context.operations.size() > 1;
    }

    /**
     * Nothing is left to flush here, because each record was queued at its own "db" end tag.
     */
    @Override
    public final void endDocument() {
    }

    @Override
    public final void endElement(String namespaceURI, String localName, String qName) {
        // Each record yields exactly one insert, so a table of n records adds n inserts after the
        // single delete.
        switch (kind) {
            default:
                // A record is written at the end of "db" from its buffers. A key or value element
                // the record leaves out reads as empty text.
                if (localName.equals("db")) {
                    ContentValues row = new ContentValues();
                    // Rows store the speciality name, the same value the startDocument delete
                    // selects on.
                    row.put("Speciality", context.speciality.name);
                    CatalogUtils.putIntegerFromBuffer(keyText, row, "OGMId");
                    row.put("Name", valueText.toString());
                    context.operations.add(ContentProviderOperation.newInsert(TablesContentProvider.operationGroupMasterUri).withValues(row).build());
                } else if (localName.equals("ID")) inKey = false;
                else if (localName.equals("D")) inValue = false;
                break;
            case 0:
                if (localName.equals("db")) {
                    ContentValues row = new ContentValues();
                    row.put("Speciality", context.speciality.name);
                    // Kinds 0, 1, 2 and 5 share one shape, an integer key column plus a Name text
                    // column; kinds 3 and 4 write pairs of ids instead.
                    CatalogUtils.putIntegerFromBuffer(keyText, row, "ComplicationId");
                    row.put("Name", valueText.toString());
                    context.operations.add(ContentProviderOperation.newInsert(TablesContentProvider.complicationsUri).withValues(row).build());
                } else if (localName.equals("ID")) inKey = false;
                else if (localName.equals("NM")) inValue = false;
                break;
            case 1:
                if (localName.equals("db")) {
                    ContentValues row = new ContentValues();
                    row.put("Speciality", context.speciality.name);
                    CatalogUtils.putIntegerFromBuffer(keyText, row, "CountryId");
                    row.put("Name", valueText.toString());
                    context.operations.add(ContentProviderOperation.newInsert(TablesContentProvider.countriesUri).withValues(row).build());
                } else if (localName.equals("ID")) inKey = false;
                else if (localName.equals("C")) inValue = false;
                break;
            case 2:
                if (localName.equals("db")) {
                    ContentValues row = new ContentValues();
                    row.put("Speciality", context.speciality.name);
                    CatalogUtils.putIntegerFromBuffer(keyText, row, "GroupId");
                    row.put("Name", valueText.toString());
                    context.operations.add(ContentProviderOperation.newInsert(TablesContentProvider.operationDiagnosisGroupsUri).withValues(row).build());
                } else if (localName.equals("DiagGrpID")) inKey = false;
                else if (localName.equals("name")) inValue = false;
                break;
            case 3:
                if (localName.equals("db")) {
                    ContentValues row = new ContentValues();
                    row.put("Speciality", context.speciality.name);
                    CatalogUtils.putIntegerFromBuffer(keyText, row, "GroupId");
                    // Unlike the other kinds, the value is stored as text rather than through
                    // putIntegerFromBuffer.
                    row.put("DiagId", valueText.toString());
                    context.operations.add(ContentProviderOperation.newInsert(TablesContentProvider.operationDiagnosisGroupsXrefUri).withValues(row).build());
                } else if (localName.equals("DiagGrpID")) inKey = false;
                else if (localName.equals("DiagID")) inValue = false;
                break;
            case 4:
                if (localName.equals("db")) {
                    ContentValues row = new ContentValues();
                    row.put("Speciality", context.speciality.name);
                    // Here the value buffer holds the group and the key buffer the operation, so
                    // GrpID fills GroupId and OpID fills OpId.
                    CatalogUtils.putIntegerFromBuffer(valueText, row, "GroupId");
                    CatalogUtils.putIntegerFromBuffer(keyText, row, "OpId");
                    context.operations.add(ContentProviderOperation.newInsert(TablesContentProvider.operationGroupXRefsUri).withValues(row).build());
                } else if (localName.equals("OpID")) inKey = false;
                else if (localName.equals("GrpID")) inValue = false;
                break;
            case 5:
                if (localName.equals("db")) {
                    ContentValues row = new ContentValues();
                    row.put("Speciality", context.speciality.name);
                    CatalogUtils.putIntegerFromBuffer(keyText, row, "PartId");
                    row.put("Name", valueText.toString());
                    context.operations.add(ContentProviderOperation.newInsert(TablesContentProvider.operationPartDescriptionsUri).withValues(row).build());
                } else if (localName.equals("ID")) inKey = false;
                else if (localName.equals("N")) inValue = false;
                break;
        }
    }

    @Override
    public final void startDocument() {
        // Clear the existing rows of this speciality before re-importing them.
        switch (kind) {
            default:
                // The speciality name is passed as the argument for the ? placeholder, so rows of
                // other specialities are kept.
                context.operations.add(ContentProviderOperation.newDelete(TablesContentProvider.operationGroupMasterUri).withSelection("Speciality=?", new String[]{context.speciality.name}).build());
                break;
            case 0:
                context.operations.add(ContentProviderOperation.newDelete(TablesContentProvider.complicationsUri).withSelection("Speciality=?", new String[]{context.speciality.name}).build());
                break;
            case 1:
                context.operations.add(ContentProviderOperation.newDelete(TablesContentProvider.countriesUri).withSelection("Speciality=?", new String[]{context.speciality.name}).build());
                break;
            case 2:
                context.operations.add(ContentProviderOperation.newDelete(TablesContentProvider.operationDiagnosisGroupsUri).withSelection("Speciality=?", new String[]{context.speciality.name}).build());
                break;
            case 3:
                context.operations.add(ContentProviderOperation.newDelete(TablesContentProvider.operationDiagnosisGroupsXrefUri).withSelection("Speciality=?", new String[]{context.speciality.name}).build());
                break;
            case 4:
                context.operations.add(ContentProviderOperation.newDelete(TablesContentProvider.operationGroupXRefsUri).withSelection("Speciality=?", new String[]{context.speciality.name}).build());
                break;
            case 5:
                context.operations.add(ContentProviderOperation.newDelete(TablesContentProvider.operationPartDescriptionsUri).withSelection("Speciality=?", new String[]{context.speciality.name}).build());
                break;
        }
    }

    @Override
    public final void startElement(String namespaceURI, String localName, String qName, Attributes attrs) {
        // Buffers are replaced here and again at each key or value start tag, so an element
        // repeated within one record keeps only its last text.
        if (localName.equals("db")) {
            keyText = new StringBuffer();
            valueText = new StringBuffer();
        }
        // Key and value element names per kind: default ID and D, 0 ID and NM, 1 ID and C, 2
        // DiagGrpID and name, 3 DiagGrpID and DiagID, 4 OpID and GrpID, 5 ID and N. These must
        // match the names endElement checks, or a flag is never lowered.
        switch (kind) {
            default:
                // The NewDataSet wrapper is passed over, and any element other than the two named
                // ones is ignored.
                if (!(localName.equals("NewDataSet"))) {
                    if (localName.equals("ID")) {
                        inKey = true;
                        keyText = new StringBuffer();
                    } else if (localName.equals("D")) {
                        inValue = true;
                        valueText = new StringBuffer();
                    }
                }
                break;
            case 0:
                if (!(localName.equals("NewDataSet"))) {
                    if (localName.equals("ID")) {
                        inKey = true;
                        keyText = new StringBuffer();
                    } else if (localName.equals("NM")) {
                        inValue = true;
                        valueText = new StringBuffer();
                    }
                }
                break;
            case 1:
                if (!(localName.equals("NewDataSet"))) {
                    if (localName.equals("ID")) {
                        inKey = true;
                        keyText = new StringBuffer();
                    } else if (localName.equals("C")) {
                        inValue = true;
                        valueText = new StringBuffer();
                    }
                }
                break;
            case 2:
                if (!(localName.equals("NewDataSet"))) {
                    if (localName.equals("DiagGrpID")) {
                        inKey = true;
                        keyText = new StringBuffer();
                    } else if (localName.equals("name")) {
                        inValue = true;
                        valueText = new StringBuffer();
                    }
                }
                break;
            case 3:
                if (!(localName.equals("NewDataSet"))) {
                    if (localName.equals("DiagGrpID")) {
                        inKey = true;
                        keyText = new StringBuffer();
                    } else if (localName.equals("DiagID")) {
                        inValue = true;
                        valueText = new StringBuffer();
                    }
                }
                break;
            case 4:
                if (!(localName.equals("NewDataSet"))) {
                    if (localName.equals("OpID")) {
                        inKey = true;
                        keyText = new StringBuffer();
                    } else if (localName.equals("GrpID")) {
                        inValue = true;
                        valueText = new StringBuffer();
                    }
                }
                break;
            case 5:
                if (!(localName.equals("NewDataSet"))) {
                    if (localName.equals("ID")) {
                        inKey = true;
                        keyText = new StringBuffer();
                    } else if (localName.equals("N")) {
                        inValue = true;
                        valueText = new StringBuffer();
                    }
                }
                break;
        }
    }
}
