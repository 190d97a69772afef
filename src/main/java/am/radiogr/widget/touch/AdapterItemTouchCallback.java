/*
 * Subclass of ItemTouchHelper.Callback that turns the helper's gesture events into
 * ItemTouchHelperAdapter calls with adapter positions. It also tells holders that implement
 * ItemTouchHelperViewHolder when a drag starts and when the item is released. Every gesture ends
 * in clearView, which is where onDragFinished reaches the adapter.
 */
package am.radiogr.widget.touch;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Passes vertical drags and horizontal swipes on to an {@link ItemTouchHelperAdapter}. Drags are
 * not started by a long press here; the activity starts them through startDrag.
 */
public class AdapterItemTouchCallback extends ItemTouchHelper.Callback {
    private final ItemTouchHelperAdapter adapter;

    public AdapterItemTouchCallback(ItemTouchHelperAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drags move only along the list, and swipes go either way horizontally; START and END
        // follow the layout direction.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Positions are passed on as they are, including NO_POSITION when a holder's position is
        // pending. The boolean tells ItemTouchHelper whether the move took place.
        return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only drags notify the holder; a swiped item gets no onItemSelected but still gets
        // onItemClear in clearView.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG
                && viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    /**
     * Called when a drag or swipe ends; the adapter then saves its order.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
        }
        // Runs after swipes as well as drags, so the adapter's onDragFinished must handle either.
        adapter.onDragFinished();
    }
}
