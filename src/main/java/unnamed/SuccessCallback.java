package unnamed;

/**
 * Passes a successful result to the request's listener and removes the request from its owner.
 */
public class SuccessCallback extends RequestRegistry.PendingRequest {

    public final RequestRegistry owner;

    public SuccessCallback(RequestRegistry owner, Listeners.ResultListener cb, long timeoutMs) {
        owner.super(cb, timeoutMs);
        this.owner = owner;
    }

    @Override
    public void onSuccess(Object arg0) {
        // Any other result type throws ClassCastException before the lock is taken.
        TaskResult r = (TaskResult) arg0;
        synchronized (owner.lock) {
            if (isActive()) {
                listener.onResult(r.value);
            }
            // Removal happens whether or not the request was still active, so a request that
            // succeeds never stays registered.
            owner.removeRequest(requestKey);
        }
    }
}
