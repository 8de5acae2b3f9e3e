package net.lansaria.mobileelogbook.activities;

import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import net.lansaria.mobileelogbook.R;
import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;

import app.adapters.PickerSectionsAdapter;
import app.logbook.ui.ChooserLoaderCallbacks;
import app.logbook.ui.HospitalLevelClickListener;
import app.logbook.ui.ItemUriCursorAdapter;

/**
 * Hospital chooser of the operation forms (request 103, extra "Speciality"): favourites, the
 * regions of the default country and the other countries, or a search. Returns
 * "vnd.android.cursor.item/Hospitals".
 */
public class DisplayHospitalsLevel1Activity extends SearchChooserActivity {

	public PickerSectionsAdapter levelsAdapter = null;
	public ItemUriCursorAdapter searchAdapter = null;
	// The PickerSectionsAdapter mode of the lists; the kind of the search hits' adapter and loader.
	private final int levelsMode;
	private final int searchKind;

	public DisplayHospitalsLevel1Activity() {
		// Mode 1: Favourites, Regions, Countries on loaders 0-2.
		this(1, 2);
	}

	/**
	 * Subclasses choose the sections' mode and the search kind. Mode 1 has no "Use last hospital"
	 * section.
	 */
	protected DisplayHospitalsLevel1Activity(final int levelsMode, final int searchKind) {
		super(TablesContentProvider.hospitalsUri, "vnd.android.cursor.item/Hospitals");
		this.levelsMode = levelsMode;
		this.searchKind = searchKind;
	}

	@Override
	protected final void createLists() {
		levelsAdapter = new PickerSectionsAdapter(this, speciality, levelsMode);
		searchAdapter = new ItemUriCursorAdapter(this, this, R.layout.dialog_listview, new String[] { "Name" },
				new int[] { R.id.dialog_listview_text }, searchKind);
	}

	@Override
	protected final void search(final Bundle args) {
		// Search uses loader 3, after the sections' loaders 0-2, so a search never replaces a
		// section's loader.
		getLoaderManager().restartLoader(3, args, new ChooserLoaderCallbacks(this, searchKind));
	}

	@Override
	protected final ListAdapter list(final int kind) {
		// Kind 0 is the sections list. Any other kind gives the search hits.
		return kind == 0 ? levelsAdapter : searchAdapter;
	}

	@Override
	protected AdapterView.OnItemClickListener clickListener(final int kind) {
		return new HospitalLevelClickListener(this, kind);
	}

	@Override
	protected final boolean passesBack(final int requestCode) {
		// The hospital picked through a region (100) or a country (101) goes back to the caller.
		return requestCode == 100 || requestCode == 101;
	}
}
