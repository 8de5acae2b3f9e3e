// Stand-in for com.google.android.gms.common.GoogleApiAvailabilityLight.
package app.availability;

import android.content.Context;

public interface AvailabilityChecker {
    int check(Context context, int minVersion);
}
