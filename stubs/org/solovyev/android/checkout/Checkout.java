/*
 * Stand-in for Checkout's org.solovyev.android.checkout.Checkout (the served 1.2.1 has another
 * API; this one is written from the app's calls): billing for the products registered in
 * ProductSkus (product type, e.g. "inapp", to skus). It asks the stand-in Billing's store, which
 * holds no purchase unless a test recorded one (Billing.recordTestPurchase), so it answers unpaid,
 * and a purchase flow can't take a payment: there is no Play Store on this host.
 */
package org.solovyev.android.checkout;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.ProductSkus;

public final class Checkout {

    private final Billing billing;
    private final ProductSkus products;

    public Checkout(Context context, Billing billing, ProductSkus products) {
        this.billing = billing;
        this.products = products;
    }

    /** The purchases owned among the skus registered for product (e.g. "inapp"). */
    public List<Purchase> getPurchases(String product) {
        List<String> skus = products.skusByProduct.get(product);
        if (skus == null) {
            return Collections.emptyList();
        }
        List<Purchase> owned = new ArrayList<>();
        for (String sku : skus) {
            Purchase purchase = billing.getPurchase(sku);
            if (purchase != null) {
                owned.add(purchase);
            }
        }
        return owned;
    }

    /**
     * Buys sku. No store can take a payment here: the listener gets
     * ResponseCodes.ITEM_ALREADY_OWNED when the store already holds the purchase (as Play Billing
     * answers), else ResponseCodes.BILLING_UNAVAILABLE.
     */
    public void startPurchaseFlow(String product, String sku, RequestListener<Purchase> listener) {
        List<String> skus = products.skusByProduct.get(product);
        if (skus != null && skus.contains(sku) && billing.getPurchase(sku) != null) {
            listener.onError(ResponseCodes.ITEM_ALREADY_OWNED,
                    new IllegalStateException("Item already owned: " + sku));
        } else {
            listener.onError(ResponseCodes.BILLING_UNAVAILABLE,
                    new IllegalStateException("Billing is not available: no Play Store on this device"));
        }
    }
}
