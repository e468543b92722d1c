package unnamed;

/**
 * Executor whose queued commands can be taken back (Checkout's CancellableExecutor).
 */
public interface Executor extends java.util.concurrent.Executor {

    /**
     * Takes back a command that is still waiting in the queue.
     */
    void cancel(Runnable command);
}
