/*
 * Handles the remove phase of item animations, pairing each start, finish or clear with
 * finishIfDone and the matching listener dispatch.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

public abstract class PendingRemoveAnimator
  extends BaseItemAnimator
{
  public PendingRemoveAnimator(SimpleItemAnimator listener)
  {
    super(listener);
  }
  
  @Override
  public boolean clearPendingRemove(AnimatorItemInfo item, RecyclerView.ViewHolder holder)
  {
    RemoveInfo removeInfo = (RemoveInfo)item;
    RecyclerView.ViewHolder viewHolder = removeInfo.viewHolder;
    boolean cleared;
    // A null holder clears any pending remove; otherwise only the remove for that holder is
    // cleared. Returns false when nothing is pending or the holders differ.
    if (viewHolder != null && (holder == null || viewHolder == holder)) {
      endAnimation(removeInfo, viewHolder);
      RecyclerView.ViewHolder removed = removeInfo.viewHolder;
      finishIfDone();
      listener.dispatchRemoveFinished(removed);
      RecyclerView.ViewHolder current = removeInfo.viewHolder;
      if (current == current) {
        // Clearing viewHolder marks the remove as no longer pending, so a second call returns
        // false.
        removeInfo.viewHolder = null;
      }
      cleared = true;
    } else {
      cleared = false;
    }
    return cleared;
  }
  
  @Override
  public void finishRemoveAnimation(AnimatorItemInfo item, RecyclerView.ViewHolder removeViewHolder)
  {
    RemoveInfo removeInfo = (RemoveInfo)item;
    finishIfDone();
    listener.dispatchRemoveFinished(removeViewHolder);
  }
  
  @Override
  public void startRemoveAnimation(AnimatorItemInfo item, RecyclerView.ViewHolder removeViewHolder)
  {
    RemoveInfo removeInfo = (RemoveInfo)item;
    finishIfDone();
    listener.dispatchRemoveStarting(removeViewHolder);
  }
}
