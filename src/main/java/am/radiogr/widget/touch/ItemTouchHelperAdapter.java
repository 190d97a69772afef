package am.radiogr.widget.touch;

/**
 * An adapter whose items can be moved by drag and removed by swipe.
 */
public interface ItemTouchHelperAdapter {

    /**
     * An item was dragged from one position to another.
     *
     * @return true if the item was moved
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * The item at this position was swiped away.
     */
    void onItemDismiss(int position);

    /**
     * A drag or swipe has ended and the holder was cleared.
     */
    void onDragFinished();
}
