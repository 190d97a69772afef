/*
 * Builds the home tab, which has these parts: an account button, a local stations row gated by
 * coarse location permission, an optional upgrade banner, three random station cards with popup
 * menus, and horizontal rows for recent, seasonal, custom and top 20 stations. onAttach takes the
 * host as Callbacks. onViewCreated stores the root view and passes this fragment to the host.
 * onActivityCreated then looks up the views and fills every section, and onStart refreshes the
 * account button. The public load methods and hideUpgradeBanner let the host refresh parts of the
 * screen later, and each one checks that the views exist first. Station taps reach the host tagged
 * with the BrowseSection they came from.
 */
package am.radiogr.fragments;

import am.radiogr.AppInfo;
import am.radiogr.R;
import am.radiogr.core.BrowseSection;
import am.radiogr.customtabs.CustomTabsFallback;
import am.radiogr.customtabs.CustomTabsHelper;
import am.radiogr.dao.StationRepository;
import am.radiogr.db.models.Station;
import am.radiogr.storage2.AppPreferences;
import am.radiogr.ui.adapters.CustomStationsAdapter;
import am.radiogr.ui.adapters.FeaturedStationsAdapter;
import am.radiogr.ui.adapters.PreviewStationsAdapter;
import am.radiogr.ui.adapters.RecentStationsAdapter;
import am.radiogr.util.RadioUtils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import com.squareup.picasso.Target;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Calendar;
import java.util.List;

public class HomeTabFragment extends Fragment {
    /**
     * Passed to requestPermissions both by the button and by the snackbar retry, and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_COARSE_LOCATION = 1;

    private RecyclerView recentStationsList;
    private RecyclerView localStationsList;
    private RecyclerView customStationsList;
    private ProgressBar recentProgressBar;
    private ProgressBar localProgressBar;
    private ProgressBar customProgressBar;
    private View upgradeContainer;
    private MaterialButton signInButton;
    private MaterialButton localStationsButton;
    /**
     * Held in a field because Picasso keeps Target objects only weakly. A local variable could be
     * collected before the avatar loads, and then onBitmapLoaded would never run.
     */
    private Target avatarTarget;

    private View rootView;
    private Callbacks listener;

