package unnamed;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

/**
 * One kind of item animation run for an item animator (advancedrecyclerview's
 * BaseItemAnimationManager): it reports starts and ends to the animator, listener.
 */
public abstract class BaseItemAnimator {

    public final SimpleItemAnimator listener;

    public BaseItemAnimator(SimpleItemAnimator listener) {
        this.listener = listener;
    }

    public abstract void startRemoveAnimation(AnimatorItemInfo item, RecyclerView.ViewHolder holder);

    public abstract void finishRemoveAnimation(AnimatorItemInfo item, RecyclerView.ViewHolder holder);

    /** Ends an animation that was pending and had not started; true when it ended one. */
    public abstract boolean clearPendingRemove(AnimatorItemInfo item, RecyclerView.ViewHolder holder);

    /** Puts holder's view in its end state without animating. */
    public abstract void endAnimation(AnimatorItemInfo item, RecyclerView.ViewHolder holder);

    /** Tells the animator all animations finished once none is running. */
    public final void finishIfDone() {
        // Call this after each animation ends. dispatchAnimationsFinished goes out only when
        // listener.isRunning() reports that nothing is left running.
        if (!listener.isRunning()) {
            listener.dispatchAnimationsFinished();
        }
    }
}
