/*
 * Turns a supervision-codes reply into content-provider operations on the CatalogTable's
 * operations list, all for the helper's current specialty. startDocument queues a delete of that
 * specialty's supervision codes ahead of any insert. Each closing "db" record queues one insert of
 * its SupervisionID, text, code and class. Each in* flag is set on its element's start tag and
 * cleared on its end tag, and it sends the text chunks to that element's buffer.
 */
package app.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;

import org.xml.sax.Attributes;

public final class SupervisionHandler extends DataHandler
{
	public final CatalogTable helper;
	
	public boolean inSupervisionId = false;
	public boolean inText = false;
	public boolean inCode = false;
	public boolean inClass = false;
	
	public StringBuffer supervisionId = null;
	public StringBuffer text = null;
	public StringBuffer code = null;
	public StringBuffer supervisionClass = null;
	
	public SupervisionHandler(CatalogTable helper)
	{
		this.helper = helper;
	}
	
	@Override
	public void characters(char[] ch, int start, int len)
	{
		// Chunks are appended because SAX may split one element's text over several calls. Only
		// the first flag found on receives them.
		if (inSupervisionId)
		{
			supervisionId.append(ch, start, len);
		}
		else if (inText)
		{
			text.append(ch, start, len);
		}
		else if (inCode)
		{
			code.append(ch, start, len);
		}
		else if (inClass)
		{
			supervisionClass.append(ch, start, len);
		}
	}
	
	/**
	 * True once a row was read: the list holds the delete queued at the start plus an insert.
	 */
	@Override
	public boolean hasData()
	{
		// Same test as for hospitals: more than the single delete means at least one record
		// closed.
		return helper.operations.size() > 1;
	}

	@Override
	public void endDocument()
	{
	}
	
	@Override
	public void endElement(String ns, String name, String qname)
	{
		// The buffers are emptied at each "db" start, so a field the record leaves out reads as
		// empty text.
		if (name.equals("db"))
		{
			ContentValues values = new ContentValues();
			// Every row carries the helper's specialty, which is the value the startDocument
			// delete matches on.
			values.put("Speciality", helper.speciality.name);
			CatalogUtils.putIntegerFromBuffer(supervisionId, values, "SupervisionId");
			values.put("Text", text.toString());
			values.put("Code", code.toString());
			values.put("Class", supervisionClass.toString());
			helper.operations.add(ContentProviderOperation.newInsert(TablesContentProvider.supervisionCodesUri)
			.withValues(values).build());
		}
		else if (name.equals("SupervisionID"))
		{
			inSupervisionId = false;
		}
		else if (name.equals("SupervisionText"))
		{
			inText = false;
		}
		else if (name.equals("SupervisionCode"))
		{
			inCode = false;
		}
		else if (name.equals("SupervisionClass"))
		{
			inClass = false;
		}
	}
	
	@Override
	public void startDocument()
	{
		helper.operations.add(ContentProviderOperation.newDelete(TablesContentProvider.supervisionCodesUri)
				.withSelection("Speciality=?", new String[] { helper.speciality.name }).build());
	}
	
	@Override
	public void startElement(String ns, String name, String qname, Attributes atts)
	{
		if (name.equals("NewDataSet"))
		{
		}
		else if (name.equals("db"))
		{
			supervisionId = new StringBuffer();
			text = new StringBuffer();
			code = new StringBuffer();
			supervisionClass = new StringBuffer();
		}
		else if (name.equals("SupervisionID"))
		{
			// Each field start replaces its buffer, so a repeated field keeps its last value; e.g.
			// SupervisionText "a" then "b" stores "b".
			inSupervisionId = true;
			supervisionId = new StringBuffer();
		}
		else if (name.equals("SupervisionText"))
		{
			inText = true;
			text = new StringBuffer();
		}
		else if (name.equals("SupervisionCode"))
		{
			inCode = true;
			code = new StringBuffer();
		}
		else if (name.equals("SupervisionClass"))
		{
			inClass = true;
			supervisionClass = new StringBuffer();
		}
	}
}
