package unnamed;

/**
 * The drag-and-drop controller an ItemSwapDecoration works for (advancedrecyclerview's
 * RecyclerViewDragDropManager); the decoration keeps no reference to it.
 */
public interface SwapListener {
}
