package unnamed;

/**
 * The purchase front-end a PurchaseCallback reports to (Checkout's UiCheckout): it ends the
 * purchase request started under a request code.
 */
public interface PurchaseHelper2 {

    /**
     * Ends the request started under requestCode, once its answer has been handled.
     */
    void finishRequest(int requestCode);
}
