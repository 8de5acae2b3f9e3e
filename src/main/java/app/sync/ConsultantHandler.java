/*
 * Merges a downloaded consultant list into the consultant rows the owner already knows, acting as
 * a SAX handler that only queues ContentProviderOperations on the owner's results list.
 * startDocument settles the placeholder "UNKNOWN" row. Each "db" record then updates a row found
 * in owner.uriByGmNum or inserts a new one, and matched numbers are removed from that map.
 * Whatever is still in the map at endDocument went unmatched, so the callbacks must arrive in SAX
 * order within a single parse, and that parse uses up the map.
 */
package app.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;

import java.util.Collection;

import net.lansaria.mobileelogbook.contentproviders.UserSettingsContentProvider;

import org.xml.sax.Attributes;

public final class ConsultantHandler extends DataHandler {
    
    public final ConsultantTable owner;
    /**
     * Each flag is raised by its field's start tag and lowered only by that field's end tag;
     * characters() appends to the buffer of the first flag that is up.
     */
    public boolean inGm = false;
    public boolean inSu = false;
    public boolean inFn = false;
    public boolean inIns = false;
    public boolean inHd = false;
    public ConsultantHandler(ConsultantTable owner) {
        super();
        this.owner = owner;
    }

    /**
     * Becomes true at a NewDataSet start tag, so a document holding that element but no records
     * still reports data.
     */
    public boolean sawDataSet = false;
    /**
     * All five buffers are reset to null at each "db" start. A buffer stays null when its element
     * is absent from the record, and the null checks in endElement turn that into empty text.
     */
    public StringBuffer gmText = null;
    public StringBuffer surnameText = null;
    public StringBuffer forenameText = null;
    public StringBuffer initialText = null;
    public StringBuffer hiddenText = null;

    @Override
    public final boolean hasData() {
        return sawDataSet;
    }

    @Override
    public final void characters(char[] ch, int start, int length) {
        if (inGm) gmText.append(ch, start, length);
        else if (inSu) surnameText.append(ch, start, length);
        else if (inFn) forenameText.append(ch, start, length);
        else if (inIns) initialText.append(ch, start, length);
        else if (inHd) hiddenText.append(ch, start, length);
    }

    @Override
    public final void endDocument() {
        // Consultants missing from the download are hidden if still referenced, otherwise deleted.
        for (Uri uri : (Collection<Uri>) owner.uriByGmNum.values()) {
            if (owner.retainedUris.contains(uri)) {
                ContentValues row = new ContentValues();
                row.put("Hidden", 1);
                owner.results.add(ContentProviderOperation.newUpdate(uri).withValues(row).build());
            } else {
                owner.results.add(ContentProviderOperation.newDelete(uri).build());
            }
        }
    }

    @Override
    public final void endElement(String uri, String localName, String qName) {
        if (localName.equals("db")) {
            // Boolean.parseBoolean is true only for "true", ignoring case, so "1" or "yes" does
            // not hide. A hidden record is skipped but leaves its number in the map, so
            // endDocument then hides or deletes the existing row.
            if (!((hiddenText != null) && Boolean.parseBoolean(hiddenText.toString()))) {
                // A record with no GM text or empty GM text is ignored; "UNKNOWN" is skipped
                // because startDocument already dealt with that row.
                if ((gmText != null) && (gmText.length() > 0)) {
                    if (!(gmText.toString().equals("UNKNOWN"))) {
                        String gmnum = gmText.toString();
                        if (owner.uriByGmNum.containsKey(gmnum)) {
                            Uri rowUri = (Uri) owner.uriByGmNum.get(gmnum);
                            ContentValues row = new ContentValues();
                            row.put("Surname", (surnameText == null) ? "" : surnameText.toString());
                            row.put("Forename", (forenameText == null) ? "" : forenameText.toString());
                            row.put("Initial", (initialText == null) ? "" : initialText.toString());
                            // Example: surname "Smith", forename "Jo" and GM number "1234567" give
                            // "Smith, Jo (1234567)"; a missing surname leaves ", Jo (1234567)".
                            row.put("DisplayString", String.format("%s, %s (%s)", ((surnameText == null) ? "" : surnameText.toString()), ((forenameText == null) ? "" : forenameText.toString()), gmnum));
                            row.put("DisplayOrder", 1);
                            // Clears any earlier Hidden flag, so a consultant who is back in the
                            // download becomes visible again.
                            row.put("Hidden", 0);
                            owner.results.add(ContentProviderOperation.newUpdate(rowUri).withValues(row).build());
                            // Removing the number marks the row as matched, so endDocument leaves
                            // it alone; a second record with the same number then takes the insert
                            // branch.
                            owner.uriByGmNum.remove(gmnum);
                        } else {
                            ContentValues row = new ContentValues();
                            row.put("GMNum", gmnum);
                            row.put("Surname", (surnameText == null) ? "" : surnameText.toString());
                            row.put("Forename", (forenameText == null) ? "" : forenameText.toString());
                            row.put("Initial", (initialText == null) ? "" : initialText.toString());
                            row.put("DisplayString", String.format("%s, %s (%s)", ((surnameText == null) ? "" : surnameText.toString()), ((forenameText == null) ? "" : forenameText.toString()), gmnum));
                            row.put("DisplayOrder", 1);
                            owner.results.add(ContentProviderOperation.newInsert(UserSettingsContentProvider.consultantsUri).withValues(row).build());
                        }
                    }
                }
            }
        } else if (localName.equals("GM")) inGm = false;
        else if (localName.equals("SU")) inSu = false;
        else if (localName.equals("FN")) inFn = false;
        else if (localName.equals("INS")) inIns = false;
        else if (localName.equals("HD")) inHd = false;
    }

    @Override
    public final void startDocument() {
        // The placeholder is inserted only when absent, with DisplayOrder 0. When it already
        // exists, its entry is dropped from the map so endDocument neither hides nor deletes it.
        if (!owner.uriByGmNum.containsKey("UNKNOWN")) {
            ContentValues row = new ContentValues();
            row.put("GMNum", "UNKNOWN");
            row.put("DisplayString", "UNKNOWN");
            row.put("DisplayOrder", 0);
            owner.results.add(ContentProviderOperation.newInsert(UserSettingsContentProvider.consultantsUri).withValues(row).build());
        } else {
            owner.uriByGmNum.remove("UNKNOWN");
        }
    }

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attrs) {
        if (localName.equals("NewDataSet")) sawDataSet = true;
        else if (localName.equals("db")) {
            // Each record starts without values, as the first one does.
            gmText = surnameText = forenameText = initialText = hiddenText = null;
        } else if (localName.equals("GM")) {
            inGm = true;
            gmText = new StringBuffer();
        } else if (localName.equals("SU")) {
            inSu = true;
            surnameText = new StringBuffer();
        } else if (localName.equals("FN")) {
            inFn = true;
            forenameText = new StringBuffer();
        } else if (localName.equals("INS")) {
            inIns = true;
            initialText = new StringBuffer();
        } else if (localName.equals("HD")) {
            inHd = true;
            hiddenText = new StringBuffer();
        }
    }
}
