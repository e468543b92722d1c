package unnamed;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpanLookup extends q1 {
    public GridSpanLookup(RecyclerView adapter) {
        super(adapter);
    }

    @Override
    public int getSpanSize(int i) {
        // Only positions 0 and 1 are valid; any other value throws instead of falling back to a
        // default.
        switch (i) {
            case 0:
                // Position 0 takes no span width at all.
                return 0;
            case 1:
                return 2;
            default:
                throw new IllegalArgumentException();
        }
    }
}
