package unnamed;

/**
 * Listener types of the pending requests in RequestRegistry.
 */
public final class Listeners {

    private Listeners() {
    }

    /** Receives the value a request answered with. */
    public interface ResultListener {

        /**
         * value is whatever the request answered with; receivers cast it themselves.
         */
        void onResult(Object value);
    }
}
