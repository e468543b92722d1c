/*
 * Stand-in for Checkout's org.solovyev.android.checkout.Billing (the served
 * org.solovyev.android:checkout 1.2.1 has another API; this one is written from the app's calls).
 * There is no Play Store on this host, so billing answers unpaid: the store holds no purchase
 * unless a test records one with recordTestPurchase, the only way a purchase comes to exist. The
 * store keeps its purchases on the device, in the app's preferences file
 * "org.solovyev.android.checkout.store" (so under Robolectric each test starts with none).
 * Billing.e is the configuration the app supplies (its obfuscated name, kept as the app writes it).
 */
package org.solovyev.android.checkout;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.Executor;

import unnamed.InventoryListener;
import unnamed.PurchaseVerifier;
import unnamed.SignatureVerifier;

public final class Billing {

    /** The app's billing configuration. */
    public interface e {
        /** The app's base64-encoded public key. */
        String a();

        /** Whether billing connects on its own. */
        boolean b();

        /** The inventory used when the store can't answer, or null. */
        InventoryListener c(Checkout checkout, Executor main);

        /** Verifies the store's purchases. */
        PurchaseVerifier d();

        /** Checks the store's signatures against the public key. */
        SignatureVerifier e();
    }

    private static final String STORE = "org.solovyev.android.checkout.store";

    private final Context context;

    /**
     * The configuration's key and verifiers check what a store returns; with no store here there is
     * nothing for them to check.
     */
    public Billing(Context context, e configuration) {
        this.context = context;
    }

    /**
     * For tests only: records that the user owns sku, as if it had been bought in the store. No
     * code of the app calls this; without it every purchase query answers unpaid.
     */
    public static void recordTestPurchase(Context context, String sku) {
        store(context).edit().putBoolean(sku, true).commit();
    }

    /** The purchase the store holds for sku, or null. */
    Purchase getPurchase(String sku) {
        return store(context).getBoolean(sku, false) ? new Purchase(sku) : null;
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }
}
