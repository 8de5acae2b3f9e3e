/*
 * Parses a favourites reply into insert operations queued on the helper's results list.
 * startDocument first queues a delete with no selection on the chosen favourites table. Each
 * closing "db" record then queues one insert of its Specialty text and its code. Mode 0 reads
 * HospCode into the favourite-hospitals table. Any other mode reads OpCode into the OpID column of
 * the favourite-operations table. The in* flags send text chunks to the buffer of the open
 * element.
 */
package app.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import net.lansaria.mobileelogbook.contentproviders.UserSettingsContentProvider;

import org.xml.sax.Attributes;

public final class SpecialtyCodesHandler extends DataHandler
{
	/**
	 * 0 selects hospital codes and any other value selects operation codes; the constructors set
	 * it.
	 */
	public int mode;
	public final SettingsFetcher helper;
	
	public boolean inSpecialty = false;
	public boolean inCode = false;
	/**
	 * Set when NewDataSet opens and never cleared afterwards.
	 */
	public boolean inDataSet = false;
	public StringBuffer specialty = null;
	public StringBuffer code = null;
	
	public SpecialtyCodesHandler(SettingsFetcher helper, int mode)
	{
		this.mode = mode;
		this.helper = helper;
	}
	
	/**
	 * Builds a hospital-code handler (mode 0) for a favourites table.
	 */
	public SpecialtyCodesHandler(FavouritesTable helper)
	{
		this((SettingsFetcher) helper, 0);
	}
	
	// The mode argument is ignored; this constructor always selects operations.
	public SpecialtyCodesHandler(FavouritesTable helper, int mode)
	{
		this((SettingsFetcher) helper, 1);
	}
	
	/**
	 * Both branches report only whether NewDataSet opened. A reply whose data set holds no records
	 * still counts as data, unlike the handlers that count queued operations.
	 */
	@Override
	public boolean hasData()
	{
		switch (mode)
		{
		case 0:
			return inDataSet;
		default:
			return inDataSet;
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int len)
	{
		switch (mode)
		{
		case 0:
			// Text outside a Specialty or code element is dropped. Chunks are appended because SAX
			// may split one element's text over several calls.
			if (inSpecialty)
			{
				specialty.append(ch, start, len);
			}
			else if (inCode)
			{
				code.append(ch, start, len);
			}
			else
			{
				return;
			}
			break;
		default:
			if (inSpecialty)
			{
				specialty.append(ch, start, len);
			}
			else if (inCode)
			{
				code.append(ch, start, len);
			}
			else
			{
				return;
			}
			break;
		}
	}
	
	@Override
	public void endDocument()
	{
	}
	
	@Override
	public void endElement(String ns, String name, String qname)
	{
		switch (mode)
		{
		case 0:
			// Assumes the record has a "Specialty" element; otherwise specialty is null and this
			// throws. A missing code is stored as an empty string.
			if (name.equals("db"))
			{
				ContentValues rowData = new ContentValues();
				rowData.put("Speciality", specialty.toString());
				rowData.put("HospCode", code != null ? code.toString() : "");
				helper.results.add(ContentProviderOperation.newInsert(UserSettingsContentProvider.favouriteHospitalsUri).withValues(rowData).build());
			}
			else if (name.equals("Specialty"))
			{
				inSpecialty = false;
			}
			else if (name.equals("HospCode"))
			{
				inCode = false;
			}
			break;
		default:
			// For example, <db><Specialty>X</Specialty><OpCode>12</OpCode></db> queues an insert
			// with Speciality "X" and OpID "12".
			if (name.equals("db"))
			{
				ContentValues values = new ContentValues();
				values.put("Speciality", specialty.toString());
				values.put("OpID", code != null ? code.toString() : "");
				helper.results.add(ContentProviderOperation.newInsert(UserSettingsContentProvider.favouriteOperationsUri).withValues(values).build());
			}
			else if (name.equals("Specialty"))
			{
				inSpecialty = false;
			}
			else if (name.equals("OpCode"))
			{
				inCode = false;
			}
			break;
		}
	}
	
	@Override
	public void startDocument()
	{
		switch (mode)
		{
		case 0:
			// Queued before any insert, so the delete sits ahead of the rows this parse adds.
			helper.results.add(ContentProviderOperation.newDelete(UserSettingsContentProvider.favouriteHospitalsUri).build());
			break;
		default:
			helper.results.add(ContentProviderOperation.newDelete(UserSettingsContentProvider.favouriteOperationsUri).build());
			break;
		}
	}
	
	@Override
	public void startElement(String ns, String name, String qname, Attributes atts)
	{
		// Each record starts without values, so none carries over from the previous record.
		if (name.equals("db"))
		{
			specialty = null;
			code = null;
		}
		switch (mode)
		{
		case 0:
			if (name.equals("NewDataSet"))
			{
				inDataSet = true;
			}
			else if (name.equals("Specialty"))
			{
				inSpecialty = true;
				specialty = new StringBuffer();
			}
			else if (name.equals("HospCode"))
			{
				inCode = true;
				code = new StringBuffer();
			}
			break;
		default:
			if (name.equals("NewDataSet"))
			{
				inDataSet = true;
			}
			else if (name.equals("Specialty"))
			{
				inSpecialty = true;
				specialty = new StringBuffer();
			}
			else if (name.equals("OpCode"))
			{
				inCode = true;
				code = new StringBuffer();
			}
			break;
		}
	}
}
