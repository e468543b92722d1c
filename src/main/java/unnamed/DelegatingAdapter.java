/*
 * Wraps another RecyclerView adapter and forwards item counts, ids, view types, holder creation,
 * binding and lifecycle callbacks to it. Change notifications flow the other way: a WeakObserver
 * registered on the wrapped adapter relays each one to this adapter's own notify methods. The
 * observer holds the wrapper only weakly, so that registration does not keep the wrapper
 * reachable, and once it is collected notifications are dropped. setHasStableIds keeps both
 * adapters' stable-id flags in step.
 */
package unnamed;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class DelegatingAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * One immutable empty list, shared by every bind that carries no payloads.
     */
    public static final List<Object> EMPTY_PAYLOADS = Collections.emptyList();

    public WeakObserver observer;
    public RecyclerView.Adapter<VH> wrapped;

    public DelegatingAdapter(RecyclerView.Adapter<VH> adapter) {
        this.wrapped = adapter;
        // The observer must exist before it is registered on the wrapped adapter on the next line.
        this.observer = new WeakObserver<>(this);
        this.wrapped.registerAdapterDataObserver(this.observer);
        // Copies the wrapped adapter's flag through super, so the override's unregister, set and
        // register step on wrapped is skipped.
        super.setHasStableIds(this.wrapped.hasStableIds());
    }

    public boolean hasWrapped() {
        return this.wrapped != null;
    }

    public void dispatchChanged() {
        this.notifyDataSetChanged();
    }

    public void dispatchItemRangeChanged(int positionStart, int itemCount) {
        this.notifyItemRangeChanged(positionStart, itemCount);
    }

    public void dispatchItemRangeInserted(int positionStart, int itemCount) {
        this.notifyItemRangeInserted(positionStart, itemCount);
    }

    @Override
    public int getItemCount() {
        // Returns 0 when there is no wrapped adapter.
        return hasWrapped() ? this.wrapped.getItemCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        return this.wrapped.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return this.wrapped.getItemViewType(position);
    }

    public void dispatchItemRangeRemoved(int positionStart, int itemCount) {
        this.notifyItemRangeRemoved(positionStart, itemCount);
    }

    public void dispatchItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        // Only single-item moves are relayed, because notifyItemMoved covers one item; any other
        // count throws IllegalStateException.
        if (itemCount != 1) {
            throw new IllegalStateException("itemCount should be always 1  (actual: " + itemCount + ")");
        } else {
            this.notifyItemMoved(fromPosition, toPosition);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        if (this.hasWrapped()) {
            this.wrapped.onAttachedToRecyclerView(recyclerView);
        }

    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Routes binding through the payload overload with the shared empty list, so all binding
        // takes one path.
        this.onBindViewHolder(holder, position, EMPTY_PAYLOADS);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.wrapped.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        if (this.hasWrapped()) {
            this.wrapped.onDetachedFromRecyclerView(recyclerView);
        }

    }

    @Override
    public void onViewAttachedToWindow(VH holder) {
        if (this.hasWrapped()) {
            this.wrapped.onViewAttachedToWindow(holder);
        }

    }

    @Override
    public void onViewDetachedFromWindow(VH holder) {
        if (this.hasWrapped()) {
            this.wrapped.onViewDetachedFromWindow(holder);
        }

    }

    @Override
    public void onViewRecycled(VH holder) {
        if (this.hasWrapped()) {
            this.wrapped.onViewRecycled(holder);
        }

    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
        if (this.hasWrapped()) {
            // RecyclerView refuses the change while wrapped has observers, so ours is detached around it.
            this.wrapped.unregisterAdapterDataObserver(this.observer);
            try {
                this.wrapped.setHasStableIds(hasStableIds);
            } finally {
                this.wrapped.registerAdapterDataObserver(this.observer);
            }
        }

    }

    @Override
    public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
        if (this.hasWrapped()) {
            this.wrapped.onBindViewHolder(holder, position, payloads);
        }

    }

    public static final class WeakObserver<VH extends RecyclerView.ViewHolder> extends RecyclerView.AdapterDataObserver {

        /**
         * Weak so that the wrapped adapter's observer list does not keep the wrapper alive.
         */
        public final WeakReference<DelegatingAdapter<VH>> parentRef;

        public WeakObserver(DelegatingAdapter<VH> parent) {
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onChanged() {
            DelegatingAdapter<VH> parent;
            if ((parent = this.parentRef.get()) != null) {
                parent.dispatchChanged();
            }
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            DelegatingAdapter<VH> parent;
            if ((parent = this.parentRef.get()) != null) {
                parent.dispatchItemRangeChanged(positionStart, itemCount);
            }

        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            DelegatingAdapter<VH> parent;
            if ((parent = this.parentRef.get()) != null) {
                parent.dispatchItemRangeInserted(positionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            DelegatingAdapter<VH> parent;
            if ((parent = this.parentRef.get()) != null) {
                parent.dispatchItemRangeMoved(fromPosition, toPosition, itemCount);
            }

        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            DelegatingAdapter<VH> parent;
            if ((parent = this.parentRef.get()) != null) {
                parent.dispatchItemRangeRemoved(positionStart, itemCount);
            }

        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            // Notifies the parent directly instead of through a dispatch method, so the payload
            // reaches the parent's observers.
            RecyclerView.Adapter<?> adapter = this.parentRef.get();
            if (adapter != null) {
                adapter.notifyItemRangeChanged(positionStart, itemCount, payload);
            }

        }
    }
}
