/*
 * Checks a user's credentials with a GetUserDetails SOAP call and fills a UserInfo from the reply.
 * fetchUserDetails sets the user name on result first, then posts the escaped credentials and the
 * device id. It parses the body with a UserInfoHandler, which writes the surname, given name,
 * speciality, grade and a validated flag back into this fetcher's result at the end of the
 * document. Any Exception, including a non-200 status, is printed and turns into a null return
 * instead of propagating.
 */
package app.sync;

import android.app.Activity;
import android.content.Context;

import java.io.Reader;
import java.io.StringReader;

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
import app.model2.UserInfo;

/**
 * Downloads user specific information from logbook server.
 */
public final class UserDetailsFetcher {
  /**
   * One object per fetcher, so a second call writes into the same UserInfo. Fields missing from a
   * later reply keep their earlier values.
   */
  public final UserInfo result = new UserInfo();

  public Context context = null;

  public UserDetailsFetcher(Activity context) {
    super();
    this.context = context;
  }

  /**
   * On success this returns the same result instance every time.
   */
  public final UserInfo fetchUserDetails(String userName, String password) {
    try {
      this.result.setUsername(userName);
      String string0 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
        "<SOAP-ENV:Envelope \n" +
        "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" \n" +
        "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n" +
        "xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" \n" +
        "SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" \n" +
        "xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
      string0 = (string0 + "<SOAP-ENV:Body>");
      string0 = (string0 + "<GetUserDetails xmlns=\"https://www.records.example/service\">");
      string0 = (string0 +
        ("<username xsi:type=\"xsd:string\">" + TextUtils.htmlEncode(userName) +
          "</username>"));
      string0 = (string0 +
        ("<password xsi:type=\"xsd:string\">" + TextUtils.htmlEncode(password))
          + "</password>");
      // The device id is inserted without escaping, unlike the user name and password.
      final String deviceId = DeviceIdProvider.getDeviceId(this.context);
      string0 = (string0 +
        ("<clientid xsi:type=\"xsd:string\">" + deviceId) +
        "</clientid>");
      string0 = (string0 + "</GetUserDetails>");
      string0 = (string0 + "</SOAP-ENV:Body>");
      string0 = (string0 + "</SOAP-ENV:Envelope>");
      final String request = string0;
      final String endPointUrl = "https://services.records.example/LogbookIFV3.asmx";
      final HttpPost post = new HttpPost(ServerAddress.url(endPointUrl));
      final StringEntity se = new StringEntity(request, "UTF-8");
      se.setContentType("text/xml");
      final String action = "https://www.records.example/service/GetUserDetails";
      post.setHeader("SOAPAction", action);
      post.setEntity(se);
      final HttpClient client = new DefaultHttpClient();
      final HttpResponse httpResponse = client.execute(post);
      final BasicHttpResponse basicHttpResponse = ((BasicHttpResponse) (httpResponse));
      final StatusLine statusLine = basicHttpResponse.getStatusLine();
      final int statusCode = statusLine.getStatusCode();
      // A non-200 status throws here, and the catch below turns it into a null return.
      if (statusCode != HttpStatus.SC_OK) {
        final StringBuilder sb = new StringBuilder();
        final String message = "Http request failed for GetUserInfo: ";
        sb.append(message);
        final StatusLine status = basicHttpResponse.getStatusLine();
        final String string = String.valueOf(status);
        sb.append(string);
        final String errMsg = sb.toString();
        client.getConnectionManager().shutdown();
        throw new Exception(errMsg);
      }
      final HttpEntity entity = httpResponse.getEntity();
      final String response = EntityUtils.toString(entity);
      // The client is released only after the body has been read into response.
      client.getConnectionManager().shutdown();
      final Reader reader = new StringReader(response);
      final SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      final SAXParser saxParser = factory.newSAXParser();
      final XMLReader xmlReader = saxParser.getXMLReader();
      // The handler keeps a reference to this fetcher and fills result when parsing ends.
      xmlReader.setContentHandler(new UserInfoHandler(this));
      // Ignore external entities in the response.
      xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
      xmlReader.parse(new InputSource(reader));
      return this.result;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
}