    /**
     * Reads the cached fix of each enabled provider and keeps the one with the smallest accuracy
     * radius. For example, a 1200 m network fix loses to a 15 m GPS fix. No new fix is requested.
     * The result is null when there is no activity, no location service, no coarse permission, or
     * no provider with a cached fix.
     */
    private Location findLastKnownLocation() {
        Location bestLocation = null;
        FragmentActivity activity = getActivity();

        if (activity != null) {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            if (locationManager != null) {
                List<String> providers = locationManager.getProviders(true);

                // Checked here as well as by the callers because getLastKnownLocation throws
                // SecurityException without the permission. The MissingPermission suppression
                // below depends on this check.
                int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);

                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    for (String provider : providers) {
                        @SuppressLint("MissingPermission") Location l = locationManager.getLastKnownLocation(provider);

                        if (l == null) {
                            continue;
                        }

                        // The first non-null fix is taken outright. After that, a lower
                        // getAccuracy value, meaning a tighter radius, replaces it.
                        if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                            bestLocation = l;
                        }
                    }
                }
            }
        }

        return bestLocation;
    }

    public static HomeTabFragment newInstance() {
        return new HomeTabFragment();
    }

    /**
     * Reached from onActivityCreated when the permission is already granted, from the button's
     * click handler, and after a grant, so it can run more than once on the same list. The button
     * is hidden and the progress bar shown first. The list only becomes visible when a location is
     * found; otherwise the progress bar stays up.
     */
    private void loadLocalStations() {
        localStationsButton.setVisibility(View.GONE);
        localProgressBar.setVisibility(View.VISIBLE);

        localStationsList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));

        // LinearSnapHelper.attachToRecyclerView throws IllegalStateException when the list already
        // has a fling listener. On a repeat call, the helper attached the first time is kept
        // instead.
        if (localStationsList.getOnFlingListener() == null) {
            LinearSnapHelper helper = new LinearSnapHelper();
            helper.attachToRecyclerView(localStationsList);
        }

        localStationsList.setHasFixedSize(true);

        Location location = findLastKnownLocation();

        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            // The repository receives the coordinates and the value 50, and its list goes straight
            // to the adapter.
            List<Station> localStations = StationRepository.findNearbyStations(getActivity(), latitude, longitude, 50);
            PreviewStationsAdapter adapter = new PreviewStationsAdapter(localStations, new PreviewStationsAdapter.OnPreviewStationListener() {
                @Override
                public void onStationClick(Station station) {
                    listener.onStationSelected(station, BrowseSection.LOCAL);
                }

                @Override
                public void onRemoveFavourite(String tag) {
                    listener.onFavouriteRemoved(tag);
                }

                @Override
                public void onAddFavourite(String language) {
                    listener.onFavouriteAdded(language);
                }
            });
            localStationsList.setAdapter(adapter);

            localProgressBar.setVisibility(View.GONE);
            localStationsList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_home_tab, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles three outcomes of the coarse location request: granted, denied but still
        // askable, and denied with no rationale allowed.
        switch (requestCode) {
            case REQUEST_PERMISSION_COARSE_LOCATION:
                if (getActivity() != null) {
                    // grantResults is empty when the request was interrupted, and that case falls
                    // into the denied branch. The permission is checked again before loading, as a
                    // guard.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);

                        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                            loadLocalStations();
                        }
                    } else {
                        // True after an ordinary denial and false when the user has blocked
                        // further prompts. In the false case only the settings screen can grant
                        // it.
                        if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            if (rootView != null) {
                                // The indefinite snackbar stays until its action is used. The
                                // action asks again with the same request code, so the answer
                                // comes back through this method.
                                final Snackbar snackbar = Snackbar.make(rootView, R.string.permission_access_location_denied, Snackbar.LENGTH_INDEFINITE);
                                snackbar.setAction(R.string.okay, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION_COARSE_LOCATION);
                                    }
                                });
                                snackbar.show();
                            }
                        } else {
                            Toast.makeText(getActivity(), R.string.permission_access_location_settings, Toast.LENGTH_LONG).show();

                            // A "package:" URI with this app's package name opens the app's own
                            // details page in system settings, where the permission can be
                            // switched on by hand.
                            Intent intent = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getActivity().getPackageName()));

                            startActivity(intent);
                        }
                    }
                }

                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement Callbacks. A failed cast is rethrown with a message
            // naming the interface, so a wrong host fails at attach time.
            listener = (Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement HomeTabFragment.Callbacks");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // listener is already set by onAttach, which runs earlier. The host receives this fragment
        // once rootView is set, so the public load methods will not return early from then on.
        listener.onHomeViewCreated(this);
    }

    /**
     * Does nothing before the view exists. With a user, the button shows the display name and the
     * photo is loaded asynchronously into avatarTarget. With null, the button shows the sign-in
     * text and a rounded placeholder photo.
     */
    public void updateAccount(FirebaseUser user) {
        if (rootView != null) {
            if (user != null) {
                String name = user.getDisplayName();
                signInButton.setText(name);

                avatarTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                        // The bitmap may arrive after the fragment has been detached. getResources
                        // would then throw, so the icon is set only while the fragment is added.
                        if (isAdded()) {
                            androidx.core.graphics.drawable.RoundedBitmapDrawable roundedDrawable = androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                            roundedDrawable.setAntiAlias(true);
                            // Half the shorter side rounds the image into a circle along that
                            // side. For example, a 96x80 bitmap gets a radius of 40.
                            roundedDrawable.setCornerRadius(Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f);

                            signInButton.setIcon(roundedDrawable);
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable drawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable drawable) {

                    }
                };

                Picasso.with(getActivity())
                    .load(user.getPhotoUrl())
                    .into(avatarTarget);
            } else {
                signInButton.setText(R.string.sign_in);

                Resources res = getResources();
                Bitmap src = BitmapFactory.decodeResource(res, R.drawable.placeholder_account_photo);

                androidx.core.graphics.drawable.RoundedBitmapDrawable dr = androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(res, src);
                // Find the smallest dimension and use it to determine the radius, so that the image
                // rounded look as good as possible
                dr.setCornerRadius(Math.min(src.getWidth(), src.getHeight()) / 2f);
                signInButton.setIcon(dr);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart follows onActivityCreated, so signInButton is already assigned. This refreshes
        // the account button every time the fragment starts again.
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        updateAccount(currentUser);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // rootView was stored in onViewCreated, which runs before this method, so every lookup
        // below searches the inflated layout.
        recentStationsList = rootView.findViewById(R.id.recycler_view_recently_played_stations);
        recentStationsList.setNestedScrollingEnabled(false);

        recentProgressBar = rootView.findViewById(R.id.progress_bar_recently_played_stations);

        localStationsList = rootView.findViewById(R.id.recycler_view_local_stations);
        localStationsList.setNestedScrollingEnabled(false);

        localProgressBar = rootView.findViewById(R.id.progress_bar_local_stations);

        customStationsList = rootView.findViewById(R.id.recycler_view_custom_stations);
        customStationsList.setNestedScrollingEnabled(false);

        customProgressBar = rootView.findViewById(R.id.progress_bar_custom_stations);

        signInButton = rootView.findViewById(R.id.btn_firebase_auth);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSignInRequested();
            }
        });

        MaterialButton settingsButton = rootView.findViewById(R.id.btn_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSettingsRequested();
            }
        });

        localStationsButton = rootView.findViewById(R.id.btn_view_local_stations);

        if (getActivity() != null) {
            int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);

            // Without the permission, the button starts the request flow. Its click handler checks
            // again because the permission may have been granted in the meantime, for example from
            // settings.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                localStationsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() != null) {
                            int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);

                            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_PERMISSION_COARSE_LOCATION);
                            } else {
                                loadLocalStations();
                            }
                        }
                    }
                });
            } else {
                loadLocalStations();
            }
        }

        upgradeContainer = rootView.findViewById(R.id.upgrade_container);

        // The banner is made visible and wired up only when AppInfo.isEnabled() is false.
        // Otherwise it keeps the layout's visibility until hideUpgradeBanner hides it.
        if (!AppInfo.isEnabled()) {
            upgradeContainer.setVisibility(View.VISIBLE);
            MaterialButton upgradeButton = rootView.findViewById(R.id.btn_upgrade);
            upgradeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onUpgradeRequested();
                }
            });
        }

        // uiMode also holds the UI type bits, so the mask keeps only the night-mode bits before
        // comparing.
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
            rootView.findViewById(R.id.random_station_bg).setAlpha(0.75f);
        }

        final View station1View = rootView.findViewById(R.id.random_station_1);
        final View station2View = rootView.findViewById(R.id.random_station_2);
        final View station3View = rootView.findViewById(R.id.random_station_3);

        // Three stations are requested, and any other count hides the whole container, so no card
        // is ever left blank.
        List<Station> randomStations = StationRepository.getRandomStations(getActivity(), 3);

        if (randomStations.size() != 3) {
            rootView.findViewById(R.id.random_station_container).setVisibility(View.GONE);
        } else {
            // Maps list index 0, 1 and 2 onto the three fixed card views.
            for (int i = 0; i < randomStations.size(); i++) {
                View stationView = null;

                if (i == 0) {
                    stationView = station1View;
                } else if (i == 1) {
                    stationView = station2View;
                } else if (i == 2) {
                    stationView = station3View;
                }

                if (stationView != null) {
                    final Station station = randomStations.get(i);

                    final ImageView logo = stationView.findViewById(R.id.image_view_random_station_logo);
                    final ProgressBar progressBar = stationView.findViewById(R.id.progress_bar_random_station);
                    TextView name = stationView.findViewById(R.id.text_view_random_station_name);
                    TextView description = stationView.findViewById(R.id.text_view_random_station_genres);
                    ImageButton menuButton = stationView.findViewById(R.id.btn_random_station_menu);

                    // Tints the spinner white with SRC_IN so it shows over the card background.
                    // The drawable is null-checked first.
                    if (progressBar.getIndeterminateDrawable() != null) {
                        progressBar.getIndeterminateDrawable().setColorFilter(
                                androidx.core.content.ContextCompat.getColor(getContext(), R.color.white),
                                android.graphics.PorterDuff.Mode.SRC_IN);
                    }

                    String logoUrl = RadioUtils.getLogoUrl(station.getId());

                    RequestCreator creator = Picasso.with(getActivity())
                            .load(logoUrl);

                    creator.placeholder(R.drawable.image_placeholder);
                    // The placeholder shows until the load ends. On error, the default station
                    // logo replaces it. The progress bar is hidden on both outcomes.
                    creator.into(logo, new Callback() {
                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            logo.setImageResource(R.drawable.default_station_logo);
                            progressBar.setVisibility(View.GONE);
                        }
                    });

                    name.setText(station.getName());
                    description.setText(RadioUtils.joinGenreNames(getActivity(), station.getGenres()));

                    menuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PopupMenu popupMenu = new PopupMenu(getActivity(), view);
                            popupMenu.inflate(R.menu.station_menu);

                            // Read each time the menu opens, so it reflects the current
                            // favourites. A member station gets the remove title and a checked
                            // item. If the list is null, the item keeps its menu-resource
                            // defaults.
                            List<String> favouriteStations = AppPreferences.getUserFavouriteStations(getContext());

                            if (favouriteStations != null) {
                                Menu menu = popupMenu.getMenu();
                                MenuItem favouriteAction = menu.findItem(R.id.action_favourite);

                                if (favouriteStations.contains(station.getId())) {
                                    favouriteAction.setTitle(getResources().getString(R.string.action_remove_from_favorites));
                                    favouriteAction.setChecked(true);
                                } else {
                                    favouriteAction.setChecked(false);
                                }
                            }

                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.action_favourite:
                                            // The preference is toggled first. item.isChecked()
                                            // still holds the state set when the menu was built,
                                            // so unchecked means the station was not a favourite
                                            // and has just been added. For example, a station that
                                            // is not a favourite shows unchecked, and a tap adds
                                            // it and calls onFavouriteAdded.
                                            AppPreferences.toggleFavouriteStation(getContext(), station.getId());

                                            if (!item.isChecked()) {
                                                listener.onFavouriteAdded(station.getId());
                                            } else {
                                                listener.onFavouriteRemoved(station.getId());
                                            }
                                            return true;
                                        case R.id.action_visit_homepage:
                                            // Builds a Custom Tab with the page title, URL bar
                                            // hiding and the theme colour.
                                            // CustomTabsHelper.openCustomTab receives it together
                                            // with a CustomTabsFallback instance.
                                            androidx.browser.customtabs.CustomTabsIntent.Builder builder = new androidx.browser.customtabs.CustomTabsIntent.Builder();
                                            builder.setShowTitle(true);
                                            builder.enableUrlBarHiding();
                                            builder.setToolbarColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.theme_primary));
                                            androidx.browser.customtabs.CustomTabsIntent customTabsIntent = builder.build();

                                            CustomTabsHelper.openCustomTab(getActivity(), customTabsIntent, Uri.parse(station.getHomepage()), new CustomTabsFallback());

                                            return true;
                                        default:
                                            return false;
                                    }
                                }
                            });

                            popupMenu.show();
                        }
                    });

                    stationView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.onStationSelected(station, BrowseSection.RANDOM);
                        }
                    });
                }
            }
        }

        // The layout manager and snap helper are set here, once, because loadRecentStations only
        // swaps the adapter.
        recentStationsList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));

        LinearSnapHelper helper = new LinearSnapHelper();
        helper.attachToRecyclerView(recentStationsList);

        recentStationsList.setHasFixedSize(true);
        loadRecentStations();

        View featuredStationsContainer = rootView.findViewById(R.id.featured_stations_container);

        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, with January as 0, so the check against 10 passes only for
        // 10 and 11.
        int currentMonth = now.get(Calendar.MONTH);

        // Featured stations are shown in November and December only
        if (currentMonth >= 10) {
            featuredStationsContainer.setVisibility(View.VISIBLE);

            // If this returns null, the container stays visible with the layout's default progress
            // bar and an unfilled list.
            List<Station> featuredStations = StationRepository.getChristmasStations(getActivity());

            if (featuredStations != null) {
                ProgressBar progressBar = rootView.findViewById(R.id.progress_bar_featured_stations);
                RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view_featured_stations);
                recyclerView.setNestedScrollingEnabled(false);

                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));

                LinearSnapHelper snapHelper = new LinearSnapHelper();
                snapHelper.attachToRecyclerView(recyclerView);

                recyclerView.setHasFixedSize(true);

                FeaturedStationsAdapter adapter = new FeaturedStationsAdapter(featuredStations, new FeaturedStationsAdapter.FeaturedStationListener() {
                    @Override
                    public void onStationSelected(Station station) {
                        listener.onStationSelected(station, BrowseSection.FEATURED);
                    }

                    @Override
                    public void removeFavourite(String tag) {
                        listener.onFavouriteRemoved(tag);
                    }

                    @Override
                    public void addFavourite(String language) {
                        listener.onFavouriteAdded(language);
                    }
                });

                recyclerView.setAdapter(adapter);

                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        } else {
            featuredStationsContainer.setVisibility(View.GONE);
        }

        // Layout manager and snap helper are set once here, because loadCustomStations only swaps
        // the adapter and visibility.
        customStationsList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));

        LinearSnapHelper helper2 = new LinearSnapHelper();
        helper2.attachToRecyclerView(customStationsList);

        customStationsList.setHasFixedSize(true);
        loadCustomStations();

        // Top 20 Radio Stations
        List<Station> featuredStations = StationRepository.getFeaturedStations(getActivity());

        // The featured stations list fills the top 20 row, and taps there are tagged TOP_20.
        if (featuredStations != null) {
            ProgressBar progressBar = rootView.findViewById(R.id.progress_bar_top_20_stations);
            RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view_top_20_stations);
            recyclerView.setNestedScrollingEnabled(false);

            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));

            LinearSnapHelper snapHelper = new LinearSnapHelper();
            snapHelper.attachToRecyclerView(recyclerView);

            recyclerView.setHasFixedSize(true);

            FeaturedStationsAdapter adapter = new FeaturedStationsAdapter(featuredStations, new FeaturedStationsAdapter.FeaturedStationListener() {
                @Override
                public void onStationSelected(Station station) {
                    listener.onStationSelected(station, BrowseSection.TOP_20);
                }

                @Override
                public void removeFavourite(String tag) {
                    listener.onFavouriteRemoved(tag);
                }

                @Override
                public void addFavourite(String language) {
                    listener.onFavouriteAdded(language);
                }
            });

            recyclerView.setAdapter(adapter);

            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * upgradeContainer is null until onActivityCreated, so calling this earlier does nothing.
     */
    public void hideUpgradeBanner() {
        if (upgradeContainer != null) {
            upgradeContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Public so the host can refresh the row, for example after a station is added. The views are
     * looked up again on each call. The add button is always shown and wired to the host.
     */
    public void loadCustomStations() {
        if (rootView != null) {
            TextView descriptionTextView = rootView.findViewById(R.id.custom_stations_description);
            customProgressBar = rootView.findViewById(R.id.progress_bar_custom_stations);
            customStationsList = rootView.findViewById(R.id.recycler_view_custom_stations);

            MaterialButton addStationButton = rootView.findViewById(R.id.btn_add_a_station);
            addStationButton.setVisibility(View.VISIBLE);

            addStationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAddStationRequested();
                }
            });

            List<Station> stations = StationRepository.getCustomStations(getActivity());

            // A non-empty list gets the normal description and a new adapter. A null or empty list
            // shows the instructions text and hides both the list and the progress bar.
            if (stations != null && stations.size() > 0) {
                descriptionTextView.setText(R.string.custom_stations_description);
                customStationsList.setNestedScrollingEnabled(false);

                CustomStationsAdapter adapter = new CustomStationsAdapter(stations, new CustomStationsAdapter.CustomStationListener() {
                    @Override
                    public void onStationSelected(Station station) {
                        listener.onStationSelected(station, BrowseSection.CUSTOM);
                    }
                });

                customStationsList.setAdapter(adapter);

                customProgressBar.setVisibility(View.GONE);
                customStationsList.setVisibility(View.VISIBLE);
            } else {
                descriptionTextView.setText(R.string.custom_stations_instructions);
                customProgressBar.setVisibility(View.GONE);
                customStationsList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the recent row from the repository on each call. The whole container is hidden when
     * the list is null or empty, and shown otherwise.
     */
    public void loadRecentStations() {
        if (rootView != null) {
            List<Station> recentStations = StationRepository.getStationsOrderedByRecent(getActivity());

            if (recentStations != null && recentStations.size() > 0) {
                RecentStationsAdapter recentStationsAdapter = new RecentStationsAdapter(recentStations, new RecentStationsAdapter.Listener() {
                    @Override
                    public void onStationHidden() {
                        // Hiding a station reloads the row, so a new adapter replaces the one that
                        // sent this call.
                        loadRecentStations();
                    }

                    @Override
                    public void onStationClicked(Station station) {
                        listener.onStationSelected(station, BrowseSection.RECENTS);
                    }

                    @Override
                    public void onFavouriteRemoved(String tag) {
                        listener.onFavouriteRemoved(tag);
                    }

                    @Override
                    public void onFavouriteAdded(String language) {
                        listener.onFavouriteAdded(language);
                    }
                });
                recentStationsList.setAdapter(recentStationsAdapter);

                recentProgressBar.setVisibility(View.GONE);
                recentStationsList.setVisibility(View.VISIBLE);

                rootView.findViewById(R.id.recently_played_stations_container).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.recently_played_stations_container).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Host-side handlers that the home tab forwards taps, favourite changes, sign-in, settings,
     * upgrade and add-station requests to. onAttach requires the host to implement them.
     */
    public interface Callbacks {
        void onUpgradeRequested();

        void onStationSelected(Station station, BrowseSection section);

        void onHomeViewCreated(Fragment fragment);

        void onFavouriteRemoved(String stationId);

        void onFavouriteAdded(String stationId);

        void onSignInRequested();

        void onAddStationRequested();

        void onSettingsRequested();
    }
}
