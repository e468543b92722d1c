/*
 * Stand-in for Checkout's org.solovyev.android.checkout.ResponseCodes (Play Billing response
 * codes; the served 1.2.1 has another API): the codes the stand-in Checkout reports.
 */
package org.solovyev.android.checkout;

public final class ResponseCodes {

    /** Billing is not available: this host has no Play Store. */
    public static final int BILLING_UNAVAILABLE = 3;
    /** The user already owns the item. */
    public static final int ITEM_ALREADY_OWNED = 7;

    private ResponseCodes() {
    }
}
