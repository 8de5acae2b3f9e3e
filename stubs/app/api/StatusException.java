// Stand-in for com.google.android.gms.common.api.ApiException: a failed API call's status.
package app.api;

import com.google.android.gms.common.api.Status;

public class StatusException extends Exception {
    /**
     * The status is dropped here, unlike ApiException, which keeps it.
     */
    public StatusException(Status status) {
    }
}
