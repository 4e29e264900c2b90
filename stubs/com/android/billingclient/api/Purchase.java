// Stand-in for Google Play Billing's Purchase.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {

  public interface PurchaseState {
    int PURCHASED = 1;
    int PENDING = 2;
  }

  private final String productId;
  private final int purchaseState;
  private final String purchaseToken;

  Purchase(String productId, int purchaseState, String purchaseToken) {
    this.productId = productId;
    this.purchaseState = purchaseState;
    this.purchaseToken = purchaseToken;
  }

  public List<String> getProducts() {
    return Collections.singletonList(productId);
  }

  public int getPurchaseState() {
    return purchaseState;
  }

  public String getPurchaseToken() {
    return purchaseToken;
  }
}
