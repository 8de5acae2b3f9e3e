/*
 * Lists subscription SKUs and drives a purchase through the billing client, from connection set-up
 * to handing off a bought subscription. onCreate builds the list adapter and reads the signed-in
 * user name. When offline it stops with a dialog; otherwise it shows a progress dialog and opens
 * the client connection. A tap on a row checks the chosen SKU, builds flow parameters and a
 * request bundle, and asks the client for a buy intent, reporting each refusal as an event plus a
 * result. onPurchasesUpdated passes a single purchased item to PurchaseCompletionTask.
 * billingClient is the shared state: it is null before set-up, when offline and after onDetach.
 */
package app.billing;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.internal.play_billing.q2_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.lansaria.mobileelogbook.R;

import org.json.JSONObject;

import app.model2.UserInfo;
import app.billingclient.BillingEvents;
import app.billingclient.BillingFlowParams;
import app.billingclient.BillingResult;
import app.billingclient.BillingResults;
import app.billingclient.BuyIntentCall;
import app.billingclient.BuyIntentExtraParamsCall;
import app.billingclient.EventReporter;
import app.billingclient.PurchasesUpdatedListener;
import app.billingclient.UpdateChecker;
import app.telterex.AccountStore;
import app.telterex.DialogListAdapter;
import app.telterex.IndeterminateProgressDialogFragment;
import app.sync.CatalogUtils;
import app.font.ProfileTypefaceHelper;

/**
 * Fragment that shows available subscriptions and starts the purchase
 * process.
 */
