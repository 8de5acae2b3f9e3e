/*
 * Reads one integer from a SOAP reply and stores it on the object that started the parse. Kind 0
 * serves a DbUpdateChecker and sets updateNeeded from the DBNeedsUpdatingResult text. Every other
 * kind, 1 included, serves an UpdateInfoFetcher and sets version from the "version" text.
 */
package app.sync;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class UpdateCheckHandler extends DefaultHandler {
    public final Object target;
    public int kind;
    public UpdateCheckHandler(DbUpdateChecker target) {
        this((Object) target, 0);
    }
    public UpdateCheckHandler(UpdateInfoFetcher target) {
        this((Object) target, 1);
    }
    public UpdateCheckHandler(Object target, int selector) {
        kind = selector;
        this.target = target;
    }
    /**
     * Raised by the result element's start tag and lowered by its end tag, so only text inside
     * that element is parsed.
     */
    public boolean inValue = false;

    @Override
    public final void characters(char[] ch, int start, int length) {
        switch (kind) {
            default:
                String chars = new String(ch, start, length);
                // Integer.parseInt throws NumberFormatException on text that is not a plain
                // integer, surrounding whitespace included, and that aborts the parse.
                if (inValue) ((UpdateInfoFetcher) target).version = Integer.parseInt(chars);
                break;
            case 0:
                String value = new String(ch, start, length);
                // Example: text "2" sets updateNeeded to true, while "0" or "-1" sets it to false.
                if (inValue) ((DbUpdateChecker) target).updateNeeded = Integer.parseInt(value) > 0;
                break;
        }
    }

    @Override
    public final void endDocument() throws SAXException {
        switch (kind) {
            default:
                super.endDocument();
                break;
            case 0:
                break;
        }
    }

    @Override
    public final void endElement(String uri, String localName, String qName) {
        switch (kind) {
            default:
                if (localName.equals("version")) inValue = false;
                break;
            case 0:
                if (localName.equals("DBNeedsUpdatingResult")) inValue = false;
                break;
        }
    }

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes) {
        switch (kind) {
            default:
                if (localName.equals("version")) inValue = true;
                break;
            case 0:
                if (localName.equals("DBNeedsUpdatingResult")) inValue = true;
                break;
        }
    }
}
