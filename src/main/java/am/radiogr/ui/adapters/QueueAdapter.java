/*
 * Shows the playback queue as rows and highlights the item whose media id equals the current one.
 * Each row takes its title from the QueueItem description. It then reads full station details from
 * StationRepository, using the station id taken from the media id. Custom stations get a bundled
 * logo and no menu; other stations get a Picasso logo load and a popup menu handled by
 * QueueMenuClickListener. Row taps and favourite menu actions go to one OnQueueListener. The
 * current media id is set only in the constructor, and this class has no setter for it.
 */
package am.radiogr.ui.adapters;

import am.radiogr.R;
import am.radiogr.db.models.Station;
import am.radiogr.dao.StationRepository;
import am.radiogr.mediasession.service.browse.MediaIds;
import am.radiogr.util.RadioUtils;

import android.graphics.PorterDuff;
import android.support.v4.media.session.MediaSessionCompat.QueueItem;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class QueueAdapter extends RecyclerView.Adapter<QueueAdapter.QueueViewHolder> {
    private List<QueueItem> queue;
    private String currentMediaId;
    private final OnQueueListener listener;

    public QueueAdapter(List<QueueItem> queue, String currentMediaId, OnQueueListener listener) {
        this.queue = queue;
        this.currentMediaId = currentMediaId;
        this.listener = listener;
    }

    @Override
    public void onViewRecycled(QueueViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(QueueViewHolder holder, int position) {
        // A row is active only when its media id equals currentMediaId exactly. The check is made
        // again on every bind.
        holder.bind(queue.get(position), queue.get(position).getDescription().getMediaId().equals(currentMediaId), listener);
    }

    @Override
    public int getItemCount() {
        return queue.size();
    }

    @Override
    public QueueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new QueueViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.queue_adapter, parent, false));
    }

    /**
     * onQueueItemClick comes from a row tap. QueueMenuItemListener calls the two favourite
     * callbacks after it toggles the stored favourites.
     */
    public interface OnQueueListener {
        void onQueueItemClick(QueueItem queueItem);
        void onRemoveFavourite(String uuid);
        void onAddFavourite(String uuid);
    }

    public static class QueueViewHolder extends RecyclerView.ViewHolder {
        public View cardContent;
        public ImageView logo;
        public ProgressBar progressBar;
        public TextView nameView;
        public TextView genresView;
        public ImageButton menuButton;

        public QueueViewHolder(View itemView) {
            super(itemView);
            cardContent = itemView.findViewById(R.id.card_content);
            logo = itemView.findViewById(R.id.logo);
            progressBar = (ProgressBar) itemView.findViewById(R.id.logo_progress_bar);
            nameView = itemView.findViewById(R.id.name);
            genresView = itemView.findViewById(R.id.genres);
            menuButton = itemView.findViewById(R.id.btn_menu);
        }

        public void bind(final QueueItem queueItem, boolean isActive, final OnQueueListener listener) {
            progressBar.setVisibility(View.VISIBLE);

            // Both branches set the background and the logo margins, so a recycled row does not
            // keep the look of the row it showed before. The active row gets the selected_card
            // background and a 4 dp logo margin on the left, top and right, with 0 at the bottom.
            if (isActive) {
                cardContent.setBackgroundResource(R.drawable.selected_card);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) logo.getLayoutParams();
                params.setMargins((int) RadioUtils.dpToPx(4.0F, itemView.getContext()), (int) RadioUtils.dpToPx(4.0F, itemView.getContext()),
                        (int) RadioUtils.dpToPx(4.0F, itemView.getContext()), 0);
                logo.setLayoutParams(params);
            } else {
                cardContent.setBackground(null);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) logo.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                logo.setLayoutParams(params);
            }

            // Tints the spinner white. The null check skips this when the bar has no indeterminate
            // drawable.
            if (progressBar.getIndeterminateDrawable() != null) {
                progressBar.getIndeterminateDrawable().setColorFilter(
                        ContextCompat.getColor(itemView.getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
            }

            // The cast requires the description title to be a String or null.
            String stationName = (String) queueItem.getDescription().getTitle();
            nameView.setText(stationName);
            
            // Without a media id, only the title is set. With one, MediaIds pulls out the station
            // id and the station is read from the repository. If no station is found, the logo,
            // genres and menu are left untouched.
            if (queueItem.getDescription().getMediaId() != null) {
                String stationId = MediaIds.extractValue(queueItem.getDescription().getMediaId());
                Station station = StationRepository.findStationDetails(itemView.getContext(), stationId);

                if (station != null) {
                    // Custom stations use a bundled logo picked from the title, so the spinner is
                    // hidden at once and the menu button is hidden.
                    if (station.isCustom()) {
                        logo.setImageResource(RadioUtils.getCustomLogoResource(stationName));
                        progressBar.setVisibility(View.GONE);
                        menuButton.setVisibility(View.GONE);
                    } else {
                        // The menu is made visible again here, because this row may last have been
                        // bound to a custom station that hid it.
                        menuButton.setVisibility(View.VISIBLE);
                        String logoUrl = RadioUtils.getLogoUrl(station.getUuid());

                        RequestCreator r = Picasso.with(itemView.getContext()).load(logoUrl);
                        // The placeholder stays visible until Picasso reports success or failure.
                        r.placeholder(R.drawable.image_placeholder);
                        // onError() sets default_station_logo, hides the spinner. onSuccess() only hides
                        // the spinner.
                        r.into(logo, new Callback() {
                            @Override
                            public void onError() {
                                QueueViewHolder.this.logo.setImageResource(R.drawable.default_station_logo);
                                QueueViewHolder.this.progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onSuccess() {
                                QueueViewHolder.this.progressBar.setVisibility(View.GONE);
                            }
                        });

                        // menu click
                        menuButton.setOnClickListener(new QueueMenuClickListener(QueueViewHolder.this, station, listener));
                    }

                    // Genres are set for custom and other stations alike once a station is found.
                    // The menu listener set above receives the full Station for the popup.
                    genresView.setText(RadioUtils.joinGenreNames(itemView.getContext(), station.getGenres()));
                }
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onQueueItemClick(queueItem);
                }
            });
        }
    }
}
