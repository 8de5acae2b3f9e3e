/*
 * Parses the specialty-list reply and keeps all of its parse state on the owning
 * SpecialtyListTask. Each "db" record becomes a Speciality, keyed by name in the owner's map. At
 * endDocument the handler syncs the local specialities table through the resolver. Local names
 * absent from the reply are deleted. Reply names not yet stored are inserted when
 * Speciality.specialityList contains them. The table is then read again, and each row whose
 * DbUpdateChecker reports needsUpdate is added to the owner's result list.
 */
package app.sync;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Iterator;

import app.model2.Speciality;

import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class SpecialtyListHandler extends DefaultHandler
{
	public final SpecialtyListTask owner;
	public SpecialtyListHandler(SpecialtyListTask owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void characters(char[] ch, int start, int len)
	{
		// Chunks are appended because SAX may split one element's text over several calls.
		String text = new String(ch, start, len);
		if (owner.inName)
		{
			owner.nameBuffer.append(text);
		}
		else if (owner.inLongName)
		{
			owner.longNameBuffer.append(text);
		}
	}
	
	@Override
	public void endDocument()
	{
		Cursor deletionCursor = null;
		Cursor existingCursor = null;
		try
		{
			ArrayList<String> deletions = new ArrayList<String>();
			deletionCursor = owner.resolver.query(TablesContentProvider.specialitiesUri, Speciality.columns, null, null, null);
			// With no rows, isAfterLast is already true, so the scan is skipped.
			deletionCursor.moveToFirst();
			while (!deletionCursor.isAfterLast())
			{
				String specialty = deletionCursor.getString(deletionCursor.getColumnIndex("Name"));
				Speciality details = owner.specialtiesByName.get(specialty);
				if (details == null)
				{
					// Local specialties missing from the reply are deleted after this loop.
					deletions.add(specialty);
				}
				else
				{
					// Matched names leave the map, so afterwards the map holds only reply names
					// that are new to the local table.
					owner.specialtiesByName.remove(specialty);
				}
				deletionCursor.moveToNext();
			}
			// Deleting after the scan leaves the cursor's rows unchanged while the cursor is
			// walked.
			for (String specialty : deletions)
			{
				owner.resolver.delete(TablesContentProvider.specialitiesUri, "Name=?", new String[] { specialty });
			}
			
			Iterator<Speciality> iter2 = owner.specialtiesByName.values().iterator();
			while (iter2.hasNext())
			{
				Speciality speciality = iter2.next();
				String specialty = speciality.name;
				// Reply names outside specialityList are never stored locally.
				if (Speciality.specialityList.contains(specialty))
				{
					ContentValues values = new ContentValues();
					values.put("Name", speciality.name);
					values.put("LongName", speciality.longName);
					values.put("Version", speciality.version);
					owner.resolver.insert(TablesContentProvider.specialitiesUri, values);
				}
			}
			
			deletionCursor.close();
			deletionCursor = null;
			
			// Read again after the deletes and inserts, so the update checks cover both kept rows
			// and new rows.
			existingCursor = owner.resolver.query(TablesContentProvider.specialitiesUri, Speciality.columns, null, null, null);
			existingCursor.moveToFirst();
			while (!existingCursor.isAfterLast())
			{
				Speciality speciality = new Speciality(existingCursor);
				DbUpdateChecker checker = new DbUpdateChecker(speciality);
				// A failing check is printed and that row is skipped, so one bad specialty does
				// not stop the others.
				try
				{
					if (checker.needsUpdate())
					{
						owner.specialties.add(speciality);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				existingCursor.moveToNext();
			}
		}
		finally
		{
			// After an early exception, whichever cursor is still open is closed here.
			// deletionCursor was set to null after its close, so it is not closed twice.
			if (deletionCursor != null)
			{
				deletionCursor.close();
			}
			if (existingCursor != null)
			{
				existingCursor.close();
			}
		}
	}
	
	@Override
	public void endElement(String uri, String name, String qname)
	{
		if (name.equals("Name"))
		{
			owner.inName = false;
		}
		else if (name.equals("LongName"))
		{
			owner.inLongName = false;
		}
		else if (name.equals("db"))
		{
			// A record with no Name or LongName element reads it as empty text. A repeated name
			// replaces the earlier entry.
			Speciality speciality = new Speciality(owner.nameBuffer.toString(), owner.longNameBuffer.toString());
			owner.specialtiesByName.put(owner.nameBuffer.toString(), speciality);
		}
	}
	
	@Override
	public void startElement(String arg0, String name, String arg2, Attributes arg3)
	{
		if (name.equals("db"))
		{
			owner.nameBuffer = new StringBuffer();
			owner.longNameBuffer = new StringBuffer();
		}
		else if (name.equals("Name"))
		{
			owner.inName = true;
			owner.nameBuffer = new StringBuffer();
		}
		else if (name.equals("LongName"))
		{
			owner.inLongName = true;
			owner.longNameBuffer = new StringBuffer();
		}
	}
}
