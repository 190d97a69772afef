/*
 * Lists custom stations in a RecyclerView with a logo and a name, and reports a row tap to
 * CustomStationListener.onStationSelected. Unlike the other station adapters here, it takes the
 * logo from a local resource that RadioUtils.getCustomLogoResource picks from the station's name.
 * Nothing is loaded over the network, and there is no popup menu.
 */
package am.radiogr.ui.adapters;

import am.radiogr.R;
import am.radiogr.db.models.Station;
import am.radiogr.util.RadioUtils;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CustomStationsAdapter extends RecyclerView.Adapter<CustomStationsAdapter.CustomStationViewHolder> {

    private List<Station> stations;
    private final CustomStationListener listener;

    public CustomStationsAdapter(List<Station> stations, CustomStationListener cbListener) {
        this.stations = stations;
        this.listener = cbListener;
    }

    public static class CustomStationViewHolder extends RecyclerView.ViewHolder {

        public ImageView logo;
        public ProgressBar progressBar;
        public TextView name;

        public CustomStationViewHolder(View itemView) {
        super(itemView);

        logo = (ImageView) itemView.findViewById(R.id.logo);
        progressBar = (ProgressBar) itemView.findViewById(R.id.logo_progress_bar);
        name = (TextView) itemView.findViewById(R.id.name);
        }

        public void bind(final Station station, final CustomStationListener listener) {
            // The bar is shown and then hidden again within this call because the logo is set
            // synchronously from a resource; every bind ends with the bar gone.
            progressBar.setVisibility(View.VISIBLE);
            if (progressBar.getIndeterminateDrawable() != null)
                    progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.white), PorterDuff.Mode.SRC_IN);

            // The resource is picked by the station's name, not its id, so stations with the same
            // name get the same logo.
            int res = RadioUtils.getCustomLogoResource(station.getName());
            logo.setImageResource(res);
            progressBar.setVisibility(View.GONE);
            name.setText(station.getName());

            // Replaced on every bind so a recycled row reports the station it now shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onStationSelected(station);
                }
            });
        }

    }

    @Override
    public void onViewRecycled(CustomStationViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(final CustomStationViewHolder holder, final int position) {
        // The position is used directly as the list index, since this adapter has no header row.
        holder.bind(stations.get(position), listener);
    }

    @Override
    public int getItemCount() { return stations.size(); }

    @Override
    public CustomStationsAdapter.CustomStationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_stations_adapter, parent, false);
        return new CustomStationsAdapter.CustomStationViewHolder(view);
    }

    public interface CustomStationListener {
        void onStationSelected(Station station);
    }
}
