package net.lansaria.mobileelogbook.activities;

import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;

/**
 * The body regions of one operation group master (request 100, extras "Speciality" and "OGM" =
 * operationGroupMasterUri/_id); a region opens its groups, whose choice is passed back.
 */
public class OperationBodyRegionsActivity extends ChooserListActivity {

	public String speciality = null;
	public SimpleCursorAdapter adapter = null;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only kept in a field. listRowsOf reads Speciality from the intent itself for the query.
		speciality = getIntent().getStringExtra("Speciality");
		// Body regions name their master by OGMId.
		adapter = listRowsOf("OGM", "OGMId", TablesContentProvider.operationBodyRegionUri, 8);
	}
}
