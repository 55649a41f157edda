/*
 * Only decides which gestures ItemTouchHelper allows and relays the results. It holds no list
 * state: the adapter keeps the order and receives each accepted move as a pair of adapter
 * positions.
 */
package com.priviza.core.healthyLife;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.priviza.core.dataClasses.Gift;

import java.util.List;

/**
 * Drag-to-reorder for the gift grid: a long press picks an item up, and it can be moved in all
 * four directions (only up and down in a plain list). Swiping is off. Moves are forwarded to the
 * adapter, and a view holder implementing ItemTouchHelperViewHolder is told when it is picked up
 * and dropped.
 */
public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {

    public interface ItemTouchHelperAdapter {
        void onItemMove(int fromPosition, int toPosition);

        void onItemDismiss(int position);
    }

    public interface ItemTouchHelperViewHolder {
        void onItemSelected();

        void onItemClear();
    }

    public interface OnStartDragListener {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

    /**
     * Declared here for listeners of the reordered gift list; this callback never calls it.
     */
    public interface OnGiftListChangedListener {
        void onGiftListChanged(List<Gift> list);
    }

    private final ItemTouchHelperAdapter adapter;

    public ItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags;
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager)
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        else
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // A swipe mask of 0 keeps rows from being swiped regardless of the gesture.
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int from = source.getAdapterPosition();
        int to = target.getAdapterPosition();
        // Positions are unknown while the adapter is being relaid out
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION || source.getItemViewType() != target.getItemViewType())
            return false;
        adapter.onItemMove(from, to);
        // Returning true tells ItemTouchHelper the move happened, and the drag continues from the
        // new spot. The adapter's onItemMove must change its data and notify, or the view will not
        // follow.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // With no swipe flags set, no gesture reaches this method.
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // When a drag ends this is called with IDLE, which is not passed on; clearView signals the
        // end instead.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchHelperViewHolder)
            ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Runs after the default reset of the view's translation and elevation, so the holder
        // restores its own look last.
        if (viewHolder instanceof ItemTouchHelperViewHolder)
            ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
    }

}
