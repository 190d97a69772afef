/*
 * Shows recent search strings as a plain list and reports the tapped string to an
 * OnRecentSearchListener. Each bind sets the text and a new click listener that captures that
 * row's string, so a recycled row reports its new text.
 */
package am.radiogr.ui.adapters;

import am.radiogr.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class RecentSearchesAdapter extends RecyclerView.Adapter<RecentSearchesAdapter.RecentSearchViewHolder> {
    private List<String> searches;
    private final OnRecentSearchListener listener;

    public RecentSearchesAdapter(List<String> searches, OnRecentSearchListener listener) {
        this.searches = searches;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecentSearchViewHolder holder, int position) {
        holder.bind(searches.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return searches.size();
    }

    @Override
    public RecentSearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecentSearchViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_searches_adapter, parent, false));
    }

    public interface OnRecentSearchListener {
        void onSearchClick(String search);
    }

    public static class RecentSearchViewHolder extends RecyclerView.ViewHolder {
        public TextView searchText;

        public RecentSearchViewHolder(View itemView) {
            super(itemView);
            searchText = itemView.findViewById(R.id.recent_search);
        }

        /**
         * The listener is replaced on every bind. The captured string, not the TextView's current
         * text, is what gets reported.
         */
        public void bind(final String search, final OnRecentSearchListener listener) {
            searchText.setText(search);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSearchClick(search);
                }
            });
        }
    }
}
