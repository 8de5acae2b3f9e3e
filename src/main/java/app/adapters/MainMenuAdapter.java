/*
 * Builds two kinds of menu on top of SeparatedListAdapter. The cursor constructor makes two
 * sections, titled Favourites and All when mode is 1 and Operations and Groups otherwise. The
 * other constructor makes five fixed sections for the user, subscription, configuration, download
 * and support menus, and sets mode to 2. getItemKind maps a list position to its section through
 * sectionOf.
 */
package app.adapters;

import android.content.Context;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.SimpleCursorAdapter;

import app.logbook.ui.SettingsListAdapter;
import app.logbook.ui.SubscriptionAdapter;
import app.logbook.ui.SupportListAdapter;
import app.logbook.ui.UserMenuAdapter;

public final class MainMenuAdapter extends SeparatedListAdapter {
    public final int mode;

    public MainMenuAdapter(Context c, SimpleCursorAdapter operationAdapter, SimpleCursorAdapter operationGroupAdapter, int mode) {
        super(c);
        this.mode = mode;
        if (mode != 1) {
            addSectionsWithHeaders(new String[]{"Operations", "Groups"}, new Adapter[]{operationAdapter, operationGroupAdapter});
            return;
        }
        addSectionsWithHeaders(new String[]{"Favourites", "All"}, new Adapter[]{operationAdapter, operationGroupAdapter});
    }

    /**
     * Returns 0 for an item in the first section, 1 for an item in the second, and -1 for any
     * header or out-of-range position. With five sections, items in sections 2 to 4 also give -1.
     * Both mode branches return the same result.
     */
    public final int getItemKind(int Position) {
        switch (this.mode) {
            case 0:
                int i = sectionOf(Position);
                switch (i) {
                    case -1:
                        return -1;
                    case 0:
                        return 0;
                    case 1:
                        return 1;
                    default:
                        return -1;
                }
            default:
                int i2 = sectionOf(Position);
                switch (i2) {
                    case -1:
                        return -1;
                    case 0:
                        return 0;
                    case 1:
                        return 1;
                    default:
                        return -1;
                }
        }
    }

    public MainMenuAdapter(Context c, UserMenuAdapter userMenu, SubscriptionAdapter subscriptionAdapter, SettingsListAdapter settingsAdapter, ArrayAdapter downloadAdapter, SupportListAdapter supportAdapter) {
        super(c);
        this.mode = 2;
        addSectionsWithHeaders(new String[]{"User", "Subscription", "Configuration", "Downloads", "Support"}, new Adapter[]{userMenu, subscriptionAdapter, settingsAdapter, downloadAdapter, supportAdapter});
    }
}
