/*
 * Exposes Google Play one-time product billing to the web layer as three plugin calls: product
 * listing, purchase, and a query of unfinished purchases. Every call first goes through whenReady,
 * which shares one connection attempt among all waiting callers. queryDetails fills a shared
 * product-details cache that both listing and purchase read. A purchase is held in purchaseCall
 * from launch until onPurchasesUpdated or an earlier failure resolves it through finish. Purchased
 * or pending tokens are also pushed to listeners as purchaseUpdated events on resume and after
 * each successful update.
 */
package io.calrivel.nourish;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Google Play Billing bridge for one-time in-app products.
 *
 * Prices come from the product details returned by Google Play.
 */
@CapacitorPlugin(name = "NourishBilling")
public class NourishBillingPlugin extends Plugin implements PurchasesUpdatedListener {

  /**
   * Callback that receives the connection outcome; an OK code means the client is ready for
   * queries.
   */
  private interface OnReady { void run(BillingResult status); }
  /**
   * Callback that receives a payload built for the web layer, either a purchases list or a failure
   * object.
   */
  private interface OnResult { void run(JSObject payload); }

  /**
   * Created in load and used by every query, so plugin calls assume load has already run.
   */
  private BillingClient billing;
  /**
   * Cache of details keyed by product id; entries are added or replaced by each successful query
   * and are never removed.
   */
  private final Map<String, ProductDetails> details = new HashMap<>();
  /**
   * Callers that arrived while the client was not ready; finishSetup drains the list once per
   * connection attempt.
   */
  private final List<OnReady> readyQueue = new ArrayList<>();
  /**
   * True only between the first queued caller starting a connection and finishSetup; it stops a
   * second startConnection while one is pending.
   */
  private boolean connecting = false;

  // The single in-flight purchase call. launchBillingFlow reports its outcome
  // either synchronously (rejected/launched) or later through
  // onPurchasesUpdated, so the result is carried here between the two.
  private PluginCall purchaseCall;
  /**
   * Product id of the in-flight purchase, used to pick the matching purchase out of an update.
   */
  private String purchaseProduct;

  @Override
  public void load() {
    // Pending purchases are enabled for one-time products, so a purchase can report a pending
    // state as well as purchased.
    billing = BillingClient.newBuilder(getContext())
      .setListener(this)
      .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
      .enableAutoServiceReconnection()
      .build();
  }

  // On returning to the app, push any purchased-but-unfinished tokens to
  // listeners.
  @Override
  protected void handleOnResume() {
    super.handleOnResume();
    // Skips the refresh when not connected rather than opening a connection on every resume.
    if (billing.isReady()) {
      queryUnfinished(payload -> notifyListeners("purchaseUpdated", payload));
    }
  }

  @Override
  protected void handleOnDestroy() {
    // Releases the billing service connection before the bridge tears the plugin down.
    if (billing != null) {
      billing.endConnection();
    }
    super.handleOnDestroy();
  }

  @PluginMethod
  public void products(final PluginCall call) {
    // Non-string and empty entries are already dropped here, so an array holding only such values
    // is rejected as missing.
    final List<String> ids = stringList(call, "productIds");
    if (ids.isEmpty()) {
      call.reject("productIds is required");
      return;
    }

    whenReady(status -> {
      if (status.getResponseCode() != BillingClient.BillingResponseCode.OK) {
        call.resolve(failure(status));
        return;
      }
      // The callback runs even when the details query fails, so listing then relies on whatever
      // the cache already holds.
      queryDetails(ids, () -> {
        JSArray products = new JSArray();
        // Walks the requested ids in order, so the output keeps the caller's order; for ids [a, b]
        // where Play returns only a, one product is listed.
        for (String id : ids) {
          ProductDetails detail = details.get(id);
          // Products without a one-time offer are skipped, because price is read from that offer.
          if (detail == null || detail.getOneTimePurchaseOfferDetails() == null) continue;
          JSObject item = new JSObject();
          item.put("productId", id);
          item.put("price", detail.getOneTimePurchaseOfferDetails().getFormattedPrice());
          item.put("title", detail.getName());
          products.put(item);
        }
        JSObject result = new JSObject();
        result.put("products", products);
        call.resolve(result);
      });
    });
  }

