package unnamed;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Obfuscated library type: span-size lookup of a grid RecyclerView; subclasses give each
 * position's span size.
 */
public abstract class q1 extends GridLayoutManager.SpanSizeLookup {

    public final RecyclerView recyclerView;

    public q1(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }
}
