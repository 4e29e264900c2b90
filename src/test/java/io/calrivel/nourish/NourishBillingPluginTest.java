/*
 * Drives the NourishBilling plugin through MainActivity's bridge against BillingClient's in-memory
 * store, checking product lookup, purchase outcomes, the unfinished list, purchaseUpdated events
 * and teardown. Each test seeds the store in start and sends calls through call or purchase. It
 * then runs idle so the posted billing answers arrive before the collected outcome strings are
 * compared.
 */
package io.calrivel.nourish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Calls NourishBilling from the web side through MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class NourishBillingPluginTest {

  /**
   * The controller is kept, not just the activity, so tests can drive pause, resume and destroy.
   */
  private ActivityController<MainActivity> app;

  @Before
  public void start() {
    // Store and token counter are static and outlive each test, so they are reset first; that is
    // why a test's first purchase gets token-1.
    BillingClient.resetStore();
    BillingClient.putProductForSale("plan", "Plan", "$4");
    BillingClient.putProductForSale("guide", "Guide", "$1");
    app = Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** The call's outcomes, filled in as the main thread runs. */
  private List<String> call(String method, JSObject args) {
    // Resolutions are kept as JSON text and rejections as "rejected: " plus the message, so both
    // compare as plain strings.
    List<String> outcomes = new ArrayList<>();
    app.get().getBridge().callPluginMethod("NourishBilling", method, new PluginCall(args,
      (result, rejection) -> outcomes.add(result == null ? "rejected: " + rejection : result.toString())));
    return outcomes;
  }

  private List<String> purchase(String productId) {
    return call("purchase", new JSObject().put("productId", productId).put("accountId", "account-1"));
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void productsGivesThoseForSaleInTheOrderAsked() {
    // gone is not for sale, and "" and 7 are no valid ids, so only guide and plan come back, guide
    // first as asked.
    List<String> products = call("products",
      new JSObject().put("productIds", new JSArray().put("guide").put("gone").put("").put(7).put("plan")));
    List<String> none = call("products", new JSObject());
    idle();
    assertEquals("[{\"products\":[{\"productId\":\"guide\",\"price\":\"$1\",\"title\":\"Guide\"},"
      + "{\"productId\":\"plan\",\"price\":\"$4\",\"title\":\"Plan\"}]}]", products.toString());
    assertEquals("[rejected: productIds is required]", none.toString());
  }

  @Test
  public void callsQueuedWhileConnectingShareTheFailedConnection() {
    // Both calls go out before idle, so both wait on the one failed attempt, and each resolves,
    // not rejects, with code 3.
    BillingClient.failNextConnection(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
    List<String> products = call("products", new JSObject().put("productIds", new JSArray().put("plan")));
    List<String> unfinished = call("unfinished", new JSObject());
    idle();
    String error = "[{\"status\":\"error\",\"code\":3,\"message\":\"Google Play purchases aren't available on this"
      + " device. Make sure the Play Store is installed and you're signed in.\"}]";
    assertEquals(error, products.toString());
    assertEquals(error, unfinished.toString());
  }

  @Test
  public void purchaseResolvesWithWhatPlayReports() {
    // No state is set, so the store cancels; then PURCHASED buys plan as token-1, and a third try
    // hits ITEM_ALREADY_OWNED, reported as unfinished.
    List<String> canceled = purchase("plan");
    idle();
    BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
    List<String> bought = purchase("plan");
    idle();
    List<String> owned = purchase("plan");
    idle();
    // gone is not for sale, and the answer is an error with code 4, ITEM_UNAVAILABLE.
    List<String> unavailable = purchase("gone");
    idle();
    assertEquals("[{\"status\":\"canceled\"}]", canceled.toString());
    assertEquals("[{\"status\":\"purchased\",\"purchaseToken\":\"token-1\",\"productId\":\"plan\"}]", bought.toString());
    assertEquals("[{\"status\":\"unfinished\",\"purchases\":[{\"productId\":\"plan\",\"purchaseToken\":\"token-1\","
      + "\"state\":\"purchased\"}]}]", owned.toString());
    assertTrue(unavailable.get(0).startsWith("{\"status\":\"error\",\"code\":4,"));
  }

  @Test
  public void purchaseRejectsMissingAccountAndASecondOpenPurchase() {
    List<String> noAccount = call("purchase", new JSObject().put("productId", "plan").put("accountId", ""));
    // No idle runs between the two purchases, so the first is still open when guide is asked for.
    purchase("plan");
    List<String> second = purchase("guide");
    idle();
    assertEquals("[rejected: productId and accountId are required]", noAccount.toString());
    assertEquals("[rejected: A purchase is already in progress.]", second.toString());
  }

  @Test
  public void unfinishedGivesOwnedPurchases() {
    BillingClient.setNextPurchaseState(Purchase.PurchaseState.PENDING);
    purchase("guide");
    idle();
    List<String> unfinished = call("unfinished", new JSObject());
    idle();
    assertEquals("[{\"purchases\":[{\"productId\":\"guide\",\"purchaseToken\":\"token-1\",\"state\":\"pending\"}]}]",
      unfinished.toString());
  }

  @Test
  public void purchaseUpdatedReachesListenersAfterAPurchaseAndOnResume() {
    // The kept listener call is resolved once per event: after the purchase and again when the
    // activity resumes.
    List<String> events = call("addListener", new JSObject().put("eventName", "purchaseUpdated"));
    BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
    purchase("plan");
    idle();
    app.pause().resume();
    idle();
    String payload = "{\"purchases\":[{\"productId\":\"plan\",\"purchaseToken\":\"token-1\",\"state\":\"purchased\"}]}";
    assertEquals("[" + payload + ", " + payload + "]", events.toString());
  }

  @Test
  public void destroyEndsTheBillingConnection() {
    call("unfinished", new JSObject());
    idle();
    app.pause().stop().destroy();
    BillingClient.failNextConnection(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
    // Code 2 is set only for the next connection, so an error with code 2 shows the plugin
    // connected again; queries on an ended client report -1.
    List<String> after = call("unfinished", new JSObject());
    idle();
    assertTrue(after.get(0).startsWith("{\"status\":\"error\",\"code\":2,"));
  }
}
