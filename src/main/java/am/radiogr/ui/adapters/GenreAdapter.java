/*
 * Shows genres as rows, each with a translated name, an optional icon and an optional thumbnail,
 * and reports taps to an OnGenreClickListener. Icon and thumbnail are given as drawable resource
 * names. bind turns these names into resource ids at run time and loads them through Picasso.
 */
package am.radiogr.ui.adapters;

import am.radiogr.R;
import am.radiogr.models.Genre;
import am.radiogr.util.RadioUtils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

public class GenreAdapter extends RecyclerView.Adapter<GenreAdapter.GenreViewHolder> {
    private List<Genre> genres;
    private final OnGenreClickListener listener;

    public GenreAdapter(List<Genre> genres, OnGenreClickListener listener) {
        this.genres = genres;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(GenreViewHolder holder, int position) {
        holder.bind(genres.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return genres.size();
    }

    @Override
    public GenreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GenreViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.genre_adapter, parent, false));
    }

    public static class GenreViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public ImageView iconView;
        public ImageView thumbnailView;

        public GenreViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            iconView = itemView.findViewById(R.id.icon);
            thumbnailView = itemView.findViewById(R.id.thumbnail);
        }

        public void bind(final Genre genre, final OnGenreClickListener listener) {
            // The stored genre name goes through RadioUtils to get the text that is shown.
            nameView.setText(RadioUtils.getGenreName(itemView.getContext(), genre.getName()));

            int drawableId;
            // An empty icon name skips the lookup. getIdentifier returns 0 when no drawable has
            // that name; in that case nothing is loaded and the ImageView is left as it is.
            if (genre.getIcon().length() > 0) {
                drawableId = itemView.getContext().getResources().getIdentifier(genre.getIcon(), "drawable", itemView.getContext().getPackageName());
                if (drawableId != 0) {
                    Picasso.with(itemView.getContext())
                     .load(drawableId)
                     .into(iconView);
                }
            }

            // The thumbnail uses the same lookup, reusing drawableId.
            if (genre.getThumbnail().length() > 0) {
                drawableId = itemView.getContext().getResources().getIdentifier(genre.getThumbnail(), "drawable", itemView.getContext().getPackageName());
                if (drawableId != 0) {
                    Picasso.with(itemView.getContext())
                     .load(drawableId)
                     .into(thumbnailView);
                }
            }

            // The whole Genre object is passed on a tap, not only its name.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onGenreClick(genre);
                }
            });
        }
    }

    public interface OnGenreClickListener {
        public void onGenreClick(Genre genre);
    }
}
