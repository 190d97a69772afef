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

import d.c.b.d0;
import d.c.b.u;

import java.util.List;

/**
 * Shows stations as clustered map markers. It acts as all four listener types on the cluster
 * manager, and that registration happens in setupMap.
 */
public class MapTabFragment extends Fragment implements
        d.b.g.a.e.c_2.c_3<MarkerItem>, d.b.g.a.e.c_2.d_2<MarkerItem>,
        d.b.g.a.e.c_2.f_2<MarkerItem>, d.b.g.a.e.c_2.g_2<MarkerItem> {

    private View rootView;
    private Callbacks callbacks;

    private d.b.g.a.e.c_2<MarkerItem> clusterManager;

    private StationClusterRenderer stationRenderer;
    private com.google.android.gms.maps.c_2 googleMap;

    private Country defaultCountry;

    /**
     * Returns a new instance of this fragment.
     */
    public static MapTabFragment newInstance() {
        return new MapTabFragment();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map_tab, container, false);
    }

    @Override
    public void a(Context context) {
        super.a(context);
        try {
            
            // The host activity must implement Callbacks. Otherwise attaching fails with a
            // ClassCastException that names the host.
            callbacks = (Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    context.toString() + " must implement MapTabFragment.Callbacks");
        }
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        this.rootView = view;
    }

    public interface Callbacks {
        void onStationFocused(String uuid, double[] latLng);
        void onCitySelected(String city);
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);

        // The stored map type is read once, here. If the value is neither of the two strings
        // checked below, no toggle button is checked and the map type is left unchanged.
        String mapType = AppPreferences.getMapType(p());

        View mapTypeControls = rootView.findViewById(R.id.map_type_controls);
        FloatingActionButton toggleControls = rootView.findViewById(R.id.fab_map_type_controls);
        toggleControls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleControls.setVisibility(View.GONE);
                mapTypeControls.setVisibility(View.VISIBLE);
            }
        });

        final MaterialButtonToggleGroup toggleGroup = (MaterialButtonToggleGroup) rootView.findViewById(R.id.btn_map_type_toggle_group);
        toggleGroup.a(new MaterialButtonToggleGroup.e_2() {
            @Override
            public void a(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {

                // Until the map-ready callback has stored googleMap, toggle events are ignored and
                // the controls stay open. An event with isChecked false stores nothing and only
                // collapses the controls.
                if (googleMap != null) {
                    if (isChecked && checkedId == R.id.btn_map_type_normal) {
                        // The number and the stored string must stay paired the same way as in the
                        // map-ready branch below (1 with "MAP_TYPE_NORMAL", 4 with
                        // "MAP_TYPE_SATELLITE"). Otherwise a restored preference shows a different
                        // map from the one chosen.
                        googleMap.a(1);
                        AppPreferences.setMapType(p(), "MAP_TYPE_NORMAL");
                    } else if (isChecked && checkedId == R.id.btn_map_type_satellite) {
                        googleMap.a(4);
                        AppPreferences.setMapType(p(), "MAP_TYPE_SATELLITE");
                    }

                    mapTypeControls.setVisibility(View.GONE);
                    toggleControls.setVisibility(View.VISIBLE);
                }
            }
        });

        MapView mapView = (MapView) rootView.findViewById(R.id.map);
        mapView.a(savedInstanceState);
        mapView.a();

        mapView.a(new com.google.android.gms.maps.e_2() {

            @Override
            public void a(com.google.android.gms.maps.c_2 googleMap) {

                MapTabFragment.this.googleMap = googleMap;
                MapTabFragment.this.googleMap.c().b(true);
                MapTabFragment.this.googleMap.c().a(false);

                MapTabFragment.this.googleMap.a(14.0F);

                if (mapType.equals("MAP_TYPE_NORMAL")) {
                    toggleGroup.a(R.id.btn_map_type_normal);
                    MapTabFragment.this.googleMap.a(1);
                } else if (mapType.equals("MAP_TYPE_SATELLITE")) {
                    toggleGroup.a(R.id.btn_map_type_satellite);
                    MapTabFragment.this.googleMap.a(4);
                }

                if (p() != null) {
                    MapTabFragment.this.googleMap.a(0, 0, 0, (int) RadioUtils.dpToPx(60.0F, p()));
                }

                MapTabFragment.this.googleMap.a(new com.google.android.gms.maps.c_2.e_2() {
                    @Override
                    public void a(LatLng latLng) {

                        // A tap on the map closes open map-type controls and shows the toggle
                        // button again.
                        if (mapTypeControls.getVisibility() == View.VISIBLE) {
                            mapTypeControls.setVisibility(View.GONE);
                            toggleControls.setVisibility(View.VISIBLE);
                        }
                    }
                });

               MapTabFragment.this.googleMap.a(new com.google.android.gms.maps.c_2.b_2() {
                    @Override
                    public void K0() {
                        MapTabFragment.this.clusterManager.K0();

                        LatLngBounds latLngBounds = MapTabFragment.this.googleMap.b().a().g;
                        // Load logos only for markers within the visible bounds.
                        for (com.google.android.gms.maps.model.c_2 marker : MapTabFragment.this.clusterManager.d().c()) {
                            // Markers outside the visible bounds keep the placeholder icon. They
                            // get a logo request when a later pass finds them inside the bounds.
                            if (latLngBounds.a(marker.a())) {
                                stationRenderer.a((MarkerItem) stationRenderer.a(marker), marker);
                            }
                        }
                    }
                });
                // setupMap reads defaultCountry, which is assigned further down in this method. If
                // this callback runs before that assignment, the camera does not move to the
                // country.
                setupMap();
            }
        });

        List<Country> countries = RadioUtils.loadCountries(e());

        if (countries != null) {

            String countryCode = AppPreferences.getCountryCode(e());

            // With no stored code the default is "GB". If no loaded country matches,
            // defaultCountry stays null and setupMap skips the initial camera move. If several
            // countries share a code, the last one wins.
            if (countryCode == null) {
                countryCode = "GB";
            }

            for (Country c : countries) {

                if (c.getCode().equals(countryCode)) {
                    defaultCountry = c;
                }
            }
        }
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);

        i(true);
    }

    @Override
    public void e(Bundle savedInstanceState) {
        super.e(savedInstanceState);
    }

    @Override
    public boolean a(MarkerItem item) {

        // The category holds "city, country" as built in loadStations, so onCitySelected receives
        // a value such as "Paris, France".
        if (item instanceof LabeledMarkerItem) {

            String city = ((LabeledMarkerItem) item).getCategory();
            callbacks.onCitySelected(city);
        }

        return false;
    }

    @Override
    public void b(MarkerItem item) {

    }

    @Override
    public boolean a(d.b.g.a.e.a<MarkerItem> cluster) {

        // An empty cluster does nothing and still returns true.
        if (cluster.c() > 0) {
            // If every item shares one position, focus that station; otherwise zoom to fit the cluster.
            MarkerItem firstItem = (MarkerItem) cluster.b().iterator().next();
            LatLng clusterPosition = firstItem.r();

            LatLngBounds.a builder = LatLngBounds.v();
            // Example: three items at one point focus the first item's station. If any position
            // differs, the camera fits all positions with 200 of padding.
            boolean allSame = true;
            for (d.b.g.a.e.b_2 item: cluster.b()) {
                builder.a(item.r());
                if(!item.r().equals(clusterPosition))
                    allSame = false;
            }

            if(allSame) {
                callbacks.onStationFocused(firstItem.H0(), new double[]{firstItem.r().c, firstItem.r().d});
            }
            else {
                LatLngBounds latLngBounds = builder.a();
                // Any exception from the camera move is only printed, and the method still returns
                // true.
                try {
                    googleMap.a(com.google.android.gms.maps.b_2.a(latLngBounds, 200));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return true;
    }

    @Override
    public void b(d.b.g.a.e.a<MarkerItem> cluster) {

    }

    /**
     * Renders station markers and colours clusters by their size.
     */
    private class StationClusterRenderer extends d.b.g.a.e.e.b_2<MarkerItem> {

        private Context context;

        public StationClusterRenderer(Context context) {
            super(context, MapTabFragment.this.googleMap, MapTabFragment.this.clusterManager);
            this.context = context;
        }

        @Override
        protected void a(MarkerItem item, MarkerOptions markerOptions) {

            // With e() null the options are left untouched, so the marker has no placeholder icon
            // or title.
            if (MapTabFragment.this.e() != null) {

                markerOptions
                        .a(com.google.android.gms.maps.model.b_2.a(RadioUtils.toCircleBitmap(
                                BitmapFactory.decodeResource(MapTabFragment.this.e().getResources(), R.drawable.placeholder_radio_logo), 8)));

                markerOptions.b(item.getTitle());
            }
        }

        /**
         * Loads the station logo into the marker when the marker lies within the visible map bounds.
         */
        @Override
        protected void a(MarkerItem item, final com.google.android.gms.maps.model.c_2 marker) {

            if (item instanceof LabeledMarkerItem) {

                String station = ((LabeledMarkerItem) item).getCategory();

                LatLngBounds latLngBounds = MapTabFragment.this.googleMap.b().a().g;

                if (latLngBounds.a(marker.a())) {

                    d0 target = new d0() {
                        @Override
                        public void a(final Bitmap bitmap, u.e_2 from) {

                            // The logo is halved in each dimension before cropping, so a 200x120
                            // image becomes 100x60. Integer division rounds down.
                            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);

                            if (marker.c() != null) {
                                marker.a(com.google.android.gms.maps.model.b_2.a(RadioUtils.toCircleBitmap(scaled, 8)));
                            }
                        }

                        @Override
                        public void a(Drawable errorDrawable) {
                        }

                        @Override
                        public void b(Drawable placeHolderDrawable) {

                        }
                    };
                    marker.a(target);
                    u.a(context).a(RadioUtils.getLogoUrl(station)).a(target);
                }
            }
        }

        @Override
        protected int b(int clusterSize) {

            // Bounds are inclusive: 5 is blue, 6 is green, 1000 is brown. 1001 or more falls back
            // to the parent's colour.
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
                return super.b(clusterSize);
            }
        }

        @Override
        protected void b(MarkerItem item, com.google.android.gms.maps.model.c_2 marker) {

        }

        @Override
        protected boolean c(d.b.g.a.e.a<MarkerItem> cluster) {
            // Render as a cluster only when it holds more than one item.
            return cluster.c() > 1;
        }
    }

    /**
     * Call only after googleMap is assigned. The cluster manager must exist before the renderer,
     * because the renderer's constructor passes clusterManager to its parent.
     */
    private void setupMap() {

        if (defaultCountry != null) {
            googleMap.b(com.google.android.gms.maps.b_2.a(new LatLng(
                    defaultCountry.getCoordinates()[0], defaultCountry.getCoordinates()[1]), 3.0F));
        }

        if (e() != null) {

            clusterManager = new d.b.g.a.e.c_2<>(e(), googleMap);
            stationRenderer = new StationClusterRenderer(e());

            clusterManager.a(stationRenderer);

            clusterManager.a((d.b.g.a.e.c_2.c_3<MarkerItem>) this);
            clusterManager.a((d.b.g.a.e.c_2.d_2<MarkerItem>) this);
            clusterManager.a((d.b.g.a.e.c_2.f_2<MarkerItem>) this);
            clusterManager.a((d.b.g.a.e.c_2.g_2<MarkerItem>) this);

            googleMap.a((com.google.android.gms.maps.c_2.f_2) clusterManager);

            loadStations();
        }
    }

    private void loadStations() {

        // A null or empty list leaves the map without markers and without error.
        List<Station> allStations = StationRepository.getStationsInCountry(e());

        if (allStations != null && allStations.size() > 0) {

            for (Station station: allStations) {

                // This "city, country" string comes back unchanged through
                // Callbacks.onCitySelected when the marker is clicked.
                String category = station.getCity() + ", " + station.getCountry();
                clusterManager.a(new LabeledMarkerItem(station.getLocation()[0], station.getLocation()[1], station.getName(), station.getUuid(), category));
            }
        }
    }
}
