package app.sync;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Parsers for downloaded tables report through hasData whether anything was read.
 */
public abstract class DataHandler extends DefaultHandler {
  /**
   *  Returns true if any data were loaded, otherwise false.
   */
  public abstract boolean hasData();
}
