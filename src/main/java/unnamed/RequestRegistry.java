package unnamed;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests waiting for an answer, by key. A request is active while it is still registered and
 * its time has not run out; lock guards the registry.
 */
public class RequestRegistry {

    public final Object lock = new Object();
    public final Map<Integer, PendingRequest> requests = new HashMap<>();
    /**
     * Guarded by lock. Keys rise by one per request and wrap past Integer.MAX_VALUE.
     */
    public int nextKey;

    public void removeRequest(int requestKey) {
        synchronized (lock) {
            requests.remove(requestKey);
        }
    }

    /**
     * A request registered under requestKey when it is made; its answer goes to listener.
     */
    public abstract class PendingRequest {

        public final Listeners.ResultListener listener;
        public final long deadline;
        public final int requestKey;

        public PendingRequest(Listeners.ResultListener listener, long timeoutMs) {
            this.listener = listener;
            // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes, so the
            // deadline stays fixed.
            this.deadline = SystemClock.elapsedRealtime() + timeoutMs;
            synchronized (lock) {
                this.requestKey = nextKey++;
                requests.put(requestKey, this);
            }
        }

        public boolean isActive() {
            synchronized (lock) {
                // This is an identity check. A removed request is no longer active, and neither is
                // one whose key was reused after wrap-around.
                return requests.get(requestKey) == this && SystemClock.elapsedRealtime() < deadline;
            }
        }

        public abstract void onSuccess(Object result);
    }
}
