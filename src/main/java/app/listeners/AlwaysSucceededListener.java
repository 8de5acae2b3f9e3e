package app.listeners;

import android.util.Log;

import androidx.emoji2.text.q_2;

import app.billingclient.BillingResult;
import app.telterex.PurchaseHandler;

/**
 * PurchaseHandler's acknowledge listener. The purchase is already registered with the server when
 * it is acknowledged, so the outcome is only logged.
 */
public final class AlwaysSucceededListener {
  public final PurchaseHandler owner;
  public final int kind;
  public final q_2 params;

  public AlwaysSucceededListener(PurchaseHandler owner, int kind, q_2 params) {
    this.owner = owner;
    this.kind = kind;
    this.params = params;
  }

  public void onResult(BillingResult outcome) {
    // A failed result causes no action. It only appears in the log.
    Log.i(PurchaseHandler.class.getSimpleName(), "Acknowledge purchase " + params.a + ": " + outcome);
  }
}
