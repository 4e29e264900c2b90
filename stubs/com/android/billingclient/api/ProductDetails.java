// Stand-in for Google Play Billing's ProductDetails, for one-time products.
package com.android.billingclient.api;

public final class ProductDetails {
  private final String productId;
  private final String name;
  private final String formattedPrice;

  ProductDetails(String productId, String name, String formattedPrice) {
    this.productId = productId;
    this.name = name;
    this.formattedPrice = formattedPrice;
  }

  public String getProductId() {
    return productId;
  }

  public String getName() {
    return name;
  }

  public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
    return new OneTimePurchaseOfferDetails();
  }

  public final class OneTimePurchaseOfferDetails {
    public String getFormattedPrice() {
      return formattedPrice;
    }

    /** The stand-in's offers carry no token. */
    public String getOfferToken() {
      return null;
    }
  }
}
