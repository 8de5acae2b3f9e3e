package net.lansaria.mobileelogbook.activities;

import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;

/**
 * The hospitals of one region (request 100, extras "Speciality" and "Region" = regionsUri/_id). A
 * click returns "vnd.android.cursor.item/Hospitals" = hospitalsUri/&lt;row id&gt;.
 */
public class HospitalChooserActivity extends ChooserListActivity {

	public SimpleCursorAdapter adapter = null;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		// The Region extra must be a Uri. listRowsOf casts it and queries it for RegionId.
		super.onCreate(savedInstanceState);
		// Hospitals name their region by RegionId.
		adapter = listRowsOf("Region", "RegionId", TablesContentProvider.hospitalsUri, 6);
	}
}
