/*
 * Asks the records service whether the local database for one speciality is out of date.
 * needsUpdate builds a SOAP DBNeedsUpdating request from info.version and info.name, posts it, and
 * parses the reply with an UpdateCheckHandler. That handler writes updateNeeded on this object,
 * which the method then returns.
 */
package app.sync;

import android.text.TextUtils;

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
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import app.model2.Speciality;

public final class DbUpdateChecker {
    public Speciality info = null;
    /**
     * Written by the UpdateCheckHandler during parsing; it keeps its prior value when the reply
     * holds no DBNeedsUpdatingResult element.
     */
    public boolean updateNeeded = false;
    
    public DbUpdateChecker(Speciality info) {
        super();
        this.info = info;
    }

    public final boolean needsUpdate() {
        try {
            String requestBody = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SOAP-ENV:Envelope \nxmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" \nxmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \nxmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" \nSOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" \nxmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
            requestBody = CatalogUtils.concat2(requestBody, "<SOAP-ENV:Body>");
            requestBody = CatalogUtils.concat2(requestBody, "<DBNeedsUpdating xmlns=\"https://www.records-service.example/service\">");
            requestBody = requestBody + "<DBSerial xsi:type=\"xsd:int\">" + this.info.version + "</DBSerial>";
            // The speciality is XML-escaped, so markup characters in it stay text.
            requestBody = CatalogUtils.appendTwo(new StringBuilder().append(requestBody).append("<spec xsi:type=\"xsd:string\">"), TextUtils.htmlEncode(this.info.name), "</spec>");
            requestBody = CatalogUtils.concat2(requestBody, "</DBNeedsUpdating>");
            requestBody = CatalogUtils.concat2(requestBody, "</SOAP-ENV:Body>");
            requestBody = CatalogUtils.concat2(requestBody, "</SOAP-ENV:Envelope>");
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost request = new HttpPost(ServerAddress.url("https://services.records-service.example/ServiceIFV3.asmx"));
            StringEntity entity = new StringEntity(requestBody, "UTF-8");
            entity.setContentType("text/xml");
            request.setHeader("SOAPAction", "https://www.records-service.example/service/DBNeedsUpdating");
            request.setEntity(entity);
            BasicHttpResponse response = (BasicHttpResponse) httpClient.execute(request);
            // Any status other than 200 shuts the connection manager down before the exception
            // leaves, so the client is released on failure too.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                httpClient.getConnectionManager().shutdown();
                throw new Exception("Http request failed for DBNeedsUpdating: " + response.getStatusLine());
            }
            // The body is read into a string before shutdown, because shutting the manager down
            // closes its connections, including the one the entity streams from.
            String responseBody = EntityUtils.toString(response.getEntity());
            httpClient.getConnectionManager().shutdown();
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill localName, which the handler compares
            // against; without it localName can arrive empty.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            DefaultHandler handler = new UpdateCheckHandler(this);
            xr.setContentHandler(handler);
            xr.parse(new InputSource(new StringReader(responseBody)));
            // True only if the result element's text parsed as an integer greater than zero.
            return this.updateNeeded;
        } catch (Throwable t) {
            // Every failure, checked or not, leaves unchanged, including HTTP, parser and
            // number-format errors; the throw keyword only satisfies the compiler, since
            // sneakyThrow never returns.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
