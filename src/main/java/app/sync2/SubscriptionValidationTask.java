package app.sync2;

import android.app.Activity;
import android.util.Log;

import java.util.Date;
import java.util.Map;

/**
 * Asks the subscription server whether the request's user may upload the request's operations.
 * The result carries the server's answer (valid, the expiry when the user has or had a
 * subscription, and optional title and message), or is null when the server cannot be asked.
 */
public class SubscriptionValidationTask extends SubscriptionServerTask<ValidationRequest> {

    public SubscriptionValidationTask(Activity activity) {
        super(activity);
    }

    @Override
    protected SubscriptionStatus doInBackground(ValidationRequest... params) {
        try {
            final ValidationRequest request = params[0];
            Map jsonMap = getJson("/validateandroidupload", request.userName,
                    String.format("&count=%d", request.operationCount), "validating subscription");
            if (jsonMap == null) {
                return null;
            }
            SubscriptionStatus status = new SubscriptionStatus();
            // Only a JSON true counts. A missing key, false or the string "true" all leave valid
            // false.
            status.valid = Boolean.TRUE.equals(jsonMap.get("valid"));
            status.title = (String) jsonMap.get("title");
            status.message = (String) jsonMap.get("message");
            String expiry = (String) jsonMap.get("expiry");
            status.expiryDate = (expiry != null) ? new Date(Long.parseLong(expiry)) : null;
            String username = (String) jsonMap.get("username");
            // The server's username wins when given; otherwise the request's name is kept.
            status.username = (username != null) ? username : request.userName;
            return status;
        } catch (Exception e) {
            Log.w(getClass().getSimpleName(), "Exception occured when validating subscription", e);
            return null;
        }
    }
}
