/*
 * Runs one of two background jobs for a RootFragment, picked by mode. Mode 0 sends a usage report
 * with the device id, app version, model, OS release and account details as a GET. Any other mode
 * asks the fragment's UpdateChecker for subscription purchases. Both jobs run in doInBackground,
 * which returns null, and errors in the report are printed and swallowed.
 */
package app.billing;

import android.os.AsyncTask;
import app.sync.ServerAddress;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.internal.play_billing.q2_2;

import java.net.URI;
import java.net.URL;
import java.util.Date;

import app.telterex.AccountStore;
import app.telterex.DeviceIdProvider;
import app.model2.UserInfo;
import net.lansaria.mobileelogbook.fragments.RootFragment;
import app.billingclient.BillingResult;
import app.billingclient.EventReporter;
import app.billingclient.UpdateChecker;
import app.billingclient.BillingEvents;
import app.billingclient.BillingResults;
import playstore.PurchaseQueryCall;
import playstore.QueryTimeoutAction;
import callbacks.BillingCallback;

public final class BackgroundCheckTask extends AsyncTask<Void, Void, Void> {
  public int mode;
  public final RootFragment fragment;

  private static final int APPENGINE = 0,
                           GOOGLEPLAY = 1;

  public BackgroundCheckTask(RootFragment fragment, int mode) {
    this.mode = mode;
    this.fragment = fragment;
  }

  /**
   * Any mode other than 1 becomes 0, so a mode of 2 sends the usage report; the third argument is
   * not used.
   */
  public BackgroundCheckTask(RootFragment fragment, int mode, int ignored) {
    this(fragment, mode != GOOGLEPLAY ? APPENGINE : GOOGLEPLAY);
  }

  @Override
  protected Void doInBackground(Void[] nothing) {
    switch (this.mode) {
      case APPENGINE:
        try {
          String device = DeviceIdProvider.getDeviceId(this.fragment.getActivity());
          String version = this.fragment.getActivity().getPackageManager().getPackageInfo(this.fragment.getActivity().getPackageName(), 0).versionName;
          String machine = Build.MODEL;
          String release = Build.VERSION.RELEASE;

          UserInfo user = AccountStore.getUser(this.fragment.getActivity());
          // Without a signed-in user the name, expiry and product go out empty; expiry is the Date
          // in epoch milliseconds, so 1000 ms gives "1000".
          String username = user != null ? user.m_username : "";
          Date subscription = user != null ? user.m_expiry : null;
          String expiration = subscription != null ? Long.toString(subscription.getTime()) : "";
          String product = user != null && user.m_product != null ? user.m_product : "";

          // String.format fills the fields without escaping; the five-argument URI constructor
          // then quotes characters that are not legal in a URI.
          String query = String.format("app=elogbook&username=%s&device=%s&version=%s&machine=%s&os=%s&expiry=%s&product=%s",
              username,
              device,
              version,
              machine,
              release,
              expiration,
              product);
          // builds the usage report address and sends the report as a GET; the answer is not read
          URI uri = ServerAddress.uri(new URI("https", "phonehome.example", "/androidphonehome", query, null));
          URL url = uri.toURL();
          url.openConnection().getInputStream().close();
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;

      default:
        UpdateChecker checker = this.fragment.updateChecker;

        // Without a ready checker nothing is queried, initialised is left as it was, and the
        // reason is only logged.
        if (checker != null && checker.isReady()) {
          // query the subscription purchases; a failure that happens at once is
          // logged and reported straight to the callback
          BillingCallback callback = new BillingCallback(9, this);
          // The labelled block lets a successful submit skip the failure path: break query jumps
          // past the event and the immediate callback.
          query: {
            EventReporter logger;
            BillingResult response;
            int reason;
            if (!checker.isReady()) {
              logger = checker.eventReporter;
              response = BillingResults.SERVICE_DISCONNECTED;
              reason = 2;
            } else if (TextUtils.isEmpty("subs")) {
              com.google.android.gms.internal.play_billing.s.e("BillingClient",
                  "Please provide a valid product type.");
              logger = checker.eventReporter;
              response = BillingResults.INVALID_PRODUCT_TYPE;
              reason = 50;
            } else {
              // submitTask gets a 30,000 ms timeout with a QueryTimeoutAction on the checker's
              // handler; a non-null return skips the code below and leaves the outcome to the
              // submitted task and its timeout action.
              if (checker.submitTask(new PurchaseQueryCall(checker, "subs", callback, 0), 30000L,
                  new QueryTimeoutAction(checker, 0, callback), checker.getHandler()) != null) {
                break query;
              }
              response = checker.getConnectionResult();
              logger = checker.eventReporter;
              // Reports the checker's current connection result under reason 25, where the other
              // branches use 2 and 50.
              reason = 25;
            }
            // The event carries the same 9 given to BillingCallback, and the callback gets the
            // failure response at once.
            q2_2 event = BillingEvents.create(reason, 9, response);
            ((androidx.activity.result.d_2) logger).i(event);
            callback.onQueryResult(response, com.google.android.gms.internal.play_billing.k_2.f);
          }

          // Set whichever branch ran, after the query was submitted or its failure reported.
          this.fragment.initialised = true;
        } else
          Log.d(BackgroundCheckTask.class.getSimpleName(), "BillingClient was null or not started so did nothing: " + this.fragment.updateChecker);

        break;
    }
    return null;
  }
}
