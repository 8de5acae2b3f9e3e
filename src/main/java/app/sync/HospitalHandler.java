/*
 * Turns a hospitals XML reply into content-provider operations on the CatalogTable's shared
 * operations list, all for the helper's current specialty. startDocument queues a delete of that
 * specialty's hospital rows, so the delete sits ahead of every insert. Each closing "db" record
 * then queues one insert built from the text of its R, ID and N elements. Each in* flag is set by
 * its element's start tag and cleared by its end tag, which sends the character chunks to the
 * buffer of the open element.
 */
package app.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;

import org.xml.sax.Attributes;

public final class HospitalHandler extends DataHandler
{
	public final CatalogTable helper;
	
	/**
	 * The characters method checks these flags in order, so when more than one is on, R is checked
	 * first.
	 */
	public boolean inId = false;
	/**
	 * Set when a record's first ID closes, so later ID elements in the same record are skipped;
	 * cleared at each "db" start.
	 */
	public boolean idDone = false;
	public boolean inRegion = false;
	public boolean inName = false;
	public StringBuffer hospitalId = null;
	public StringBuffer regionId = null;
	public StringBuffer name = null;
	
	public HospitalHandler(CatalogTable helper)
	{
		this.helper = helper;
	}
	
	@Override
	public void characters(char[] ch, int start, int len)
	{
		// SAX may split one element's text over several calls, so each chunk is appended rather
		// than assigned.
		if (inRegion)
		{
			regionId.append(ch, start, len);
		}
		else if (inId)
		{
			hospitalId.append(ch, start, len);
		}
		else if (inName)
		{
			name.append(ch, start, len);
		}
	}
	
	/**
	 * True once a row was read: the list holds the delete queued at the start plus an insert.
	 */
	@Override
	public boolean hasData()
	{
		return helper.operations.size() > 1;
	}

	@Override
	public void endDocument()
	{
	}
	
	@Override
	public void endElement(String ns, String name, String qname)
	{
		// The buffers are emptied at each "db" start, so a record lacking R, ID or N reads it as
		// empty text.
		if (name.equals("db"))
		{
			ContentValues values = new ContentValues();
			// Every row carries the helper's specialty, which is the same value the startDocument
			// delete matches on.
			values.put("Speciality", helper.speciality.name);
			CatalogUtils.putIntegerFromBuffer(hospitalId, values, "HospitalId");
			CatalogUtils.putIntegerFromBuffer(regionId, values, "RegionId");
			values.put("Name", HospitalHandler.this.name.toString());
			helper.operations.add(ContentProviderOperation.newInsert(TablesContentProvider.hospitalsUri)
			.withValues(values).build());
		}
		else if (name.equals("R"))
		{
			inRegion = false;
		}
		else if (name.equals("ID"))
		{
			inId = false;
			idDone = true;
		}
		else if (name.equals("N"))
		{
			inName = false;
		}
	}
	
	@Override
	public void startDocument()
	{
		helper.operations.add(ContentProviderOperation.newDelete(TablesContentProvider.hospitalsUri)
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
			idDone = false;
			hospitalId = new StringBuffer();
			regionId = new StringBuffer();
			HospitalHandler.this.name = new StringBuffer();
		}
		else if (name.equals("R"))
		{
			inRegion = true;
			regionId = new StringBuffer();
		}
		else if (name.equals("ID") && !idDone)
		{
			inId = true;
			hospitalId = new StringBuffer();
		}
		else if (name.equals("N"))
		{
			// Each N start replaces the buffer, so when N repeats in one record, the last N wins.
			inName = true;
			HospitalHandler.this.name = new StringBuffer();
		}
	}
}
