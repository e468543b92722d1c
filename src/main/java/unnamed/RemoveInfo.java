package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A remove animation and the view holder it removes, null once it is done
 * (advancedrecyclerview's RemoveAnimationInfo).
 */
public class RemoveInfo extends AnimatorItemInfo {

    /**
     * Not final, so it can be cleared. Read it once and check for null.
     */
    public RecyclerView.ViewHolder viewHolder;

    public RemoveInfo(RecyclerView.ViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }
}
