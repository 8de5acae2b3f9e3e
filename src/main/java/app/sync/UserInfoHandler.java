/*
 * Collects the text of the sn, givenName, spec and surgicalGrade elements and copies it into the
 * owning fetcher's UserInfo when the document ends. startElement raises a flag and starts a fresh
 * buffer for each of these elements. characters appends to the buffer of the first raised flag,
 * and endElement lowers the flag. Elements are matched by local name only, whatever their
 * namespace.
 */
package app.sync;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import app.model2.UserInfo;

public final class UserInfoHandler extends DefaultHandler {
  public final UserDetailsFetcher owner;

  public UserInfoHandler(UserDetailsFetcher owner) {
    super();
    this.owner = owner;
  }

  /**
   * Never reset once set, and copied into m_validated, so a userinfo element anywhere in the reply
   * marks the user as validated.
   */
  public boolean inUserInfo = false;

  public boolean inSn = false;

  public boolean inGivenName = false;

  public boolean inSpec = false;

  public boolean inSurgicalGrade = false;

  public StringBuffer sn = null;

  public StringBuffer givenName = null;

  public StringBuffer spec = null;

  public StringBuffer surgicalGrade = null;

  @Override
  public final void characters(char[] ch, int start, int length) {
    // Flags are tested in the order sn, givenName, spec, surgicalGrade, so when elements nest the
    // earliest one in that order receives the text.
    final StringBuffer buffer;
    if (this.inSn) {
      buffer = this.sn;
    } else {
      if (this.inGivenName) {
        buffer = this.givenName;
      } else {
        if (this.inSpec) {
          buffer = this.spec;
        } else {
          if (!this.inSurgicalGrade) {
            return;
          }
          buffer = this.surgicalGrade;
        }
      }
    }
    // A parser may split one element's text across several characters calls, so appending keeps
    // the whole text.
    buffer.append(ch, start, length);
  }

  @Override
  public final void endDocument() {
    // A buffer stays null when its element never appeared, and the matching UserInfo field is then
    // left unchanged. A repeated element keeps only its last occurrence, because startElement
    // replaces the buffer.
    final UserInfo that = owner.result;
    that.m_validated = this.inUserInfo;
    final StringBuffer snText = this.sn;
    if ((snText != null)) {
      that.m_surname = snText.toString();
    }
    final StringBuffer givenNameText = this.givenName;
    if ((givenNameText != null)) {
      this.owner.result.m_givenName = givenNameText.toString();
    }
    final StringBuffer specText = this.spec;
    if ((specText != null)) {
      this.owner.result.m_speciality = specText.toString();
    }
    final StringBuffer surgicalGradeText = this.surgicalGrade;
    if ((surgicalGradeText != null)) {
      this.owner.result.m_grade = surgicalGradeText.toString();
    }
  }

  @Override
  public final void endElement(String uri, String localName, String qName) {
    if (localName.equals("sn")) {
      this.inSn = false;
      return;
    }
    if (localName.equals("givenName")) {
      this.inGivenName = false;
      return;
    }
    if (localName.equals("spec")) {
      this.inSpec = false;
      return;
    }
    if (localName.equals("surgicalGrade")) {
      this.inSurgicalGrade = false;
    }
  }

  @Override
  public final void startElement(String uri, String localName, String qName, Attributes attributes) {
    if (localName.equals("userinfo")) {
      this.inUserInfo = true;
      return;
    }
    if (localName.equals("sn")) {
      this.inSn = true;
      this.sn = new StringBuffer();
      return;
    }
    if (localName.equals("givenName")) {
      this.inGivenName = true;
      this.givenName = new StringBuffer();
      return;
    }
    if (localName.equals("spec")) {
      this.inSpec = true;
      this.spec = new StringBuffer();
      return;
    }
    if (localName.equals("surgicalGrade")) {
      this.inSurgicalGrade = true;
      this.surgicalGrade = new StringBuffer();
    }
  }
}
