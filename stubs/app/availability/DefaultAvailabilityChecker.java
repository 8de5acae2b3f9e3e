// Stand-in for com.google.android.gms.common.GoogleApiAvailability.getInstance(): there are no Play
// services here, so it answers 1 (SERVICE_MISSING).
package app.availability;

import android.content.Context;

public final class DefaultAvailabilityChecker implements AvailabilityChecker {
    public static final DefaultAvailabilityChecker instance = new DefaultAvailabilityChecker();

    @Override
    public int check(Context context, int minVersion) {
        return 1;
    }
}
