package unnamed;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * RecyclerView measurements for ItemSwapDecoration (advancedrecyclerview's CustomRecyclerViewUtils).
 */
public final class RecyclerViewUtils {

    /** Orientation of a layout manager that has none. */
    public static final int ORIENTATION_UNKNOWN = -1;

    private RecyclerViewUtils() {
    }

    /** Writes the widths of the item decorations around view into outBounds. */
    public static void getDecoratedBounds(RecyclerView.LayoutManager layoutManager, View view, Rect outBounds) {
        // These are decoration insets, not the view's position: outBounds holds widths and
        // heights, not coordinates.
        outBounds.left = layoutManager.getLeftDecorationWidth(view);
        outBounds.right = layoutManager.getRightDecorationWidth(view);
        outBounds.top = layoutManager.getTopDecorationHeight(view);
        outBounds.bottom = layoutManager.getBottomDecorationHeight(view);
    }

    /** Writes view's layout margins into outMargins, or zeros when it has none. */
    public static void getMargins(View view, Rect outMargins) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Only MarginLayoutParams carry margins. Any other params give zeros, so a reused Rect
        // never keeps stale values.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            outMargins.set(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
        } else {
            outMargins.set(0, 0, 0, 0);
        }
    }

    /** RecyclerView.VERTICAL or HORIZONTAL for linear, grid and staggered layouts. */
    public static int getOrientation(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // GridLayoutManager extends LinearLayoutManager, so grids are handled here too.
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).getOrientation();
        }
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            return ((StaggeredGridLayoutManager) layoutManager).getOrientation();
        }
        // No layout manager, or another kind, gives -1. Callers must check for it before comparing
        // with HORIZONTAL (0) or VERTICAL (1).
        return ORIENTATION_UNKNOWN;
    }
}
