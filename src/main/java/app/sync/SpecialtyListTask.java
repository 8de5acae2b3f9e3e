/*
 * Background task that posts a GetSpecialtyList SOAP request, parses the reply with a
 * SpecialtyListHandler and returns the specialties that need an update. The handler reads and
 * writes this task's public fields as its parse state. During parsing it also updates the local
 * specialities table through the resolver. Any failure, including a non-200 reply, is printed and
 * yields null.
 */
package app.sync;

import android.content.ContentResolver;
import android.os.AsyncTask;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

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

public abstract class SpecialtyListTask extends AsyncTask<Void, Void, ArrayList<Speciality>>
{
	public ContentResolver resolver = null;
	/**
	 * Reply specialties keyed by name; the handler removes the ones already stored locally.
	 */
	public HashMap<String, Speciality> specialtiesByName = null;
	/**
	 * Filled by the handler's endDocument with the stored specialties whose update check passes,
	 * and returned as the result.
	 */
	public ArrayList<Speciality> specialties = null; 
	/**
	 * Parse state owned by SpecialtyListHandler: these flags send text into the name buffers, and
	 * the buffers are replaced at each record.
	 */
	public boolean inName = false;
	public boolean inLongName = false;
	public StringBuffer nameBuffer = null;	 
	public StringBuffer longNameBuffer = null;
	
	public SpecialtyListTask(ContentResolver resolver)
	{
		specialtiesByName = new HashMap<String, Speciality>();
		specialties = new ArrayList<Speciality>();
		this.resolver = resolver;
	}

	
	@Override
	public final ArrayList<Speciality> doInBackground(Void... params)
	{

		try
		{
			return fetchSpecialties();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}
	}


	public final ArrayList<Speciality> fetchSpecialties() throws Exception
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
		str = CatalogUtils.concat2(str, "<GetSpecialtyList xmlns=\"https://www.clinicalrecords.example/records\">");
		str = CatalogUtils.concat2(str, "<clientid xsi:type=\"xsd:string\">android</clientid>");
		str = CatalogUtils.concat2(str, "</GetSpecialtyList>");
		str = CatalogUtils.concat2(str, "</SOAP-ENV:Body>");
		str = CatalogUtils.concat2(str, "</SOAP-ENV:Envelope>");

		StringEntity tmp = null;

		tmp = new StringEntity(str, "UTF-8");
		tmp.setContentType("text/xml");

		httppost.setHeader("SOAPAction", "https://www.clinicalrecords.example/records/GetSpecialtyList");
		httppost.setEntity(tmp);

		HttpResponse result = httpclient.execute(httppost);

		BasicHttpResponse resultRequest = (BasicHttpResponse) result;

		// Any other status shuts the client down and throws; doInBackground catches the exception
		// and returns null.
		if (resultRequest.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
		{
			// The body is read into a string before shutdown, so parsing does not depend on the
			// open connection.
			String the_string_response = EntityUtils.toString(resultRequest.getEntity());
			httpclient.getConnectionManager().shutdown();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness passes the local name to the handler, so elements such as "db"
			// match regardless of prefix.
			factory.setNamespaceAware(true);
			SAXParser saxParser;
			saxParser = factory.newSAXParser();
			XMLReader reader = saxParser.getXMLReader();
			reader.setContentHandler(new SpecialtyListHandler(this));

			reader.parse(new InputSource(new StringReader(the_string_response)));

			// Parsing has already run endDocument, so this list reflects the synced table.
			return specialties;
		}
		else
		{
			httpclient.getConnectionManager().shutdown();
			throw new Exception("Http request failed for GetSpecialtyList: " + resultRequest.getStatusLine());
		}
	}
}
