package unnamed;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpanLookup extends RecyclerViewSpanSizeLookup {
    public GridSpanLookup(RecyclerView adapter) {
        super(adapter);
    }

    @Override
    public int getSpanSize(int i) {
        // Position 1 gets a wider span; any other position falls back to the default single span.
        switch (i) {
            case 0:
                // Position 0 takes a single span.
                return 1;
            case 1:
                return 2;
            default:
                return 1;
        }
    }
}
