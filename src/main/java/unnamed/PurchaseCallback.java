/*
 * Relays purchase outcomes to a wrapped RequestListener, first calling finishRequest on the helper
 * with this callback's request code, so that step runs before the listener hears of the result.
 * Errors and successes reach the listener; a cancel only finishes the request.
 */
package unnamed;

import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;

public class PurchaseCallback extends PurchaseCallbackBase {
    public final PurchaseHelper2 purchaseHelper;
    public final int requestCode;

    public PurchaseCallback(PurchaseHelper2 helper, RequestListener<Purchase> callback, int requestCode) {
        super(callback);
        this.purchaseHelper = helper;
        this.requestCode = requestCode;
    }

    @Override
    public void onError(int response, Exception e) {
        this.purchaseHelper.finishRequest(this.requestCode);
        super.callback.onError(response, e);
    }

    @Override
    public void onSuccess(Object obj) {
        Purchase purchase = (Purchase) obj;
        this.purchaseHelper.finishRequest(this.requestCode);
        super.callback.onSuccess(purchase);
    }

    @Override
    public void onCancel() {
        this.purchaseHelper.finishRequest(this.requestCode);
    }
}
