/*
 * Downloads one server table's data for a given speciality and version through a GetTableData SOAP
 * call and collects the resulting operations. fetchTableData stores the speciality and the output
 * list in fields before building the request. The handler from createHandler can then read both
 * while parsing. Unlike SettingsFetcher, the request carries no credentials or device id, and the
 * call does not check whether the handler loaded any data.
 */
package app.sync;

import android.text.TextUtils;
import android.util.Log;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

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

import app.model2.Speciality;

/**
 * Base class for downloading data from different tables of logbook server.
 */
public abstract class TableDataFetcher {
	public TableDataFetcher(String tblname) {
		this.tableName = tblname;
	}

	/**
	 * Set at the start of each fetchTableData call so the handler can read the current speciality
	 * during parsing.
	 */
	public Speciality speciality = null;

	/**
	 * The caller's output list, reassigned on every call; the handler is expected to append
	 * operations to it.
	 */
	public ArrayList operations = null;

	public String tableName = null;

	public abstract DataHandler createHandler();

	/**
	 *  Downoads data from one table of logbook server. New content provider operations
	 *  will appended to {@code outOps} collection according to received data.
	 */
	public final void fetchTableData(Speciality spec, int version, ArrayList outOps) {
		try {
			this.speciality = spec;
			this.operations = outOps;
			final String tblName = this.tableName;
			Log.d(this.getClass().getSimpleName(), "Starting: " + tblName);
			String string2 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
				"<SOAP-ENV:Envelope \n" +
				"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" \n" +
				"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n" +
				"xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" \n" +
				"SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" \n" +
				"xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
			string2 = (string2 + "<SOAP-ENV:Body>");
			string2 = (string2 + "<GetTableData xmlns=\"https://www.records.example/service\">");
			// The table name goes in unescaped, while the speciality name below is escaped.
			String string = ((string2 + "<tblname xsi:type=\"xsd:string\">") + tblName) +
				"</tblname>";
			// A null spec makes the name read throw NullPointerException, which is rethrown to the
			// caller.
			final Speciality spec1 = this.speciality;
			// The spec's name is XML-escaped, so markup characters in it stay text.
			final String specName = TextUtils.htmlEncode(spec1.name);
			string = ((string + "<spec xsi:type=\"xsd:string\">") + specName) + "</spec>";
			// Example: version 12 is sent as <serial xsi:type="xsd:int">12</serial>.
			string = ((string + "<serial xsi:type=\"xsd:int\">") + version) + "</serial>";
			string = (string + "</GetTableData>");
			string = CatalogUtils.concat2(string, "</SOAP-ENV:Body>");
			string = CatalogUtils.concat2(string, "</SOAP-ENV:Envelope>");
			final String request = string;
			final String endpoint = "https://services.records.example/LogbookIFV3.asmx";
			final HttpPost httpPost = new HttpPost(ServerAddress.url(endpoint));
			final StringEntity se = new StringEntity(request, "UTF-8");
			se.setContentType("text/xml");
			final String action = "https://www.records.example/service/GetTableData";
			httpPost.setHeader("SOAPAction", action);
			httpPost.setEntity(se);
			final HttpClient client = new DefaultHttpClient();
			final HttpResponse httpResponse = client.execute(httpPost);
			final BasicHttpResponse basicHttpResponse = ((BasicHttpResponse) (httpResponse));
			final StatusLine statusLine = basicHttpResponse.getStatusLine();
			final int statusCode = statusLine.getStatusCode();
			// Only status 200 continues; any other status builds a message with the table name and
			// status line, releases the client and throws.
			if (statusCode != HttpStatus.SC_OK) {
				final StringBuilder sb = new StringBuilder();
				final String prefix = "Http request failed for ";
				sb.append(prefix);
				final String name = this.tableName;
				sb.append(name);
				sb.append(": ");
				final StatusLine status = basicHttpResponse.getStatusLine();
				final String statusText = String.valueOf(status);
				sb.append(statusText);
				final String errMsg = sb.toString();
				client.getConnectionManager().shutdown();
				throw new Exception(errMsg);
			}
			final HttpEntity entity = httpResponse.getEntity();
			final String response = EntityUtils.toString(entity);
			// Shut down only after the entity has been read into response, since the body cannot
			// be read afterwards.
			client.getConnectionManager().shutdown();
			final Reader reader = new StringReader(response);
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			final SAXParser saxParser = factory.newSAXParser();
			final DataHandler handler = this.createHandler();
			final XMLReader xmlReader = saxParser.getXMLReader();
			xmlReader.setContentHandler(handler);
			// Ignore external entities in the response.
			xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			// No hasData check follows, so a reply that yields no rows finishes normally with
			// nothing added.
			xmlReader.parse(new InputSource(reader));
			final StringBuilder done = new StringBuilder();
			final String finished = "Finshed: ";
			done.append(finished);
			final String name = this.tableName;
			done.append(name);
			final String doneText = done.toString();
			final String tag = this.getClass().getSimpleName();
			Log.d(tag, doneText);
		} catch (Throwable thrown) {
			// Rethrows the original throwable unwrapped, as in SettingsFetcher.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
