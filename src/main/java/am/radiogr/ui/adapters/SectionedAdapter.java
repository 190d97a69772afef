/*
 * Presents another adapter's rows with extra header rows placed before chosen wrapped positions.
 * It also answers StickyHeaderDecoration's questions about which rows are headers and which header
 * a row falls under. Headers live in a SparseArray keyed by their index in the combined list;
 * setSections fills it, and toWrappedPosition and toSectionedPosition convert between combined and
 * wrapped indexes by counting headers. Binding, view types and ids are delegated to the wrapped
 * adapter at shifted positions, and its change notifications are shifted back by an observer
 * before being forwarded. Whenever the wrapped adapter is empty, the headers are hidden as well.
 */
package am.radiogr.ui.adapters;

import am.radiogr.ui.decorations.StickyHeaderDecoration;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

/**
 * Wraps another adapter and inserts section header rows at the given positions.
 */
public class SectionedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        StickyHeaderDecoration.HeaderAdapter {

    private final Context context;
    private int headerLayoutRes;
    private int headerTextId;
    private RecyclerView.Adapter wrappedAdapter;
    /**
     * Keyed by combined-list index. SparseArray keeps its keys sorted, so valueAt(i) visits
     * headers in list order, and both position conversions depend on that order.
     */
    private SparseArray<Section> headers = new SparseArray<>();
    /**
     * Cached emptiness of the wrapped adapter; getItemCount returns 0 while it is false.
     */
    private boolean hasItems;

    public static class Section {
        /**
         * Index in the wrapped adapter that this header sits before; adjustedPosition is the
         * header's own index in the combined list and is filled in by setSections.
         */
        int position;
        int adjustedPosition;
        CharSequence title;

        public Section(int position, CharSequence title) {
            this.position = position;
            this.title = title;
        }
    }

    public SectionedAdapter(Context context, int headerLayoutRes, int headerTextId, RecyclerView.Adapter adapter) {
        this.headerLayoutRes = headerLayoutRes;
        this.headerTextId = headerTextId;
        this.wrappedAdapter = adapter;
        this.context = context;
        this.hasItems = adapter.getItemCount() > 0;

        // Every callback refreshes hasItems before notifying, so getItemCount already reflects the
        // change when RecyclerView reacts.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                hasItems = wrappedAdapter.getItemCount() > 0;
                SectionedAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                hasItems = wrappedAdapter.getItemCount() > 0;
                // Only the start index is translated to the combined list; the count is forwarded
                // unchanged.
                SectionedAdapter.this.notifyItemRangeChanged(toSectionedPosition(positionStart), itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                hasItems = wrappedAdapter.getItemCount() > 0;
                SectionedAdapter.this.notifyItemRangeInserted(toSectionedPosition(positionStart), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                hasItems = wrappedAdapter.getItemCount() > 0;
                SectionedAdapter.this.notifyItemRangeRemoved(toSectionedPosition(positionStart), itemCount);
            }
        });
    }

    @Override
    public View inflateHeaderView(ViewGroup parent, int position) {
        // position must be a header key, or headers.get returns null and reading the title throws
        // a NullPointerException.
        View view = LayoutInflater.from(context)
                .inflate(headerLayoutRes, parent, false);
        ((TextView) view.findViewById(headerTextId)).setText(headers.get(position).title);
        return view;
    }

    public void setSections(Section[] sections) {
        headers.clear();

        // Sorts the caller's array in place by wrapped position and writes adjustedPosition into
        // the caller's Section objects.
        Arrays.sort(sections, (Section lhs, Section rhs) -> (lhs.position == rhs.position) ? 0 : ((lhs.position < rhs.position) ? -1 : 1));

        // Keep track of space added for section headers.
        int offset = 0;

        for (Section section : sections) {
            // Each header moves down by the number of headers placed before it. Positions 0 and 3
            // become 0 and 4; two sections both at 2 become 2 and 3.
            section.adjustedPosition = section.position + offset;
            headers.append(section.adjustedPosition, section);
            ++offset;
        }

        notifyDataSetChanged();
    }

    @Override
    public boolean isHeader(int itemPosition) {
        return isHeaderPosition(itemPosition);
    }

    @Override
    public int getItemCount() {
        // For example, 10 wrapped items and 2 headers give 12 rows, but 0 wrapped items give 0
        // rows, headers included.
        return hasItems ? wrappedAdapter.getItemCount() + headers.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header rows arrive as HeaderViewHolder because getItemViewType returns 0 for them and
        // onCreateViewHolder builds that holder for type 0.
        if (isHeaderPosition(position)) {
            ((HeaderViewHolder) holder).title.setText(headers.get(position).title);
        } else {
            wrappedAdapter.onBindViewHolder(holder, toWrappedPosition(position));
        }
    }

    @Override
    public int getHeaderId(int itemPosition) {
        int position = itemPosition;
        // Walks back to the nearest header at or before the row. With headers at 0 and 4, row 6
        // returns 4; if no header is found, the result is 0.
        while (!isHeader(position)) {
            position--;
            if (position < 0) {
                position = 0;
                break;
            }
        }
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            final View view = LayoutInflater.from(context)
                    .inflate(headerLayoutRes, parent, false);

            return new HeaderViewHolder(view, headerTextId);
        } else {
            // Subtracting 1 undoes the +1 added in getItemViewType before the wrapped adapter sees
            // the type.
            return wrappedAdapter.onCreateViewHolder(parent, (viewType - 1));
        }
    }

    @Override
    public long getItemId(int position) {
        if (isHeaderPosition(position)) {
            // Header ids count down from Integer.MAX_VALUE by header order: the first header gets
            // Integer.MAX_VALUE and the second Integer.MAX_VALUE - 1.
            return Integer.MAX_VALUE - headers.indexOfKey(position);
        } else {
            return wrappedAdapter.getItemId(toWrappedPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return 0;
        } else {
            // The +1 reserves type 0 for headers; a wrapped type of -1 would become 0 and be
            // created as a header.
            return wrappedAdapter.getItemViewType(toWrappedPosition(position)) + 1;
        }
    }

    public boolean isHeaderPosition(int position) {
        return headers.get(position) != null;
    }

    /**
     * Subtracts every header at or before the row. With headers at 0 and 4, row 5 maps to 3 and
     * row 2 maps to 1; a header row maps to -1.
     */
    public int toWrappedPosition(int position) {
        if (isHeaderPosition(position)) {
            return -1;
        }

        int offset = 0;
        for (int i = 0; i < headers.size(); i++) {
            if (headers.valueAt(i).adjustedPosition > position) {
                break;
            }
            --offset;
        }
        return position + offset;
    }

    /**
     * The reverse of toWrappedPosition: adds the headers at or before the wrapped position. With
     * headers before wrapped items 0 and 3, wrapped position 3 maps to 5.
     */
    private int toSectionedPosition(int wrappedPosition) {
        int offset = 0;
        for (int i = 0; i < headers.size(); i++) {
            // Compares against each header's wrapped position, not adjustedPosition, because the
            // input here is already a wrapped index.
            if (headers.valueAt(i).position > wrappedPosition) {
                break;
            }
            ++offset;
        }
        return wrappedPosition + offset;
    }

    /**
     * Holder for header rows, with the title found by the same text id used for the sticky header
     * views.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public HeaderViewHolder(View itemView, int headerTextId) {
            super(itemView);
            this.title = itemView.findViewById(headerTextId);
        }
    }
}
