package am.radiogr.widget.touch;

/**
 * A view holder that shows when it is being dragged.
 */
public interface ItemTouchHelperViewHolder {

    /**
     * A drag of this item has started.
     */
    void onItemSelected();

    /**
     * The drag or swipe of this item has ended.
     */
    void onItemClear();
}
