/*
 * Stand-in for Checkout's org.solovyev.android.checkout.Purchase (the served 1.2.1 has another
 * API): an owned product. Only Billing.recordTestPurchase creates one, so none exists unless a
 * test recorded it.
 */
package org.solovyev.android.checkout;

public final class Purchase {

    public final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    @Override
    public String toString() {
        return "Purchase{sku=" + sku + "}";
    }
}
