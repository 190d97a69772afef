package am.radiogr.widget.touch;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The activity that owns the ItemTouchHelper; adapters ask it to start a drag.
 */
public interface NavigableActivityListener {

    /**
     * Starts dragging the given holder.
     */
    void startDrag(RecyclerView.ViewHolder viewHolder);
}
