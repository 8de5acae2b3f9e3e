package app.logbook.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.internal.play_billing.PinLock;

import net.lansaria.mobileelogbook.R;
import net.lansaria.mobileelogbook.activities.EnterPinActivity;

/**
 * List-based twin of PinLockActivity with the same portrait and PIN-timeout rules, and onResume is
 * final here.
 */
public abstract class PinLockListActivity extends ListActivity
{
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // restrict to portrait mode
        if (getResources().getBoolean(R.bool.portrait_only))
        {
            // Only applied when the portrait_only resource flag is true.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onPause()
    {
        // Stores the pause time in the same shared field as PinLockActivity, so both base classes
        // measure the same timeout.
        super.onPause();
        // remember when the app went to the background
        PinLock.lastUnlockTime = System.currentTimeMillis();
    }

    @Override
    public final void onResume()
    {
        // Subclasses cannot override this method, so the PIN check always runs on resume.
        super.onResume();
        // ask for the PIN again when an id key is stored and more than 90 seconds have passed since the last pause
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("IdKey", null) != null
                && System.currentTimeMillis() - PinLock.lastUnlockTime > 90000L)
        {
            // Stays under the PIN screen so the list is shown again after the PIN is entered.
            startActivity(new Intent(this, EnterPinActivity.class));
        }
    }
}
