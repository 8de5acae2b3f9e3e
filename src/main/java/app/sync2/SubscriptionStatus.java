package app.sync2;

import java.util.Date;

/**
 * A user's subscription as the subscription server reports it: valid when it has not expired,
 * expiryDate null when the user never had one. title and message are the server's own words for
 * an upload it refuses (null when it gives none).
 */
public final class SubscriptionStatus {
  public boolean valid;
  public String title;
  public String message;
  /**
   * Built from the server's milliseconds-since-epoch string; null when the answer had no expiry.
   */
  public Date expiryDate;
  public String username;
}
