// Stand-in for Google Play Billing's timeout action of the acknowledge call.
package app.billing;

import app.billingclient.BillingResults;
import app.billingclient.UpdateChecker;
import app.listeners.AlwaysSucceededListener;

public final class TimeoutTask implements Runnable {
  private final AlwaysSucceededListener listener;

  public TimeoutTask(UpdateChecker client, int unused, AlwaysSucceededListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    listener.onResult(BillingResults.buildResult(-3, "Timeout communicating with service."));
  }
}
