/*
 * Pads each RecyclerView item by one fixed margin on every side, so neighbouring items end up two
 * margins apart.
 */
package am.radiogr.ui.decorations;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int margin;

    public SpaceItemDecoration(int margin) {
        this.margin = margin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Replaces the superclass offsets; a margin of 8 gives 8 px per side, so two adjacent
        // items sit 16 px apart.
        outRect.set(margin, margin, margin, margin);
    }
}