  @PluginMethod
  public void purchase(final PluginCall call) {
    final String productId = call.getString("productId");
    final String accountId = call.getString("accountId");
    if (productId == null || productId.isEmpty() || accountId == null || accountId.isEmpty()) {
      call.reject("productId and accountId are required");
      return;
    }

    // The slot is claimed before connecting, so a second purchase arriving during setup is
    // rejected at once; every later path must release it through finish.
    synchronized (this) {
      if (purchaseCall != null) {
        call.reject("A purchase is already in progress.");
        return;
      }
      purchaseCall = call;
      purchaseProduct = productId;
    }

    whenReady(status -> {
      if (status.getResponseCode() != BillingClient.BillingResponseCode.OK) {
        finish(failure(status));
        return;
      }
      queryDetails(Collections.singletonList(productId), () -> {
        final ProductDetails detail = details.get(productId);
        // Checks the cache after the query, so a detail cached by an earlier query can still be
        // used if this query returned nothing.
        if (detail == null) {
          finish(failure(BillingResult.newBuilder()
            .setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
            .build()));
          return;
        }

        BillingFlowParams.ProductDetailsParams.Builder product = BillingFlowParams.ProductDetailsParams.newBuilder()
          .setProductDetails(detail);
        ProductDetails.OneTimePurchaseOfferDetails offer = detail.getOneTimePurchaseOfferDetails();
        // Attach the one-time offer token when one is present.
        if (offer != null && offer.getOfferToken() != null) {
          product.setOfferToken(offer.getOfferToken());
        }

        final BillingFlowParams flow = BillingFlowParams.newBuilder()
          .setProductDetailsParamsList(Collections.singletonList(product.build()))
          .setObfuscatedAccountId(accountId)
          .build();

        // The billing flow is launched on the UI thread with the current activity.
        getActivity().runOnUiThread(() -> {
          BillingResult launched = billing.launchBillingFlow(getActivity(), flow);
          // A non-OK launch is final and resolves now; an OK launch leaves the call open for
          // onPurchasesUpdated.
          if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            finish(failure(launched));
          }
        });
      });
    });
  }

  @PluginMethod
  public void unfinished(final PluginCall call) {
    whenReady(status -> {
      if (status.getResponseCode() != BillingClient.BillingResponseCode.OK) {
        call.resolve(failure(status));
        return;
      }
      queryUnfinished(call::resolve);
    });
  }

  @Override
  public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    int code = result.getResponseCode();
    // Status stays error unless a purchase contains the pending product; if several match, the
    // last one's state and token are kept.
    if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
      JSObject matched = new JSObject();
      matched.put("status", "error");
      for (Purchase purchase : purchases) {
        if (purchaseProduct != null && purchase.getProducts().contains(purchaseProduct)) {
          matched.put("status", purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
            ? "purchased" : "pending");
          matched.put("purchaseToken", purchase.getPurchaseToken());
          matched.put("productId", purchaseProduct);
        }
      }
      // finish clears purchaseProduct, so matching has to happen before this call.
      finish(matched);
      // Also notify listeners of all unfinished purchases.
      queryUnfinished(payload -> notifyListeners("purchaseUpdated", payload));
    } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
      JSObject canceled = new JSObject();
      canceled.put("status", "canceled");
      finish(canceled);
    } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
      // Already owned: resolve with the unfinished purchases instead of an
      // error.
      queryUnfinished(payload -> {
        JSObject recovered = new JSObject();
        recovered.put("status", "unfinished");
        recovered.put("purchases", payload.opt("purchases"));
        finish(recovered);
      });
    } else {
      finish(failure(result));
    }
  }

  /**
   * Takes and clears the pending call under the lock, then resolves outside it; with no call
   * pending, for example an update not started here, the result is dropped.
   */
  private void finish(JSObject result) {
    PluginCall call;
    synchronized (this) {
      call = purchaseCall;
      purchaseCall = null;
      purchaseProduct = null;
    }
    if (call != null) call.resolve(result);
  }

  /**
   * Lists in-app purchases Play still reports for the account, one item per product in a purchase,
   * so a purchase covering two products yields two items.
   */
  private void queryUnfinished(OnResult callback) {
    billing.queryPurchasesAsync(
      QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
      (result, purchases) -> {
        // A failed query hands the callback a failure object instead of a purchases list.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          callback.run(failure(result));
          return;
        }
        JSArray items = new JSArray();
        for (Purchase purchase : purchases) {
          for (String productId : purchase.getProducts()) {
            JSObject item = new JSObject();
            item.put("productId", productId);
            item.put("purchaseToken", purchase.getPurchaseToken());
            item.put("state", purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
              ? "purchased" : "pending");
            items.put(item);
          }
        }
        JSObject payload = new JSObject();
        payload.put("purchases", items);
        callback.run(payload);
      }
    );
  }

  /**
   * Requests all ids as in-app products in one query and merges the answer into the shared cache.
   */
  private void queryDetails(List<String> ids, Runnable done) {
    List<QueryProductDetailsParams.Product> requested = new ArrayList<>();
    for (String id : ids) {
      requested.add(QueryProductDetailsParams.Product.newBuilder()
        .setProductId(id)
        .setProductType(BillingClient.ProductType.INAPP)
        .build());
    }
    billing.queryProductDetailsAsync(
      QueryProductDetailsParams.newBuilder().setProductList(requested).build(),
      (result, response) -> {
        // The list is read before the code check and may be null; only an OK result with a list
        // updates the cache.
        List<ProductDetails> list = response.getProductDetailsList();
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
          for (ProductDetails detail : list) {
            details.put(detail.getProductId(), detail);
          }
        }
        done.run();
      }
    );
  }

  private void whenReady(OnReady run) {
    // The ready path runs the callback synchronously with a synthetic OK result, not on a billing
    // thread.
    if (billing.isReady()) {
      run.run(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build());
      return;
    }
    synchronized (this) {
      readyQueue.add(run);
      // Only the first waiter starts the connection; later waiters just join the queue.
      if (connecting) return;
      connecting = true;
    }
    billing.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult result) {
        finishSetup(result);
      }

      @Override
      public void onBillingServiceDisconnected() {
        // A disconnect is reported to waiters as SERVICE_DISCONNECTED, so a pending query gets an
        // error instead of waiting forever.
        finishSetup(BillingResult.newBuilder()
          .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
          .build());
      }
    });
  }

  private void finishSetup(BillingResult status) {
    List<OnReady> waiters;
    synchronized (this) {
      // Ignores a second setup callback, such as a disconnect after setup finished, once the queue
      // has been drained.
      if (!connecting) return;
      connecting = false;
      // Waiters are copied and run outside the lock, so a callback can call whenReady again
      // without deadlocking.
      waiters = new ArrayList<>(readyQueue);
      readyQueue.clear();
    }
    for (OnReady waiter : waiters) waiter.run(status);
  }

  /**
   * Collects the non-empty strings from an array argument, so ["a", 3, ""] gives [a]; a missing
   * array gives an empty list.
   */
  private static List<String> stringList(PluginCall call, String key) {
    List<String> values = new ArrayList<>();
    JSArray raw = call.getArray(key);
    if (raw == null) return values;
    try {
      for (Object item : raw.toList()) {
        if (item instanceof String && !((String) item).isEmpty()) {
          values.add((String) item);
        }
      }
    } catch (JSONException ignored) {
      // Returns whatever was collected so far.
    }
    return values;
  }

  /**
   * Builds the error payload that plugin calls resolve with instead of rejecting, so the web layer
   * receives code and message together.
   */
  private static JSObject failure(BillingResult status) {
    JSObject result = new JSObject();
    result.put("status", "error");
    int code = status.getResponseCode();
    result.put("code", code);
    result.put("message", friendly(code));
    return result;
  }

  /**
   * Maps the response codes a user can act on to readable text; any other code, for example 8,
   * gives "Google Play error (code 8). Please try again."
   */
  private static String friendly(int code) {
    switch (code) {
      case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
        return "Google Play purchases aren't available on this device. Make sure the Play Store is installed and you're signed in.";
      case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
        return "Google Play rejected the purchase setup. Please contact support.";
      case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
        return "This purchase isn't available on Google Play yet. Please try again later.";
      case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
      case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
      case BillingClient.BillingResponseCode.NETWORK_ERROR:
        return "Can't reach Google Play right now. Check your connection and try again.";
      default:
        return "Google Play error (code " + code + "). Please try again.";
    }
  }
}
