package unnamed;

import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's purchase verifier: a purchase counts when the store reports it for a sku; entries
 * without one are dropped. Signatures are the SignatureVerifier's part of the configuration.
 */
public class DefaultPurchaseVerifier implements PurchaseVerifier {

    @Override
    public void verify(List<Purchase> purchases, RequestListener<List<Purchase>> listener) {
        List<Purchase> verified = new ArrayList<>();
        for (Purchase purchase : purchases) {
            // Null entries and entries with a missing or empty sku are dropped silently, so the
            // listener may get fewer purchases than it was passed.
            if (purchase != null && purchase.sku != null && !purchase.sku.isEmpty()) {
                verified.add(purchase);
            }
        }
        // This always reports success, even when every entry was dropped and the list is empty.
        listener.onSuccess(verified);
    }
}
