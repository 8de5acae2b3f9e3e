// Stand-in for Google Play Billing's ProxyBillingActivity, which shows the Play purchase screen: here
// StandInStore decides the outcome (by default the user leaves without buying) and the activity closes.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Bundle;

import app.billingclient.StandInStore;

public class ProxyBillingActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    StandInStore.purchaseScreenClosed();
    finish();
  }
}
