package app.logbook.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The search of the hospital, operation and diagnosis choosers: the search dialog sends
 * ACTION_SEARCH with the typed text, or ACTION_VIEW with a suggestion's row id as data.
 */
public final class ChooserSearch {
	public static final int MENU_SEARCH = 1;

	private ChooserSearch() {
	}

	/**
	 * Loader arguments {"query": typed text} of a search intent, or null for any other intent.
	 */
	public static Bundle queryArgs(final Intent intent) {
		if (intent == null || !Intent.ACTION_SEARCH.equals(intent.getAction())) {
			return null;
		}
		final Bundle args = new Bundle();
		// If the intent has no QUERY extra, the loader gets a null query.
		args.putString("query", intent.getStringExtra(SearchManager.QUERY));
		return args;
	}

	/**
	 * The row a picked suggestion names, as table/&lt;id&gt;, or null for any other intent.
	 */
	public static Uri viewedItem(final Intent intent, final Uri table) {
		if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) {
			return null;
		}
		// Only the last path segment of the data is kept. For example, data ending in /5 becomes
		// table/5.
		return Uri.parse(table + "/" + intent.getData().getLastPathSegment());
	}

	public static void addSearchItem(final Menu menu) {
		menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, "Search")
				.setIcon(android.R.drawable.ic_menu_search)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}
}
