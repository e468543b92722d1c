package unnamed;

import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;

import java.util.List;

/**
 * Billing configuration part (Billing.e.d()): checks the purchases the store reports before they
 * count as owned.
 */
public interface PurchaseVerifier {

    /**
     * Hands the purchases that pass to listener.onSuccess, or reports why none could be checked
     * through listener.onError.
     */
    void verify(List<Purchase> purchases, RequestListener<List<Purchase>> listener);
}
