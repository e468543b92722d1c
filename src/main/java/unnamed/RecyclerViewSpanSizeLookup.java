package unnamed;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Span-size lookup of a grid RecyclerView; subclasses give each
 * position's span size.
 */
public abstract class RecyclerViewSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    /**
     * The grid whose positions this lookup sizes.
     */
    public final RecyclerView recyclerView;

    public RecyclerViewSpanSizeLookup(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }
}
