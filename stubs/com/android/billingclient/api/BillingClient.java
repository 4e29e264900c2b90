// Stand-in for Google Play Billing's BillingClient, over a store with nothing for sale and nothing paid
// until a test says otherwise. Answers come later on the main thread, as Play's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

  public interface BillingResponseCode {
    int SERVICE_DISCONNECTED = -1;
    int OK = 0;
    int USER_CANCELED = 1;
    int SERVICE_UNAVAILABLE = 2;
    int BILLING_UNAVAILABLE = 3;
    int ITEM_UNAVAILABLE = 4;
    int DEVELOPER_ERROR = 5;
    int ITEM_ALREADY_OWNED = 7;
    int NETWORK_ERROR = 12;
  }

  public interface ProductType {
    String INAPP = "inapp";
  }

  public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
  }

  public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult response);
  }

  public static final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetailsList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
      this.productDetailsList = productDetailsList;
    }

    public List<ProductDetails> getProductDetailsList() {
      return productDetailsList;
    }
  }

  // What the Play Store would hold for this app and its user; only tests set it.
  private static final Map<String, ProductDetails> forSale = new LinkedHashMap<>();
  private static final List<Purchase> owned = new ArrayList<>();
  private static int nextPurchaseState; // 0: nobody pays
  private static int nextConnectionCode = BillingResponseCode.OK;
  private static int tokens;

  public static void putProductForSale(String productId, String name, String formattedPrice) {
    forSale.put(productId, new ProductDetails(productId, name, formattedPrice));
  }

  public static void setNextPurchaseState(int purchaseState) {
    nextPurchaseState = purchaseState;
  }

  public static void failNextConnection(int responseCode) {
    nextConnectionCode = responseCode;
  }

  public static void resetStore() {
    forSale.clear();
    owned.clear();
    nextPurchaseState = 0;
    nextConnectionCode = BillingResponseCode.OK;
    tokens = 0;
  }

  private final Handler main = new Handler(Looper.getMainLooper());
  private final PurchasesUpdatedListener listener;
  private boolean ready;

  private BillingClient(PurchasesUpdatedListener listener) {
    this.listener = listener;
  }

  /**
   * The context is ignored in this stub.
   */
  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  public boolean isReady() {
    return ready;
  }

  /**
   * onBillingServiceDisconnected is never called here, while Play Billing calls it when the
   * service drops.
   */
  public void startConnection(BillingClientStateListener stateListener) {
    final int code = nextConnectionCode;
    nextConnectionCode = BillingResponseCode.OK;
    main.post(() -> {
      ready = code == BillingResponseCode.OK;
      stateListener.onBillingSetupFinished(result(code));
    });
  }

  public void endConnection() {
    ready = false;
  }

  public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responder) {
    main.post(() -> {
      List<ProductDetails> found = new ArrayList<>();
      for (QueryProductDetailsParams.Product product : params.productList) {
        ProductDetails detail = forSale.get(product.productId);
        if (ready && detail != null) found.add(detail);
      }
      responder.onProductDetailsResponse(connection(), new QueryProductDetailsResult(found));
    });
  }

  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responder) {
    main.post(() -> responder.onQueryPurchasesResponse(connection(),
      ready ? new ArrayList<>(owned) : new ArrayList<>()));
  }

  /**
   * Returns OK at once even when not connected, where Play Billing returns SERVICE_DISCONNECTED;
   * the activity is ignored and no purchase screen opens.
   */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    final String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
    main.post(() -> {
      for (Purchase purchase : owned) {
        if (purchase.getProducts().contains(productId)) {
          listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
          return;
        }
      }
      if (nextPurchaseState == 0) {
        listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        return;
      }
      Purchase purchase = new Purchase(productId, nextPurchaseState, "token-" + ++tokens);
      nextPurchaseState = 0;
      owned.add(purchase);
      listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
    });
    return result(BillingResponseCode.OK);
  }

  private BillingResult connection() {
    return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
  }

  private static BillingResult result(int code) {
    return BillingResult.newBuilder().setResponseCode(code).build();
  }

  public static final class Builder {
    private PurchasesUpdatedListener listener;

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    /**
     * Ignored here; Play Billing's build throws unless pending purchases were enabled.
     */
    public Builder enablePendingPurchases(PendingPurchasesParams params) {
      return this;
    }

    public Builder enableAutoServiceReconnection() {
      return this;
    }

    /**
     * A null listener is accepted here, while Play Billing's build throws without one.
     */
    public BillingClient build() {
      return new BillingClient(listener);
    }
  }
}
