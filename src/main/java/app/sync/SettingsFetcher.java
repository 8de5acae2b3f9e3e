/*
 * Sends one GetUserSettings SOAP request for a named table and turns the XML reply into pending
 * content provider operations. fetchSettings stores the caller's list in results before it calls
 * createHandler, so a handler that appends to results writes straight into that list. The envelope
 * carries the escaped user name and password, the table name and the device id. The reply body is
 * parsed by the subclass's DataHandler. A non-200 status, a parse error or a handler reporting no
 * data is rethrown unchanged to the caller.
 */
package app.sync;

import android.content.Context;
import android.util.Log;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import android.text.TextUtils;
import app.telterex.DeviceIdProvider;

/**
 * Base abstract class for downloading data for user specific tables of
 * logbook server.
 */
public abstract class SettingsFetcher {
    public SettingsFetcher(Context parent, String tblname) {
        this.tableName = tblname;
        this.context = parent;
    }

    /**
     * Inserted into the tablename element without escaping, so it must not contain XML markup
     * characters.
     */
    public String tableName = null;

    public Context context = null;

    /**
     * Reassigned on each fetchSettings call to the list the caller passed in; it is not a copy.
     */
    public List results = null;

    /**
     *  Creates data handler for current task.
     */
    public abstract DataHandler createHandler();

    /**
     * Downoads data from some table of logbook server and appends pending SQL operations
     * into {@code results} collection based on downloaded data.
     */
    public final void fetchSettings(String userName, String password, ArrayList results) {
        try {
            final String tableName = this.tableName;
            Log.d(this.getClass().getSimpleName(), "Starting: " + tableName);
            this.results = results;
            String string = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + "<SOAP-ENV:Envelope \n" +
                    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" \n" +
                    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n" +
                    "xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" \n" +
                    "SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" \n" +
                    "xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
            string = CatalogUtils.concat2(string, "<SOAP-ENV:Body>");
            String string0 = "<GetUserSettings " +
                    "xmlns=\"https://www.records.example/service\">";
            string = CatalogUtils.concat2(string, string0);
            // htmlEncode escapes markup characters so a user name or password containing < or &
            // stays element text. The table name and device id below are inserted as they are.
            string0 = "<username xsi:type=\"xsd:string\">" + TextUtils.htmlEncode(userName) +
                    "</username>";
            string = CatalogUtils.concat2(string, string0);
            string0 = "<password xsi:type=\"xsd:string\">" + TextUtils.htmlEncode(password) +
                    "</password>";
            string = CatalogUtils.concat2(string, string0);
            string0 = "<tablename xsi:type=\"xsd:string\">" + tableName + "</tablename>";
            string = CatalogUtils.concat2(string, string0);
            final String deviceId = DeviceIdProvider.getDeviceId(this.context);
            string0 = "<clientid xsi:type=\"xsd:string\">" + deviceId + "</clientid>";
            string = CatalogUtils.concat2(string, string0);
            string = CatalogUtils.concat2(string, "</GetUserSettings>");
            string = CatalogUtils.concat2(string, "</SOAP-ENV:Body>");
            string = CatalogUtils.concat2(string, "</SOAP-ENV:Envelope>");
            final String request = string;
            final String endpoint = "https://services.records.example/LogbookIFV3.asmx";
            final HttpPost httpPost = new HttpPost(ServerAddress.url(endpoint));
            final StringEntity se = new StringEntity(request, "UTF-8");
            se.setContentType("text/xml");
            final String action = "https://www.records.example/service/GetUserSettings";
            httpPost.setHeader("SOAPAction", action);
            httpPost.setEntity(se);
            final HttpClient client = new DefaultHttpClient();
            final HttpResponse httpResponse = client.execute(httpPost);
            // A response of any other type would throw ClassCastException, which is rethrown
            // through sneakyThrow.
            final BasicHttpResponse basicHttpResponse = ((BasicHttpResponse) (httpResponse));
            final StatusLine statusLine = basicHttpResponse.getStatusLine();
            final int statusCode = statusLine.getStatusCode();
            // Only status 200 is accepted. The connection manager is shut down before throwing; on
            // success it is shut down only after the body has been read into a string.
            if (statusCode != HttpStatus.SC_OK) {
                String string2 = "Http request failed for " + tableName + ": ";
                string2 = CatalogUtils.concat2(string2, String.valueOf(basicHttpResponse.getStatusLine()));
                client.getConnectionManager().shutdown();
                throw new Exception(string2);
            }
            final HttpEntity entity = httpResponse.getEntity();
            final String response = EntityUtils.toString(entity);
            client.getConnectionManager().shutdown();
            Log.d(this.getClass().getSimpleName(), "response: " + response);
            final Reader reader = new StringReader(response);
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness lets handlers match on localName without the SOAP prefixes.
            factory.setNamespaceAware(true);
            final SAXParser saxParser = factory.newSAXParser();
            final DataHandler handler = this.createHandler();
            final XMLReader xmlReader = saxParser.getXMLReader();
            xmlReader.setContentHandler(handler);
            // Ignore external entities in the response.
            xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            xmlReader.parse(new InputSource(reader));
            // Operations the handler already appended stay in the caller's list when this throws;
            // ContentSyncTask still drops them because the exception ends its transaction.
            if (!handler.hasData()) {
                throw new Exception(CatalogUtils.concat2("Failed to get any data for ", tableName));
            }
            Log.d(this.getClass().getSimpleName(), CatalogUtils.concat2("Finshed: ", tableName));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable is thrown as it is. The
        // RuntimeException return type lets callers write throw sneakyThrow(...) to end a branch.
        throw (T) thrown;
    }
}
