package app.billing;

/**
 * Receives the yes/no answer of a dialog, identified by the dialog's tag
 */
public interface SubscriptionListener {
  /**
   * tag names the dialog that answered; hasSubscription holds the yes or no choice.
   */
  void onSubscriptionResult(String tag, boolean hasSubscription);
}