public final class SubscriptionListFragment extends ListFragment
    implements DialogResultListener, PurchasesUpdatedListener {
  /**
   * Public constant; the billing set-up listener reads it, but nothing depends on its value.
   */
  public static final int DEFAULT_CODE = 0;

  /**
   * Holds the rows shown in the list; onListItemClick casts each item to SkuDetails, so only
   * SkuDetails may be added to it.
   */
  public DialogListAdapter adapter;
  /**
   * The signed-in user name, or null when AccountStore has no user; it becomes the accountId of
   * the billing flow, and a non-null value alone is enough to send the flow down the extra-params
   * path.
   */
  public String accountId;
  /**
   * Null until onCreate gets past the network check, and null again after onDetach;
   * onListItemClick checks it before every purchase attempt.
   */
  public UpdateChecker billingClient;
  /**
   * Cancelled in onPause unless it has finished; nothing in this class assigns it, so it stays
   * null unless it is set from outside.
   */
  public SubscriptionListCallback purchaseTask = null;
  public boolean stopped = false;

  /**
   * A dialog was answered. Finish up.
   */
  @Override
  public void onDialogResult(String tag, boolean positive) {
    // Both the tag and the answer are ignored, so closing any dialog that reports here, error or
    // not, finishes the host activity.
    getActivity().finish();
  }

  @Override
  public void onPurchasesUpdated(BillingResult billingResult,
                                 List purchases) {
    String msg;
    // 1: user cancelled
    if (billingResult.responseCode == 1) {
      // A cancellation is only logged; no dialog is shown and the list stays open so the user can
      // pick again.
      msg = "Purchase cancelled, response code " + billingResult.responseCode;
      Log.i(SubscriptionListFragment.class.getSimpleName(), msg);
      return;
    }

    // 0: ok
    if (billingResult.responseCode != 0) {
      // Any other non-zero code counts as an error: the whole result is logged and an OK dialog
      // with the purchase error message is shown.
      msg = "Bad billing response code " + billingResult;
      Log.e(SubscriptionListFragment.class.getSimpleName(), msg);
      DialogFragment dialog = AppDialogFragment
                                  .newOkDialog(getActivity(),
                                               R.string.error_occured_title,
                                               R.string.complete_purchase_error_message,
                                               getTag());
      dialog.show(getFragmentManager(), "CompletingPurchaseErrorDialog");
      return;
    }

    // Only a single purchase is completed; an OK result that carries zero purchases, or two or
    // more, logs the list and shows the same error dialog.
    if (purchases.size() != 1) {
      msg = "Something odd happened, we found something other"
            + " than one valid subscription: " + purchases;
      Log.w(SubscriptionListFragment.class.getSimpleName(), msg);
      DialogFragment dialog = AppDialogFragment
                                  .newOkDialog(getActivity(),
                                               R.string.error_occured_title,
                                               R.string.complete_purchase_error_message,
                                               getTag());
      dialog.show(getFragmentManager(), "CompletingPurchaseErrorDialog");
      return;
    }

    /*
    Exactly one valid subscription found.
    Complete the purchase, verify with backend.
     */
    Purchase purchase = (Purchase) purchases.get(0);
    // 1: purchased
    if (purchase.c() != 1) {
      // Any other state is only logged, with no dialog, so the user sees nothing and the list
      // stays open.
      String message = "Unexpected purchased state for " + purchase;
      Log.w(SubscriptionListFragment.class.getSimpleName(), message);
      return;
    }

    // These log lines only mark progress; neither the purchase data nor the signature itself is
    // written to the log.
    msg = "Successful resultcode from purchase activity.";
    Log.i(SubscriptionListFragment.class.getSimpleName(), msg);
    msg = "Purchase data received.";
    Log.i(SubscriptionListFragment.class.getSimpleName(), msg);
    msg = "Data signature received.";
    Log.i(SubscriptionListFragment.class.getSimpleName(), msg);
    // The progress dialog is shown before the task starts; the task gets this fragment, the
    // purchase and the user name.
    IndeterminateProgressDialogFragment progressDialog =
        IndeterminateProgressDialogFragment.newInstance(getActivity(),
                                           R.string.completing_purchase);
    progressDialog.show(getFragmentManager(), "CompletingPurchaseProgressDialog");

    // A signed-in user is required here, because m_username is read without the null check that
    // onCreate applies.
    UserInfo userInfo = AccountStore.getUserInfo(getActivity());
    new PurchaseCompletionTask(this, purchase, userInfo.m_username).execute();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Created before the network check, so the list has an adapter even when onCreate returns
    // early while offline.
    adapter = new DialogListAdapter(this, 0);
    setListAdapter(adapter);

    /*
    Get account information
     */
    UserInfo userInfo = AccountStore.getUserInfo(getActivity());
    // accountId may be null; later the flow builder leaves the accountId key out of the bundle
    // whenever it is empty.
    accountId = (userInfo != null) ? userInfo.m_username : null;

    /*
    No network, just report and exit.
     */
    ConnectivityManager connMgr = (ConnectivityManager) getActivity()
                                                            .getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network the fragment stops here, with no progress dialog and no billing
    // client, so any later row click takes the not-ready path and shows an error.
    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    if ((networkInfo == null) || !networkInfo.isConnected()) {
      DialogFragment dialog = AppDialogFragment
                                  .newNetworkUnavailableDialog(getActivity(),
                                                               getTag());
      dialog.show(getFragmentManager(), "NetworkUnavailableDialogFragment");
      return;
    }

    IndeterminateProgressDialogFragment progressDialog =
        IndeterminateProgressDialogFragment.newInstance(getActivity(),
                                           R.string.getting_subscriptions);
    progressDialog.show(getFragmentManager(), "GetSubscriptionsProgressDialog");

    /*
    Initialise billing client
     */
    Context mContext = this.getContext();
    // getContext is checked only after the network check has used getActivity; a null context
    // stops creation with an exception instead of leaving billingClient unset.
    if (mContext == null) {
      throw new IllegalArgumentException("Please provide a valid Context.");
    }
    // The client gets the context and the fragment itself, which implements
    // PurchasesUpdatedListener.
    billingClient = new UpdateChecker(mContext, this);

    // Start billing service connection and handle response
    billingClient.startConnection(new ProfileTypefaceHelper(13, this));
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // The field is read into a local, and it is cleared only after endConnection; a later click
    // then sees null and shows the not-ready error instead of using a closed client.
    UpdateChecker client = billingClient;
    if (client != null) {
      client.endConnection();
      billingClient = null;
    }
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // The tapped row must hold a SkuDetails; any other item type fails this cast.
    SkuDetails skuDetails = (SkuDetails) adapter.getItem(position);
    String msg = "About to buy " + skuDetails;
    Log.i(SubscriptionListFragment.class.getSimpleName(), msg);

    // isReady is checked here and again inside the launch block, so a client that disconnects
    // between the two checks is still caught.
    if (billingClient != null && billingClient.isReady()) {
      // The flow is always built for exactly this one SKU; the checks below follow the general
      // rules for several SKUs.
      ArrayList skuList = new ArrayList<>();
      skuList.add(skuDetails);
      String accountId = this.accountId;
      boolean hasSkus = !skuList.isEmpty();
      if (!hasSkus) {
        throw new IllegalArgumentException("Details of the products must be provided.");
      }
      if (!hasSkus) {
        throw null;
      }
      if (skuList.contains(null)) {
        throw new IllegalArgumentException("SKU cannot be null.");
      }
      // With one SKU these checks are skipped. With several, every SKU must share the first one's
      // type and package name. A pair is exempt when either side is "play_pass_subs": "subs" with
      // "inapp" throws, while "subs" with "play_pass_subs" passes.
      if (skuList.size() > 1) {
        SkuDetails first = (SkuDetails) skuList.get(0);
        String firstType = first.a();
        int size = skuList.size();
        for (int index = 0; index < size; index++) {
          SkuDetails other = (SkuDetails) skuList.get(index);
          if (!firstType.equals("play_pass_subs") && !other.a().equals("play_pass_subs")
              && !firstType.equals(other.a())) {
            throw new IllegalArgumentException("SKUs should have the same type.");
          }
        }
        String firstPackage = first.b.optString("packageName");
        int packageCount = skuList.size();
        for (int index = 0; index < packageCount; index++) {
          SkuDetails other = (SkuDetails) skuList.get(index);
          if (!firstType.equals("play_pass_subs") && !other.a().equals("play_pass_subs")
              && !firstPackage.equals(other.b.optString("packageName"))) {
            throw new IllegalArgumentException("All SKUs must have the same package name.");
          }
        }
      }

      // Build the flow parameters
      BillingFlowParams paramsBuilder = new BillingFlowParams();
      // True only when the first SKU's JSON carries a non-empty packageName; this is one of the
      // inputs that sends the flow down the extra-params path.
      paramsBuilder.hasPackageName = hasSkus
          && !((SkuDetails) skuList.get(0)).b.optString("packageName").isEmpty();
      paramsBuilder.accountId = accountId;
      paramsBuilder.profileId = null;
      int hasOldPurchase = TextUtils.isEmpty(null) && TextUtils.isEmpty(null) ? 0 : 1;
      boolean hasExternalTransactionId = !TextUtils.isEmpty(null);
      if (hasOldPurchase != 0 && hasExternalTransactionId) {
        throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
      }
      // Filled with zeros and nulls. With b and a both 0 no prorationMode is put into the bundle,
      // and with c and d null neither the old purchase token key nor the original transaction id
      // key is added.
      androidx.activity.result.h_2 updateParams = new androidx.activity.result.h_2(0);
      updateParams.c = null;
      updateParams.a = 0;
      updateParams.b = 0;
      updateParams.d = null;
      paramsBuilder.subscriptionUpdateParams = updateParams;
      paramsBuilder.skuDetailsList = new ArrayList<>(skuList);
      paramsBuilder.offerPersonalized = false;
      com.google.android.gms.internal.play_billing.d_2 defaultList =
          com.google.android.gms.internal.play_billing.f_2.c;
      paramsBuilder.productDetailsList = com.google.android.gms.internal.play_billing.k_2.f;

      // Launch the billing flow
      UpdateChecker client = billingClient;
      Activity activity = getActivity();
      BillingResult result;
      // Labelled so that success, and the failures already reported, can jump straight to the
      // result check below with break launch, skipping the shared failure reporting.
      launch:
      {
        // Both the service connection and its listener must exist. Otherwise the outer else
        // records NOT_READY with event code 12 and, unlike every other failure here, does not pass
        // the result to notifyResult.
        if (client.serviceConnection != null && client.serviceConnection.listener != null) {
          EventReporter reporter;
          q2_2 event;
          // Each refusal in this chain follows the same pattern: pick a result, record an event
          // whose first code is particular to that case (2 here, then 9, 18, 19 and 20), and pass
          // the result to notifyResult.
          if (!client.isReady()) {
            reporter = client.eventReporter;
            result = BillingResults.SERVICE_DISCONNECTED;
            event = BillingEvents.create(2, 2, result);
            ((androidx.activity.result.d_2) reporter).i(event);
            client.notifyResult(result);
          } else {
            // Only the first SKU's id and type are read; with the single SKU built above, that is
            // the tapped row.
            ArrayList skus = new ArrayList<>();
            skus.addAll(paramsBuilder.skuDetailsList);
            com.google.android.gms.internal.play_billing.f_2 productDetails = paramsBuilder.productDetailsList;
            Iterator it = skus.iterator();
            SkuDetails details = (SkuDetails) (it.hasNext() ? it.next() : null);
            Iterator it2 = productDetails.iterator();
            CatalogUtils.requireNullObject(it2.hasNext() ? it2.next() : null);
            String productId = details.b.optString("productId");
            String skuType = details.a();
            // A "subs" SKU needs subscriptionsSupported; SKUs of other types skip this check.
            if (skuType.equals("subs") && !client.subscriptionsSupported) {
              com.google.android.gms.internal.play_billing.s.e("BillingClient",
                  "Current client doesn't support subscriptions.");
              reporter = client.eventReporter;
              result = BillingResults.SUBSCRIPTIONS_NOT_SUPPORTED;
              event = BillingEvents.create(9, 2, result);
              ((androidx.activity.result.d_2) reporter).i(event);
              client.notifyResult(result);
            } else {
              androidx.activity.result.h_2 currentUpdate;
              int extraParams;
              // Extra params are needed as soon as any optional input is set: accountId,
              // profileId, d, either mode, a package name or the personalised flag. A signed-in
              // user alone gives extraParams 1, and if extraParamsSupported is also false the flow
              // stops with EXTRA_PARAMS_NOT_SUPPORTED.
              if (paramsBuilder.accountId == null && paramsBuilder.profileId == null
                  && (currentUpdate = paramsBuilder.subscriptionUpdateParams).d == null
                  && currentUpdate.a == 0 && currentUpdate.b == 0
                  && !paramsBuilder.hasPackageName && !paramsBuilder.offerPersonalized) {
                extraParams = 0;
              } else {
                extraParams = 1;
              }
              int eventCode;
              if (extraParams != 0 && !client.extraParamsSupported) {
                com.google.android.gms.internal.play_billing.s.e("BillingClient",
                    "Current client doesn't support extra params for buy intent.");
                reporter = client.eventReporter;
                result = BillingResults.EXTRA_PARAMS_NOT_SUPPORTED;
                eventCode = 18;
                event = BillingEvents.create(eventCode, 2, result);
                ((androidx.activity.result.d_2) reporter).i(event);
                client.notifyResult(result);
              } else if (skus.size() > 1 && !client.multiPurchaseSupported) {
                com.google.android.gms.internal.play_billing.s.e("BillingClient",
                    "Current client doesn't support multi-item purchases.");
                reporter = client.eventReporter;
                result = BillingResults.MULTI_ITEM_NOT_SUPPORTED;
                eventCode = 19;
                event = BillingEvents.create(eventCode, 2, result);
                ((androidx.activity.result.d_2) reporter).i(event);
                client.notifyResult(result);
              } else if (productDetails.isEmpty() || client.productDetailsSupported) {
                EventReporter failReporter;
                int failCode;
                // Failures found while requesting the buy intent leave through break failure. Each
                // one sets failReporter, result and failCode, and they are reported once, after
                // the block.
                failure:
                {
                  Future future;
                  int errorCode;
                  // With extra params the request carries a bundle and uses error code 78; without
                  // them a plain BuyIntentCall is sent with error code 80. errorCode is used only
                  // when the service answers with a null bundle.
                  if (client.extraParamsSupported) {
                    boolean pendingPurchases = client.pendingPurchases;
                    boolean alternativeBilling = client.alternativeBilling;
                    String libraryVersion = client.libraryVersion;
                    // The library version is always put in; every other key below is added only
                    // when its condition holds.
                    Bundle bundle = new Bundle();
                    bundle.putString("playBillingLibraryVersion", libraryVersion);
                    androidx.activity.result.h_2 update = paramsBuilder.subscriptionUpdateParams;
                    // b wins over a. With b = 3 and a = 5 the bundle gets prorationMode 3; with b
                    // = 0 and a = 5 it gets 5; with both 0, as built above, the key is left out.
                    int mode = update.b;
                    if (mode != 0) {
                      bundle.putInt("prorationMode", mode);
                    } else {
                      int replacementMode = update.a;
                      if (replacementMode != 0) {
                        bundle.putInt("prorationMode", replacementMode);
                      }
                    }
                    // Empty or null strings are left out of the bundle rather than sent as empty
                    // values.
                    if (!TextUtils.isEmpty(paramsBuilder.accountId)) {
                      bundle.putString("accountId", paramsBuilder.accountId);
                    }
                    if (!TextUtils.isEmpty(paramsBuilder.profileId)) {
                      bundle.putString("obfuscatedProfileId", paramsBuilder.profileId);
                    }
                    if (paramsBuilder.offerPersonalized) {
                      bundle.putBoolean("isOfferPersonalizedByDeveloper", true);
                    }
                    if (!TextUtils.isEmpty(null)) {
                      bundle.putStringArrayList("skusToReplace",
                          new ArrayList<>(Arrays.asList(new String[]{null})));
                    }
                    if (!TextUtils.isEmpty((String) paramsBuilder.subscriptionUpdateParams.c)) {
                      bundle.putString("oldSkuPurchaseToken", (String) paramsBuilder.subscriptionUpdateParams.c);
                    }
                    if (!TextUtils.isEmpty(null)) {
                      bundle.putString("oldSkuPurchaseId", null);
                    }
                    if (!TextUtils.isEmpty(paramsBuilder.subscriptionUpdateParams.d)) {
                      bundle.putString("originalExternalTransactionId", paramsBuilder.subscriptionUpdateParams.d);
                    }
                    if (!TextUtils.isEmpty(null)) {
                      bundle.putString("paymentsPurchaseParams", null);
                    }
                    // Client flags are copied in only when true, so a false flag leaves its key
                    // absent.
                    if (pendingPurchases) {
                      bundle.putBoolean("enablePendingPurchases", true);
                    }
                    if (alternativeBilling) {
                      bundle.putBoolean("enableAlternativeBilling", true);
                    }
                    List productList;
                    // Per-SKU values go into parallel lists with one entry per SKU, empty entries
                    // included, so one index names the same SKU in every list. A list enters the
                    // bundle only when at least one of its entries is non-empty.
                    if (!skus.isEmpty()) {
                      ArrayList<String> skuTokens = new ArrayList<>();
                      ArrayList<String> offerIdTokens = new ArrayList<>();
                      ArrayList<String> offerIds = new ArrayList<>();
                      ArrayList<Integer> offerTypes = new ArrayList<>();
                      ArrayList<String> serializedDocIds = new ArrayList<>();
                      boolean hasOfferIdToken = false;
                      boolean hasOfferId = false;
                      int hasOfferType = 0;
                      boolean hasDocId = false;
                      for (SkuDetails sku : (ArrayList<SkuDetails>) skus) {
                        // Unlike the other lists, skuTokens only receives non-empty tokens, so its
                        // indexes need not line up with the SKUs.
                        if (!sku.b.optString("skuDetailsToken").isEmpty()) {
                          skuTokens.add(sku.b.optString("skuDetailsToken"));
                        }
                        JSONObject json = sku.b;
                        // The camel-case key is tried first and the snake-case key only when it is
                        // empty; if both are missing the result is an empty string, which still
                        // takes a slot in offerIdTokens.
                        String offerIdToken = json.optString("offerIdToken");
                        if (offerIdToken.isEmpty()) {
                          offerIdToken = json.optString("offer_id_token");
                        }
                        String offerId = sku.b.optString("offer_id");
                        int offerType = sku.b.optInt("offer_type");
                        String serializedDocId = sku.b.optString("serializedDocid");
                        offerIdTokens.add(offerIdToken);
                        hasOfferIdToken |= !TextUtils.isEmpty(offerIdToken);
                        offerIds.add(offerId);
                        hasOfferId |= !TextUtils.isEmpty(offerId);
                        offerTypes.add(Integer.valueOf(offerType));
                        // hasOfferType is an int used as a flag: any non-zero offer_type, where a
                        // missing one reads as 0, sets it to 1, and it stays 1.
                        hasOfferType |= offerType != 0 ? 1 : 0;
                        hasDocId |= !TextUtils.isEmpty(serializedDocId);
                        serializedDocIds.add(serializedDocId);
                      }
                      productList = productDetails;
                      if (!skuTokens.isEmpty()) {
                        bundle.putStringArrayList("skuDetailsTokens", skuTokens);
                      }
                      if (hasOfferIdToken) {
                        bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                      }
                      if (hasOfferId) {
                        bundle.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
                      }
                      if (hasOfferType != 0) {
                        bundle.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
                      }
                      if (hasDocId) {
                        bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocIds);
                      }
                      // The first SKU travels as productId, and each further SKU goes into
                      // additionalSkus with its type at the same index; with three SKUs both lists
                      // hold two entries.
                      if (skus.size() > 1) {
                        ArrayList<String> additionalSkus = new ArrayList<>(skus.size() - 1);
                        ArrayList<String> additionalSkuTypes = new ArrayList<>(skus.size() - 1);
                        for (int index = 1; index < skus.size(); index++) {
                          additionalSkus.add(((SkuDetails) skus.get(index)).b.optString("productId"));
                          additionalSkuTypes.add(((SkuDetails) skus.get(index)).a());
                        }
                        bundle.putStringArrayList("additionalSkus", additionalSkus);
                        bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                      }
                    } else {
                      productList = productDetails;
                      ArrayList<String> additionalSkus = new ArrayList<>(productList.size() - 1);
                      ArrayList<String> additionalSkuTypes = new ArrayList<>(productList.size() - 1);
                      ArrayList<String> skuTokens = new ArrayList<>();
                      ArrayList<String> offerIdTokens = new ArrayList<>();
                      ArrayList<String> serializedDocIds = new ArrayList<>();
                      if (productList.size() > 0) {
                        CatalogUtils.requireNullObject(productList.get(0));
                        throw null;
                      }
                      bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                      if (!skuTokens.isEmpty()) {
                        bundle.putStringArrayList("skuDetailsTokens", skuTokens);
                      }
                      if (!serializedDocIds.isEmpty()) {
                        bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocIds);
                      }
                      if (!additionalSkus.isEmpty()) {
                        bundle.putStringArrayList("additionalSkus", additionalSkus);
                        bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                      }
                    }
                    // An offer id token needs subscriptionsUpdateSupported; without it the request
                    // is dropped with UPDATE_NOT_SUPPORTED and failure code 21 before anything is
                    // sent.
                    if (bundle.containsKey("SKU_OFFER_ID_TOKEN_LIST") && !client.subscriptionsUpdateSupported) {
                      failReporter = client.eventReporter;
                      result = BillingResults.UPDATE_NOT_SUPPORTED;
                      failCode = 21;
                      break failure;
                    }
                    int packageNamePresent;
                    // packageNamePresent feeds the choice of request type below.
                    if (!TextUtils.isEmpty(details.b.optString("packageName"))) {
                      bundle.putString("skuPackageName", details.b.optString("packageName"));
                      packageNamePresent = 1;
                    } else {
                      packageNamePresent = 0;
                    }
                    if (!TextUtils.isEmpty(null)) {
                      bundle.putString("accountName", null);
                    }
                    // A PROXY_PACKAGE extra on the launching activity's intent is passed on
                    // together with that package's version name, or with "package not found" when
                    // the lookup fails; a null intent only skips this step.
                    Intent intent = activity.getIntent();
                    if (intent == null) {
                      com.google.android.gms.internal.play_billing.s.e("BillingClient",
                          "Activity's intent is null.");
                    } else if (!TextUtils.isEmpty(intent.getStringExtra("PROXY_PACKAGE"))) {
                      String stringExtra = intent.getStringExtra("PROXY_PACKAGE");
                      bundle.putString("proxyPackage", stringExtra);
                      try {
                        bundle.putString("proxyPackageVersion",
                            client.context.getPackageManager().getPackageInfo(stringExtra, 0).versionName);
                      } catch (PackageManager.NameNotFoundException e) {
                        bundle.putString("proxyPackageVersion", "package not found");
                      }
                    }
                    // Precedence runs 17, then 15, then 9, then 6. Type 17 needs product details
                    // that are supported and present; 15 needs skuPackageSupported and a package
                    // name on the first SKU; 9 needs pending purchases. So with no product
                    // details, skuPackageSupported true and a package name present, the type is
                    // 15.
                    int requestType = client.productDetailsSupported && !productList.isEmpty()
                        ? 17
                        : client.skuPackageSupported && packageNamePresent != 0
                        ? 15
                        : client.pendingPurchases ? 9 : 6;
                    future = client.submitTask(
                        new BuyIntentExtraParamsCall(client, requestType, productId, skuType, paramsBuilder, bundle),
                        5000L, null, client.handler);
                    errorCode = 78;
                  } else {
                    future = client.submitTask(new BuyIntentCall(client, productId, skuType, 1),
                        5000L, null, client.handler);
                    errorCode = 80;
                  }
                  try {
                    // A null future is reported as SERVICE_DISCONNECTED with event code 25, then
                    // break launch skips the shared failure reporting.
                    if (future == null) {
                      EventReporter lostReporter = client.eventReporter;
                      result = BillingResults.SERVICE_DISCONNECTED;
                      q2_2 lostEvent = BillingEvents.create(25, 2, result);
                      ((androidx.activity.result.d_2) lostReporter).i(lostEvent);
                      client.notifyResult(result);
                      break launch;
                    }
                    // The calling thread waits up to 5000 ms for the response bundle; running out
                    // of time lands in the TimeoutException handler.
                    Bundle response = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                    int responseCode = com.google.android.gms.internal.play_billing.s.a(response,
                        "BillingClient");
                    String debugMessage = com.google.android.gms.internal.play_billing.s.c(response,
                        "BillingClient");
                    // A non-zero code from the service becomes the result, carrying its debug
                    // message. The event code is 23 when a bundle came back and errorCode (78 or
                    // 80) when it was null.
                    if (responseCode != 0) {
                      com.google.android.gms.internal.play_billing.s.e("BillingClient",
                          "Unable to buy item, Error response code: " + responseCode);
                      result = BillingResults.buildResult(responseCode, debugMessage);
                      EventReporter errorReporter = client.eventReporter;
                      q2_2 errorEvent = BillingEvents.create(response != null ? 23 : errorCode, 2, result);
                      ((androidx.activity.result.d_2) errorReporter).i(errorEvent);
                      client.notifyResult(result);
                      break launch;
                    }
                    // On success the returned PendingIntent is wrapped in an intent for
                    // ProxyBillingActivity and started; the outcome of the purchase does not come
                    // back through this method.
                    Intent buyIntent = new Intent(activity, ProxyBillingActivity.class);
                    buyIntent.putExtra("BUY_INTENT",
                        (PendingIntent) response.getParcelable("BUY_INTENT"));
                    activity.startActivity(buyIntent);
                  } catch (TimeoutException | CancellationException e) {
                    com.google.android.gms.internal.play_billing.s.f("BillingClient",
                        "Time out while launching billing flow. Try to reconnect", e);
                    failReporter = client.eventReporter;
                    result = BillingResults.ITEM_UNAVAILABLE;
                    failCode = 4;
                    break failure;
                  } catch (Exception e) {
                    com.google.android.gms.internal.play_billing.s.f("BillingClient",
                        "Exception while launching billing flow. Try to reconnect", e);
                    failReporter = client.eventReporter;
                    result = BillingResults.SERVICE_DISCONNECTED;
                    failCode = 5;
                    break failure;
                  }
                  // Success records no event: result is set to OK and the block is left before the
                  // failure reporting runs.
                  result = BillingResults.OK;
                  break launch;
                }
                // Reached only through break failure, with failReporter, failCode and result
                // already set by the branch that broke out.
                q2_2 failEvent = BillingEvents.create(failCode, 2, result);
                ((androidx.activity.result.d_2) failReporter).i(failEvent);
                client.notifyResult(result);
              } else {
                com.google.android.gms.internal.play_billing.s.e("BillingClient",
                    "Current client doesn't support purchases with ProductDetails.");
                reporter = client.eventReporter;
                result = BillingResults.PRODUCT_DETAILS_NOT_SUPPORTED;
                eventCode = 20;
                event = BillingEvents.create(eventCode, 2, result);
                ((androidx.activity.result.d_2) reporter).i(event);
                client.notifyResult(result);
              }
            }
          }
        } else {
          EventReporter reporter = client.eventReporter;
          result = BillingResults.NOT_READY;
          q2_2 event = BillingEvents.create(12, 2, result);
          ((androidx.activity.result.d_2) reporter).i(event);
        }
      }
      // Only a failure shows a dialog; on OK nothing more happens here.
      if (result.responseCode != 0) {
        msg = "billingResult is: " + result;
        Log.w(SubscriptionListFragment.class.getSimpleName(), msg);
        AppDialogFragment.newOkDialog(getActivity(),
                                      R.string.error_occured_title,
                                      R.string.make_purchase_error_message,
                                      getTag())
            .show(getFragmentManager(), "CompletingPurchaseErrorDialog");
      }
    } else {
      // Reached when onCreate returned early while offline, after onDetach, or while the client is
      // not ready yet.
      msg = "BillingClient either null or not started: " + billingClient;
      Log.w(SubscriptionListFragment.class.getSimpleName(), msg);
      AppDialogFragment.newOkDialog(getActivity(),
                                    R.string.error_occured_title,
                                    R.string.make_purchase_error_message,
                                    getTag())
          .show(getFragmentManager(), "CompletingPurchaseErrorDialog");
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // The task is kept through a configuration change such as a rotation; otherwise it is
    // cancelled with cancel(false), which lets running work finish but calls onCancelled instead
    // of onPostExecute.
    if (!getActivity().isChangingConfigurations() &&
        (purchaseTask != null) &&
        (purchaseTask.getStatus() != AsyncTask.Status.FINISHED)) {
      purchaseTask.cancel(false);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    String msg = "In onStop";
    Log.i(SubscriptionListFragment.class.getSimpleName(), msg);
    // Set when the fragment stops and never cleared.
    stopped = true;
  }
}
