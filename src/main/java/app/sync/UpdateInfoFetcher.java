/*
 * Asks the server for update information on one specialty with a GetUpdateInfo SOAP POST that
 * carries the specialty's stored version and its escaped name. An UpdateCheckHandler, which is
 * handed this fetcher, parses the reply. fetchVersion then returns the version field as parsing
 * left it. The request runs synchronously on the calling thread, and a non-200 status throws.
 */
package app.sync;

import android.text.TextUtils;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import app.model2.Speciality;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class UpdateInfoFetcher
{
	/**
	 * Returned by fetchVersion; it stays -1 unless parsing assigns it.
	 */
	public int version = -1;

	public Speciality specialty = null;

	public UpdateInfoFetcher(Speciality specialty)
	{
		this.specialty = specialty;
	}

	public final int fetchVersion() throws Exception
	{
		// Send data
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(ServerAddress.url("https://services.clinicalrecords.example/ServiceIFV3.asmx"));
		String str = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<SOAP-ENV:Envelope \n"
				+ "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" \n"
				+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n"
				+ "xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" \n"
				+ "SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" \n"
				+ "xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
		str = CatalogUtils.concat2(str, "<SOAP-ENV:Body>");
		str = CatalogUtils.concat2(str, "<GetUpdateInfo xmlns=\"https://www.clinicalrecords.example/records\">");

		// The int version goes in without escaping; e.g. version 12 gives <DBSerial
		// xsi:type="xsd:int">12</DBSerial>.
		str = str + "<DBSerial xsi:type=\"xsd:int\">" + specialty.version + "</DBSerial>";
		
		// The specialty name is XML-escaped, so markup characters in it stay text.
		str = CatalogUtils.appendTwo(new StringBuilder().append(str).append("<spec xsi:type=\"xsd:string\">"), TextUtils.htmlEncode(specialty.name), "</spec>");
		str = CatalogUtils.concat2(str, "</GetUpdateInfo>");
		str = CatalogUtils.concat2(str, "</SOAP-ENV:Body>");
		str = CatalogUtils.concat2(str, "</SOAP-ENV:Envelope>");

		StringEntity tmp = null;

		tmp = new StringEntity(str, "UTF-8");
		tmp.setContentType("text/xml");

		httppost.setHeader("SOAPAction", "https://www.clinicalrecords.example/records/GetUpdateInfo");
		httppost.setEntity(tmp);

		HttpResponse result = httpclient.execute(httppost);

		BasicHttpResponse resultRequest = (BasicHttpResponse) result;

		if (resultRequest.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
		{
			String the_string_response = EntityUtils.toString(resultRequest.getEntity());
			// The body is fully read before shutdown, so the parser works on a string.
			httpclient.getConnectionManager().shutdown();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness lets the handler match elements by local name.
			factory.setNamespaceAware(true);
			SAXParser saxParser;
			saxParser = factory.newSAXParser();
			XMLReader reader = saxParser.getXMLReader();
			reader.setContentHandler(new UpdateCheckHandler(this));

			reader.parse(new InputSource(new StringReader(the_string_response)));

			// Whatever the handler left in the field is returned, or -1 if parsing never set it.
			return version;
		}
		else
		{
			httpclient.getConnectionManager().shutdown();
			// The exception carries the status line, and the connection manager is shut down
			// before it is thrown.
			throw new Exception("Http request failed for GetUpdateInfo: " + resultRequest.getStatusLine());
		}
	}
}
