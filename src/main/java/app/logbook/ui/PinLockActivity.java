package app.logbook.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.internal.play_billing.PinLock;

import net.lansaria.mobileelogbook.R;
import net.lansaria.mobileelogbook.activities.EnterPinActivity;

/**
 * Base activity that locks the app behind the PIN screen after it has been in the background for
 * too long.
 */
public abstract class PinLockActivity extends Activity {
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // restrict to portrait mode
        if (getResources().getBoolean(R.bool.portrait_only))
        {
            // Only applied when the portrait_only resource flag is true, so other configurations
            // keep free rotation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onPause()
    {
        // The shared timestamp is written on every pause, so the value read on resume belongs to
        // the most recently paused activity.
        super.onPause();
        // remember when the app went to the background
        PinLock.lastUnlockTime = System.currentTimeMillis();
    }

    @Override
    public void onResume()
    {
        // With no stored IdKey the check is skipped entirely, so a user without a PIN is never
        // prompted.
        super.onResume();
        // ask for the PIN again when an id key is stored and more than 90 seconds have passed since the last pause
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("IdKey", null) != null
                && System.currentTimeMillis() - PinLock.lastUnlockTime > 90000L)
        {
            // Starts the PIN screen on top of this activity instead of finishing it, so the user
            // comes back here once the PIN is accepted.
            startActivity(new Intent(this, EnterPinActivity.class));
        }
    }
}
