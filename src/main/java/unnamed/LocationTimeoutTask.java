package unnamed;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Fires once when a location request has run for its timeout: it cancels its timer and sends
 * message 0 to the handler, whose callback reports a failure unless a location was delivered and
 * stops the location updates either way.
 */
public final class LocationTimeoutTask extends TimerTask {

    public final Handler handler;
    public final Timer timer;

    /**
     * timer must be the one this task is scheduled on, or cancelling it would not stop the
     * repeats.
     */
    public LocationTimeoutTask(Handler handler, Timer timer) {
        this.handler = handler;
        this.timer = timer;
    }

    @Override
    public void run() {
        // The timer is scheduled with a period; cancelling it here makes the timeout fire once and
        // ends the timer's thread.
        timer.cancel();
        // Sent after cancel, so the handler gets this message once rather than once per period.
        handler.sendEmptyMessage(0);
    }
}
