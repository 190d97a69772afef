/*
 * Shows radio stations as clustered markers on a Google map and reports taps to the host activity
 * through Callbacks. onActivityCreated wires the map-type controls, starts the MapView, requests
 * the map, and then looks up the default country from the saved country code. When the map
 * arrives, onMapReady applies the saved map type and installs the click and camera-idle listeners.
 * It then calls setupMap, which centres on the default country if one is set by then, builds the
 * ClusterManager and StationClusterRenderer, and adds one item per station. The googleMap,
 * clusterManager and stationRenderer fields are shared by the listeners and the renderer. Station
 * logos are loaded with Picasso only into markers inside the visible region.
 */
package am.radiogr.fragments;

import am.radiogr.R;
import am.radiogr.dao.StationRepository;
import am.radiogr.db.models.Station;
import am.radiogr.storage2.AppPreferences;
import am.radiogr.map.LabeledMarkerItem;
import am.radiogr.map.MarkerItem;
import am.radiogr.models.Country;
import am.radiogr.util.RadioUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Implements the four cluster listener interfaces so setupMap can register the fragment itself
 * with the ClusterManager; the two info-window handlers do nothing.
 */
public class MapTabFragment extends Fragment implements
        com.google.maps.android.clustering.ClusterManager.OnClusterClickListener<MarkerItem>, com.google.maps.android.clustering.ClusterManager.OnClusterInfoWindowClickListener<MarkerItem>,
        com.google.maps.android.clustering.ClusterManager.OnClusterItemClickListener<MarkerItem>, com.google.maps.android.clustering.ClusterManager.OnClusterItemInfoWindowClickListener<MarkerItem> {

    /**
     * Kept from onViewCreated so onActivityCreated can look up the controls and the MapView.
     */
    private View rootView;
    /**
     * The host activity, cast in onAttach; it receives single-station taps and clusters whose
     * items share one position.
     */
    private Callbacks callbacks;

    /**
     * Created in setupMap only when getActivity() is non-null. The camera-idle listener uses it
     * unchecked, so it relies on setupMap having run in the same onMapReady call.
     */
    private com.google.maps.android.clustering.ClusterManager<MarkerItem> clusterManager;

    private StationClusterRenderer stationRenderer;
    /**
     * Assigned in onMapReady. The toggle listener checks it for null because a button can be
     * pressed before the map is delivered.
     */
    private com.google.android.gms.maps.GoogleMap googleMap;

    /**
     * The country whose code matches the saved code, or "GB" when none is saved. It stays null if
     * the country list fails to load or no code matches, and then setupMap leaves the camera where
     * it is.
     */
    private Country defaultCountry;

    /**
     * Returns a new instance of this fragment.
     */
    public static MapTabFragment newInstance() {
        return new MapTabFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_map_tab, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement Callbacks; a failed cast is rethrown with a message naming that
        // requirement, so attaching to any other host fails at once.
        try {
            
            callbacks = (Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    context.toString() + " must implement MapTabFragment.Callbacks");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
    }

    public interface Callbacks {
        /**
         * Given the first item's snippet and its position as a two-element array, latitude first,
         * when every item in a tapped cluster sits at the same position.
         */
        void onStationFocused(String uuid, double[] latLng);
        /**
         * Given the category of a tapped LabeledMarkerItem.
         */
        void onStationIdClicked(String stationId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read once here. The ready callback compares it with the two known strings; any other
        // value leaves both buttons unchecked and the map type unchanged.
        String mapType = AppPreferences.getMapType(getContext());

        View mapTypeControls = rootView.findViewById(R.id.map_type_controls);
        FloatingActionButton toggleControls = rootView.findViewById(R.id.fab_map_type_controls);
        // The button hides itself and shows the type controls; picking a type or tapping the map
        // reverses this.
        toggleControls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleControls.setVisibility(View.GONE);
                mapTypeControls.setVisibility(View.VISIBLE);
            }
        });

        final MaterialButtonToggleGroup toggleGroup = (MaterialButtonToggleGroup) rootView.findViewById(R.id.btn_map_type_toggle_group);
        toggleGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {

                // Until the map exists nothing happens, so the controls stay open. Afterwards a
                // checked event switches the map and saves the string that onMapReady reads back.
                // The unchecked event for the previous button skips both branches and only
                // collapses the controls.
                if (googleMap != null) {
                    if (isChecked && checkedId == R.id.btn_map_type_normal) {
                        googleMap.setMapType(1);
                        AppPreferences.setMapType(getContext(), "MAP_TYPE_NORMAL");
                    } else if (isChecked && checkedId == R.id.btn_map_type_satellite) {
                        googleMap.setMapType(4);
                        AppPreferences.setMapType(getContext(), "MAP_TYPE_SATELLITE");
                    }

                    mapTypeControls.setVisibility(View.GONE);
                    toggleControls.setVisibility(View.VISIBLE);
                }
            }
        });

        // The MapView is driven by hand: it is created with the saved state and resumed at once so
        // that getMapAsync can deliver the map.
        MapView mapView = (MapView) rootView.findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        // The callback runs later on the main thread, once the map is ready.
        mapView.getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {

            @Override
            public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {

                MapTabFragment.this.googleMap = googleMap;
                MapTabFragment.this.googleMap.getUiSettings().setZoomControlsEnabled(true);
                MapTabFragment.this.googleMap.getUiSettings().setMapToolbarEnabled(false);

                // Zoom is capped at 14, so clusters that still overlap at that level can only be
                // opened by tapping them.
                MapTabFragment.this.googleMap.setMaxZoomPreference(14.0F);

                // googleMap is already assigned, so check() also fires the toggle listener above.
                // That listener sets the same type again, stores the same string and collapses the
                // controls.
                if (mapType.equals("MAP_TYPE_NORMAL")) {
                    toggleGroup.check(R.id.btn_map_type_normal);
                    MapTabFragment.this.googleMap.setMapType(1);
                } else if (mapType.equals("MAP_TYPE_SATELLITE")) {
                    toggleGroup.check(R.id.btn_map_type_satellite);
                    MapTabFragment.this.googleMap.setMapType(4);
                }

                // Bottom padding of 60 dp moves the map's own controls, and the area used for
                // camera fits, up by that amount. It is skipped when the fragment is detached,
                // because dpToPx needs a context.
                if (getContext() != null) {
                    MapTabFragment.this.googleMap.setPadding(0, 0, 0, (int) RadioUtils.dpToPx(60.0F, getContext()));
                }

                // A tap anywhere on the map collapses open type controls back into the button.
                MapTabFragment.this.googleMap.setOnMapClickListener(new com.google.android.gms.maps.GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {

                        if (mapTypeControls.getVisibility() == View.VISIBLE) {
                            mapTypeControls.setVisibility(View.GONE);
                            toggleControls.setVisibility(View.VISIBLE);
                        }
                    }
                });

               // The listener is set on the map directly, so it must forward onCameraIdle for the
               // ClusterManager to recluster at the new zoom. The loop then re-runs the logo load
               // for individual markers that have moved into view.
               MapTabFragment.this.googleMap.setOnCameraIdleListener(new com.google.android.gms.maps.GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        MapTabFragment.this.clusterManager.onCameraIdle();

                        LatLngBounds latLngBounds = MapTabFragment.this.googleMap.getProjection().getVisibleRegion().latLngBounds;
                        // Load logos only for markers within the visible bounds.
                        for (com.google.android.gms.maps.model.Marker marker : MapTabFragment.this.clusterManager.getMarkerCollection().getMarkers()) {
                            if (latLngBounds.contains(marker.getPosition())) {
                                // getClusterItem maps the marker back to the item it was rendered
                                // from.
                                stationRenderer.onClusterItemRendered(stationRenderer.getClusterItem(marker), marker);
                            }
                        }
                    }
                });
                setupMap();
            }
        });

        // A null list skips the default-country lookup entirely.
        List<Country> countries = RadioUtils.loadCountries(getActivity());

        if (countries != null) {

            String countryCode = AppPreferences.getCountryCode(getActivity());

            if (countryCode == null) {
                countryCode = "GB";
            }

            // The loop does not stop at the first match, so if two countries share a code the last
            // one wins.
            for (Country c : countries) {

                if (c.getCode().equals(countryCode)) {
                    defaultCountry = c;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Returning false lets the map's default marker handling, camera move and info window, run
     * after the callback.
     */
    @Override
    public boolean onClusterItemClick(MarkerItem item) {

        // The category holds the station id as built in loadStations, so onStationIdClicked receives
        // the id of the station to play.
        if (item instanceof LabeledMarkerItem) {

            String stationId = ((LabeledMarkerItem) item).getCategory();
            callbacks.onStationIdClicked(stationId);
        }

        return false;
    }

    @Override
    public void onClusterItemInfoWindowClick(MarkerItem item) {

    }

    @Override
    public boolean onClusterClick(com.google.maps.android.clustering.Cluster<MarkerItem> cluster) {

        if (cluster.getSize() > 0) {
            // If every item shares one position, focus that station; otherwise zoom to fit the cluster.
            MarkerItem firstItem = cluster.getItems().iterator().next();
            LatLng clusterPosition = firstItem.getPosition();

            // Every position goes into the bounds, and allSame flips as soon as one differs from
            // the first. For example, three items at (51.5, -0.1) and one at (51.6, -0.1) give
            // false, so the camera zooms instead of focusing a station.
            LatLngBounds.Builder builder = LatLngBounds.builder();
            boolean allSame = true;
            for (com.google.maps.android.clustering.ClusterItem item: cluster.getItems()) {
                builder.include(item.getPosition());
                if(!item.getPosition().equals(clusterPosition))
                    allSame = false;
            }

            if(allSame) {
                callbacks.onStationFocused(firstItem.getSnippet(), new double[]{firstItem.getPosition().latitude, firstItem.getPosition().longitude});
            }
            else {
                LatLngBounds latLngBounds = builder.build();
                try {
                    // 200 px padding around the bounds. newLatLngBounds without a size throws if
                    // the map has not been laid out yet, and that error is caught and printed.
                    googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(latLngBounds, 200));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        // Returning true consumes the click, so the default marker handling does not run for
        // clusters.
        return true;
    }

    @Override
    public void onClusterInfoWindowClick(com.google.maps.android.clustering.Cluster<MarkerItem> cluster) {

    }

    /**
     * Renders station markers and colours clusters by their size.
     */
    private class StationClusterRenderer extends com.google.maps.android.clustering.view.DefaultClusterRenderer<MarkerItem> {

        /**
         * Kept so Picasso can be started from onClusterItemRendered.
         */
        private Context context;

        public StationClusterRenderer(Context context) {
            // Reads googleMap and clusterManager from the fragment, so it must be built after both
            // are set, as setupMap does.
            super(context, MapTabFragment.this.googleMap, MapTabFragment.this.clusterManager);
            this.context = context;
        }

        @Override
        protected void onBeforeClusterItemRendered(MarkerItem item, MarkerOptions markerOptions) {

            // With no activity the options are left untouched, so the marker has no placeholder icon
            // or title.
            if (MapTabFragment.this.getActivity() != null) {

                // Every marker starts with the placeholder logo cropped to a circle; 8 is passed
                // to toCircleBitmap as it stands.
                markerOptions
                        .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(RadioUtils.toCircleBitmap(
                                BitmapFactory.decodeResource(MapTabFragment.this.getActivity().getResources(), R.drawable.placeholder_radio_logo), 8)));

                markerOptions.title(item.getTitle());
            }
        }

        /**
         * Loads the station logo into the marker when the marker lies within the visible map bounds.
         */
        @Override
        protected void onClusterItemRendered(MarkerItem item, final com.google.android.gms.maps.model.Marker marker) {

            // Only a LabeledMarkerItem carries the station id needed to build the logo URL; other
            // items keep the placeholder.
            if (item instanceof LabeledMarkerItem) {

                String stationId = ((LabeledMarkerItem) item).getCategory();

                // Markers rendered off screen keep the placeholder until the camera-idle loop
                // calls this again while they are visible.
                LatLngBounds latLngBounds = MapTabFragment.this.googleMap.getProjection().getVisibleRegion().latLngBounds;

                if (latLngBounds.contains(marker.getPosition())) {

                    // Picasso holds targets weakly, so the target is stored as the marker's tag to
                    // keep it reachable until the load ends.
                    Target target = new Target() {
                        @Override
                        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                            // Width and height are halved; for example, a 200x200 logo becomes
                            // 100x100 before the circle crop.
                            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);

                            // The icon is only replaced while the marker still carries a tag.
                            if (marker.getTag() != null) {
                                marker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(RadioUtils.toCircleBitmap(scaled, 8)));
                            }
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    };
                    marker.setTag(target);
                    Picasso.with(context).load(RadioUtils.getLogoUrl(stationId)).into(target);
                }
            }
        }

        @Override
        protected int getColor(int clusterSize) {

            // Colours step by inclusive upper bound. A cluster of 7 gets green, one of exactly 50
            // gets red, and above 1000 the library's default colour applies.
            if (clusterSize <= 5) {
                return Color.parseColor("#6DB9F7"); // blue
            } else if (clusterSize <= 10) {
                return Color.parseColor("#00E676"); // green
            } else if (clusterSize <= 20) {
                return Color.parseColor("#FF9100"); // orange
            } else if (clusterSize <= 50) {
                return Color.parseColor("#FF1744"); // red
            } else if (clusterSize <= 100) {
                return Color.parseColor("#B71C1C"); // dark red
            } else if (clusterSize <= 200) {
                return Color.parseColor("#D500F9"); // purple
            } else if (clusterSize <= 500) {
                return Color.parseColor("#651FFF"); // deep purple
            } else if (clusterSize <= 1000) {
                return Color.parseColor("#3E2723"); // brown
            } else {
                return super.getColor(clusterSize);
            }
        }

        /**
         * Left empty, so the base class's handling of an updated item is not applied.
         */
        @Override
        protected void onClusterItemUpdated(MarkerItem item, com.google.android.gms.maps.model.Marker marker) {

        }

        @Override
        protected boolean shouldRenderAsCluster(com.google.maps.android.clustering.Cluster<MarkerItem> cluster) {
            // Render as a cluster only when it holds more than one item.
            return cluster.getSize() > 1;
        }
    }

    /**
     * Called only from onMapReady. The country coordinates are read as latitude then longitude at
     * zoom 3. Without an activity, no ClusterManager is created and no stations are added.
     */
    private void setupMap() {

        if (defaultCountry != null) {
            googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(
                    defaultCountry.getCoordinates()[0], defaultCountry.getCoordinates()[1]), 3.0F));
        }

        if (getActivity() != null) {

            clusterManager = new com.google.maps.android.clustering.ClusterManager<>(getActivity(), googleMap);
            // The renderer is built after the manager because its constructor passes
            // clusterManager to the base class.
            stationRenderer = new StationClusterRenderer(getActivity());

            clusterManager.setRenderer(stationRenderer);

            clusterManager.setOnClusterClickListener(this);
            clusterManager.setOnClusterInfoWindowClickListener(this);
            clusterManager.setOnClusterItemClickListener(this);
            clusterManager.setOnClusterItemInfoWindowClickListener(this);

            // Marker taps go to the ClusterManager, which dispatches them to the cluster or item
            // listeners registered above.
            googleMap.setOnMarkerClickListener(clusterManager);

            loadStations();
        }
    }

    /**
     * A null or empty station list adds nothing, leaving the map without markers.
     */
    private void loadStations() {

        List<Station> allStations = StationRepository.getStationsInCountry(getActivity());

        if (allStations != null && allStations.size() > 0) {

            for (Station station: allStations) {

                // This "city, country" string comes back unchanged through
                // Callbacks.onStationFocused when a cluster at one position is clicked.
                String cityAndCountry = station.getCity() + ", " + station.getCountry();
                // Location index 0 is used as latitude and index 1 as longitude. Items are only
                // added here with no cluster() call, so they appear when the manager next
                // reclusters, as on the camera-idle forward.
                clusterManager.addItem(new LabeledMarkerItem(station.getLocation()[0], station.getLocation()[1], station.getUuid(), station.getName(), cityAndCountry));
            }
        }
    }
}
