// Stand-in for Google Play Billing's acknowledge call to the store service; the listener hears the result on the client's handler.
package app.billing;

import java.util.concurrent.Callable;

import androidx.emoji2.text.q_2;

import app.billingclient.BillingResults;
import app.billingclient.StandInStore;
import app.billingclient.UpdateChecker;
import app.listeners.AlwaysSucceededListener;

public final class AcknowledgeTask implements Callable {
  private final UpdateChecker client;
  private final q_2 params;
  private final AlwaysSucceededListener listener;

  public AcknowledgeTask(UpdateChecker client, q_2 params, AlwaysSucceededListener listener, int unused) {
    this.client = client;
    this.params = params;
    this.listener = listener;
  }

  @Override
  public Object call() throws Exception {
    StandInStore.acknowledge(params.a);
    client.getHandler().post(new Runnable() {
      @Override
      public void run() {
        // Always OK; the library reports the store's actual response.
        listener.onResult(BillingResults.OK);
      }
    });
    return null;
  }
}
