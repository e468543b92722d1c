package unnamed;

public abstract class NamedRunnable implements Runnable {

    public final String threadName;

    /**
     * Create a runnable that gives the running thread the name formatted from {@code format}
     * and {@code args} while it runs.
     */
    public NamedRunnable(String format, Object... args) {
        this.threadName = String.format(format, args);
    }

    @Override
    public final void run() {
        String oldName = Thread.currentThread().getName();
        Thread.currentThread().setName(threadName);
        try {
            runTask();
        } finally {
            // Restores the earlier name even when runTask throws, so a pooled thread never keeps
            // this task's name.
            Thread.currentThread().setName(oldName);
        }
    }

    public abstract void runTask();

}
