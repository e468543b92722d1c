package unnamed;

import org.solovyev.android.checkout.RequestListener;

/**
 * A billing request listener that stands in front of another, callback (Checkout's
 * RequestListenerWrapper); a cancelled request is reported through onCancel.
 */
public abstract class PurchaseCallbackBase<R> implements RequestListener<R> {

    /**
     * The listener that receives the results passed on.
     */
    public final RequestListener<R> callback;

    public PurchaseCallbackBase(RequestListener<R> callback) {
        this.callback = callback;
    }

    /**
     * Subclasses say what a cancelled request does.
     */
    public abstract void onCancel();
}
