package am.radiogr.ui.decorations;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the header of the first visible item's section over the list, and pushes it up as the next
 * header row reaches it.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    private HeaderAdapter adapter;
    private int headerHeight;

    public StickyHeaderDecoration(HeaderAdapter adapter) {
        this.adapter = adapter;
    }

    private View getHeaderView(int headerId, RecyclerView parent) {
        return adapter.inflateHeaderView(parent, headerId);
    }

    /**
     * Reads headerHeight, which measureHeader sets, so the header must be measured before this
     * runs. Returns the first child whose span covers headerBottom, or null.
     */
    private View findHeaderUnder(RecyclerView recyclerView, int headerBottom, int currentHeaderId) {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            final View child = recyclerView.getChildAt(i);

            int offset = 0;
            // when another header is under this header, maintain the offset
            // to draw from above
            if (currentHeaderId != i && adapter.isHeader(recyclerView.getChildAdapterPosition(child))) {
                // translate just enough to remove overlap
                offset = headerHeight - child.getHeight();
            }

            // A child covers headerBottom when top <= headerBottom < bottom. Header rows below the
            // top edge count offset extra pixels: headerHeight 48 and row height 40 give offset 8.
            if ((child.getTop() > 0 ? child.getBottom() + offset : child.getBottom()) > headerBottom &&
                    child.getTop() <= headerBottom) {
                return child;
            }
        }
        return null;
    }

    private void drawHeader(ViewGroup parent, Canvas c, View header) {
        c.save();
        // the header is laid out in the top of the recycler view
        c.translate(parent.getPaddingLeft(), 0);
        header.draw(c);
        c.restore();
    }

    private void drawPinnedHeader(ViewGroup parent, Canvas c, View header,
                                  View nextHeader) {
        // translate canvas so the header sits right above the next header
        c.save();
        // Example: next header top 30 and header height 48 put the header at y = -18, pushed 18 px
        // off the top.
        c.translate(parent.getPaddingLeft(), nextHeader.getTop() - header.getHeight());
        header.draw(c);
        c.restore();
    }

    private void measureHeader(ViewGroup parent, View header) {
        // The header view is drawn without being attached, so it needs its own measure and layout
        // before draw. Width is fixed to the list width minus horizontal padding; height is
        // unconstrained.
        final int parentWidth = View.MeasureSpec.makeMeasureSpec(
                parent.getWidth(),
                View.MeasureSpec.EXACTLY);
        final int parentHeight = View.MeasureSpec.makeMeasureSpec(
                parent.getHeight(),
                View.MeasureSpec.UNSPECIFIED);
        final int childWidth = ViewGroup.getChildMeasureSpec(
                parentWidth,
                parent.getPaddingLeft() + parent.getPaddingRight(),
                header.getLayoutParams().width);

        final int childHeight = ViewGroup.getChildMeasureSpec(
                parentHeight,
                parent.getPaddingTop() + parent.getPaddingBottom(),
                header.getLayoutParams().height);

        header.measure(childWidth, childHeight);
        // lay out the header and remember its height
        header.layout(
                0,
                0,
                header.getMeasuredWidth(),
                headerHeight = header.getMeasuredHeight());
    }


    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        View topChild = parent.getChildAt(0);
        // An empty list draws no header.
        if (topChild == null) { // no view
            return;
        }
        // get first visible item
        int topItemPos = parent.getChildAdapterPosition(topChild);
        // A child without a position gets no header this frame.
        if (topItemPos == RecyclerView.NO_POSITION) { // we don't know this item
            return;
        }
        // get the header position for the first visible item
        int headerId = adapter.getHeaderId(topItemPos);
        // get the header view
        View currentHeader = getHeaderView(headerId, parent);
        // measure and lay out the header
        measureHeader(parent, currentHeader);
        // find the view under the current header bottom position
        View viewBelowHeader = findHeaderUnder(parent, currentHeader.getBottom(), headerId);
        // if the view under the current header is a header, the current header is pushed up
        if (viewBelowHeader != null && adapter.isHeader(parent.getChildAdapterPosition(viewBelowHeader))) {
            // draw current pinned header on canvas
            drawPinnedHeader(parent, c, currentHeader, viewBelowHeader);
        } else { // else then we need just to draw the header on top
            drawHeader(parent, c, currentHeader);
        }
    }


    /**
     * The value from getHeaderId is passed straight to inflateHeaderView, so both must use the
     * same id scheme.
     */
    public interface HeaderAdapter {
        /**
         * Gets the header position for the item at the given position.
         *
         * @param position the item position
         */
        int getHeaderId(int position);

        /**
         * Whether the item at the given position is a header.
         *
         * @param position the item position
         */
        boolean isHeader(int position);

        /**
         * Inflates the header view.
         */
        View inflateHeaderView(final ViewGroup parent, int headerId);
    }
}
