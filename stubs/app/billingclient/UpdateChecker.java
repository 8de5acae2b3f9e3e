// Stand-in for Google Play Billing's BillingClientImpl, under the name the code calls it (the code also calls it
// app.billing., playstore. and updates.UpdateChecker; those callers point here). It talks to StandInStore
// instead of the Play Store service, and calls every listener on the main thread.
package app.billingclient;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import app.purchase.BillingSetupListener;
import s0.g_2;

public class UpdateChecker {
  public static final class ServiceConnection {
    public final BillingSetupListener listener;

    ServiceConnection(BillingSetupListener listener) {
      this.listener = listener;
    }
  }

  public final Context context;
  public final PurchasesUpdatedListener purchasesListener;
  public final Handler handler = new Handler(Looper.getMainLooper());
  public final EventReporter eventReporter = new EventReporter();
  public final String libraryVersion = "5.2.1";
  public ServiceConnection serviceConnection;
  /** What the connected service supports; set on connection. */
  public boolean subscriptionsSupported, extraParamsSupported, multiPurchaseSupported,
      productDetailsSupported, subscriptionsUpdateSupported, skuPackageSupported, acknowledgeSupported;
  public boolean pendingPurchases, alternativeBilling;
  private volatile boolean ready;

  public UpdateChecker(Context context, PurchasesUpdatedListener listener) {
    this.context = context.getApplicationContext();
    this.purchasesListener = listener;
  }

  public void startConnection(final BillingSetupListener listener) {
    serviceConnection = new ServiceConnection(listener);
    // Every feature but productDetailsSupported is on, whatever the device's Play Store offers.
    subscriptionsSupported = extraParamsSupported = multiPurchaseSupported = true;
    subscriptionsUpdateSupported = skuPackageSupported = acknowledgeSupported = true;
    ready = true;
    handler.post(new Runnable() {
      @Override
      public void run() {
        // Setup always succeeds at once, with no service bound.
        listener.onSetupFinished(BillingResults.OK);
      }
    });
  }

  public void endConnection() {
    ready = false;
    serviceConnection = null;
  }

  public boolean isReady() {
    return ready;
  }

  public BillingResult getConnectionResult() {
    return BillingResults.SERVICE_DISCONNECTED;
  }

  public Handler getHandler() {
    return handler;
  }

  /** A failed purchase-flow launch also reaches the purchases listener, as in the library. */
  public void notifyResult(final BillingResult result) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        purchasesListener.onPurchasesUpdated(result, null);
      }
    });
  }

  /** Runs task on a background thread; onTimeout runs on h if the task has not ended within timeoutMs. */
  public Future submitTask(Callable task, long timeoutMs, final Runnable onTimeout, Handler h) {
    final FutureTask future = new FutureTask(task);
    AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
    if (onTimeout != null) {
      h.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (!future.isDone()) {
            future.cancel(true);
            onTimeout.run();
          }
        }
      }, timeoutMs);
    }
    return future;
  }

  /** querySkuDetailsAsync. */
  public void c(g_2 params, final SkuDetailsResponseListener listener) {
    final BillingResult result = isReady() ? BillingResults.OK : BillingResults.SERVICE_DISCONNECTED;
    final ArrayList details = isReady() ? StandInStore.details(context, params.a, params.b) : new ArrayList();
    handler.post(new Runnable() {
      @Override
      public void run() {
        listener.onSkuDetailsResponse(result, details);
      }
    });
  }
}
