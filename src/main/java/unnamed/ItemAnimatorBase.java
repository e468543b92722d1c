package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Decoration drawn while an item is dragged (advancedrecyclerview's BaseDraggableItemDecorator):
 * holds the list and the dragged item's view holder.
 */
public abstract class ItemAnimatorBase extends RecyclerView.ItemDecoration {

    public final RecyclerView recyclerView;
    public final RecyclerView.ViewHolder viewHolder;

    /**
     * Both are final, so a drag of another item needs a new decoration holding its own view
     * holder.
     */
    public ItemAnimatorBase(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        this.recyclerView = recyclerView;
        this.viewHolder = viewHolder;
    }
}
