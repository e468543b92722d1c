/*
 * Runs commands on the main thread through a handler bound to the main looper. A command runs at
 * once when the caller is already on the main thread, and is posted otherwise.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import org.solovyev.android.checkout.Check;

public final class MainThreadExecutor implements Executor {

    public final Handler handler;

    public MainThreadExecutor(Handler handler) {
        Check.g(handler.getLooper() == Looper.getMainLooper(), "Should be main application thread handler");
        this.handler = handler;
    }

    @Override
    public void cancel(Runnable command) {
        // Only commands still queued on the handler are removed; a command that execute already
        // ran inline cannot be cancelled.
        handler.removeCallbacks(command);
    }

    @Override
    public void execute(Runnable command) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            command.run();
        } else {
            handler.post(command);
        }
    }
}
