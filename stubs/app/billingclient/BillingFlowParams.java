// Stand-in for Google Play Billing's BillingFlowParams, with the fields SubscriptionListFragment sets and reads.
package app.billingclient;

import java.util.ArrayList;

import com.google.android.gms.internal.play_billing.f_2;

public final class BillingFlowParams {
  public boolean hasPackageName;
  public String accountId;
  public String profileId;
  public androidx.activity.result.h_2 subscriptionUpdateParams;
  public ArrayList skuDetailsList;
  public boolean offerPersonalized;
  public f_2 productDetailsList;
}
