/*
 * doInBackground walks the cursor from its first row. For each operation it builds the record XML
 * and passes it to uploadRecord. Only on a true answer does it delete the row by its _id and
 * publish the running count. A null record, a refusal, a cancel or an exception stops at the
 * current row, so earlier rows are already gone and later rows are untouched. uploadRecord wraps
 * the record in a SOAP envelope with the account's credentials and the device id, posts it, and
 * reads the text of UploadRecordResult from the reply.
 */
package app.sync2;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import app.sync.ServerAddress;
import app.telterex.DeviceIdProvider;
import app.telterex.SpecialityHandler;
import net.lansaria.mobileelogbook.contentproviders.OperationsContentProvider;

/**
 * Uploads every operation of the cursor to the logbook server, one UploadRecord SOAP call per
 * operation carrying the record XML of SpecialityHandler, and deletes each operation the server
 * accepts. The result is TRUE when all were accepted, FALSE when the server refused one (it and the
 * ones after it stay stored), and null on a transport or server error.
 */
public class UploadTask extends AsyncTask<Cursor, Integer, Boolean> {

    public final Activity activity;
    public final String userName;
    public final String password;

    public UploadTask(Activity activity, String userName, String password) {
        super();
        this.activity = activity;
        this.userName = userName;
        this.password = password;
    }

    @Override
    protected Boolean doInBackground(Cursor... params) {
        final Cursor cursor = params[0];
        final ContentResolver resolver = activity.getContentResolver();
        try {
            int uploaded = 0;
            // An empty cursor skips the loop and returns true.
            if (cursor.moveToFirst()) {
                do {
                    // This is checked before each record, so a cancel returns null and leaves the
                    // current and later rows stored.
                    if (isCancelled()) {
                        return null;
                    }
                    final String record = SpecialityHandler.getSpecialityXml(cursor, userName, resolver);
                    // A record that cannot be built is treated like a refusal, and the upload
                    // stops with false.
                    if (record == null || !uploadRecord(record)) {
                        return false;
                    }
                    final long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    // The row is deleted only after the server accepted its record.
                    resolver.delete(Uri.parse(OperationsContentProvider.CONTENT_URI + "/" + id), null, null);
                    // Progress is the number of records accepted so far: 1 after the first.
                    publishProgress(++uploaded);
                } while (cursor.moveToNext());
            }
            return true;
        } catch (Exception e) {
            Log.w(UploadTask.class.getSimpleName(), "Upload failed", e);
            return null;
        }
    }

    /**
     * Sends one record; returns whether the server accepted it, and throws on a transport error or
     * a status other than 200.
     */
    public final boolean uploadRecord(String record) throws Exception {
        String request = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<SOAP-ENV:Envelope \n" +
                "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" \n" +
                "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n" +
                "xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" \n" +
                "SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" \n" +
                "xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
        request += "<SOAP-ENV:Body>";
        request += "<UploadRecord xmlns=\"https://www.records.example/service\">";
        // These values are HTML-escaped so characters such as < and & cannot break the envelope.
        // The record XML is escaped too, so it travels as plain string content.
        request += "<username xsi:type=\"xsd:string\">" + TextUtils.htmlEncode(userName) + "</username>";
        request += "<password xsi:type=\"xsd:string\">" + TextUtils.htmlEncode(password) + "</password>";
        request += "<clientid xsi:type=\"xsd:string\">" + DeviceIdProvider.getDeviceId(activity) + "</clientid>";
        request += "<record xsi:type=\"xsd:string\">" + TextUtils.htmlEncode(record) + "</record>";
        request += "</UploadRecord>";
        request += "</SOAP-ENV:Body>";
        request += "</SOAP-ENV:Envelope>";
        // ServerAddress may replace the scheme, host and port, keeping the /LogbookIFV3.asmx path.
        final HttpPost post = new HttpPost(ServerAddress.url("https://services.records.example/LogbookIFV3.asmx"));
        final StringEntity se = new StringEntity(request, "UTF-8");
        se.setContentType("text/xml");
        post.setHeader("SOAPAction", "https://www.records.example/service/UploadRecord");
        post.setEntity(se);
        final HttpClient client = new DefaultHttpClient();
        final BasicHttpResponse response = (BasicHttpResponse) client.execute(post);
        // A non-200 status throws instead of returning false, so doInBackground ends with null
        // rather than false.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new Exception("Http request failed for UploadRecord: " + response.getStatusLine());
        }
        final String body = EntityUtils.toString(response.getEntity());
        final StringBuilder result = new StringBuilder();
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        final SAXParser saxParser = factory.newSAXParser();
        final XMLReader xmlReader = saxParser.getXMLReader();
        xmlReader.setContentHandler(new DefaultHandler() {
            boolean inResult = false;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                // Every start tag resets the flag, so text is collected only while directly inside
                // UploadRecordResult, not inside a child element.
                inResult = localName.equals("UploadRecordResult");
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                inResult = false;
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                if (inResult) {
                    // characters may be called several times for one text node, so the pieces are
                    // appended.
                    result.append(ch, start, length);
                }
            }
        });
        // Any external DTD or entity named in the reply is read as an empty document instead of
        // being fetched.
        xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        xmlReader.parse(new InputSource(new StringReader(body)));
        // Only the text "true", in any letter case and after trimming, counts as accepted. An
        // empty or missing result gives false.
        return Boolean.parseBoolean(result.toString().trim());
    }
}
