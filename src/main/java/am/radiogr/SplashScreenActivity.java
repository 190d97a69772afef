/*
 * Runs the launch screen: it reads an optional STATION_ID extra, fills a sorted country spinner,
 * then chooses between asking for a country, (re)loading the station database through
 * LoadDataTask, or opening MainActivity. The choice depends, in order, on Google Play Services,
 * network access, a stored country code, the database file, the last version code run and whether
 * stations are stored. LoadDataTask shares the stationId field and the view fields with onCreate,
 * hiding or showing views and forwarding the station id when it finishes.
 */
package am.radiogr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import am.radiogr.dao.StationRepository;
import am.radiogr.models.Country;
import am.radiogr.models.CustomStation;
import am.radiogr.setup.DatabaseCopyTask;
import am.radiogr.storage2.AppPreferences;
import am.radiogr.util.RadioUtils;
import am.radiogr.comparators.LocalizedNameComparator;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SplashScreenActivity extends Activity {
    /**
     * Null unless the launch intent carried a STATION_ID extra; every path that opens MainActivity
     * forwards it.
     */
    private String stationId = null;

    //Views
    private View loadingView;
    private View selectCountryView;
    private View emptyDatabaseView;

    /**
     * Linear search returning the first index whose code equals the given one, or 0 when none
     * does; for example, "GR" at position 3 gives 3, and an unknown code selects the first spinner
     * entry.
     */
    private int indexOfCountry(List<Country> countries, String code) {
        int i = 0;

        for (Country c : countries) {
            if (c.getCode().equals(code)) {
                return i;
            }
            ++i;
        }

        return 0;
    }

    /**
     * Checks only that the file is present on disk, not what it contains.
     */
    private static boolean databaseExists(Context context, String name) {
        File file = context.getDatabasePath(name);
        return file.exists();
    }

    private static boolean hasStoredStations(Context context) {
        return StationRepository.hasStations(context);
    }

    /**
     * True only for ConnectionResult.SUCCESS; for a user-resolvable error it shows the error
     * dialog and still returns false.
     */
    public boolean checkPlayServices(Activity activity) {

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        boolean result = false;

        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                googleApiAvailability.getErrorDialog(activity, resultCode, 2404).show();
            }
        } else {
            result = true;
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Caches the installed version info
        new AppInfo(this);

        //Get intent extras
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                stationId = extras.getString("STATION_ID");
            }
        }

        //Views
        View appIconView = findViewById(R.id.app_icon_view);
        loadingView = findViewById(R.id.loading_view);
        selectCountryView = findViewById(R.id.select_country_view);
        View noInternetView = findViewById(R.id.no_internet_view);
        emptyDatabaseView = findViewById(R.id.empty_database_view);

        final Spinner countrySpinner = (Spinner) findViewById(R.id.spinner_countries);

        // When this is null the spinner gets no adapter.
        List<Country> countryList = RadioUtils.loadCountries(this);

        if (countryList != null) {
            // Sorting happens before the adapter and indexOfCountry are built, so the default
            // index refers to the sorted order.
            Collections.sort(countryList, new LocalizedNameComparator(this));
            CountryAdapter adapter = new CountryAdapter(this, countryList);
            countrySpinner.setAdapter(adapter);
            //Set default country
            Locale locale = Locale.getDefault();
            if (locale != null) {
                countrySpinner.setSelection(indexOfCountry(countryList, locale.getCountry()));
            }
        }

        // If Play Services are unavailable, none of the branches below run, so the screen stays as
        // laid out apart from any error dialog.
        if (checkPlayServices(this)) {
            if (RadioUtils.isNetworkAvailable(this)) {
                // No stored country marks a first run: nothing loads until the user picks a
                // country and taps the button.
                if (AppPreferences.getCountryCode(this) == null) {
                    selectCountryView.setVisibility(View.VISIBLE);
                    final Button chooseCountryButton = (Button) findViewById(R.id.btn_choose_country);
                    final View progressBar = findViewById(R.id.progress_bar);

                    chooseCountryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The button is disabled and hidden so that a second tap cannot start
                            // another load while the task runs.
                            chooseCountryButton.setEnabled(false);
                            chooseCountryButton.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(View.VISIBLE);
                            Country country = (Country) countrySpinner.getSelectedItem();
                            // The code is saved before the task starts, so
                            // LoadDataTask.onPostExecute finds a country and opens MainActivity.
                            AppPreferences.setCountryCode(SplashScreenActivity.this, country.getCode());
                            new LoadDataTask().execute();
                        }
                    });
                } else {
                    appIconView.setVisibility(View.INVISIBLE);
                    // The file exists and this build is newer: reload. It exists with stations: go
                    // straight to MainActivity. It exists without stations: reload. No file: load
                    // without showing the loading view.
                    if (databaseExists(this, RadioUtils.getDatabaseName())) {
                        if (AppInfo.isNewerThanInstalled(this)) {
                            loadingView.setVisibility(View.VISIBLE);
                            new LoadDataTask().execute();
                        } else if (hasStoredStations(this)) {
                            Intent mainIntent = new Intent(SplashScreenActivity.this, MainActivity.class);
                            if (stationId != null) {
                                mainIntent.putExtra("STATION_ID", this.stationId);
                            }
                            startActivity(mainIntent);
                        } else {
                            loadingView.setVisibility(View.VISIBLE);
                            new LoadDataTask().execute();
                        }
                    } else {
                        new LoadDataTask().execute();
                    }
                }
            } else {
                // Without a network, the retry button finishes this activity and starts the app's
                // launch intent again, so every check in onCreate runs anew.
                noInternetView.setVisibility(View.VISIBLE);

                Button noInternetRetryButton = (Button) findViewById(R.id.btn_retry);
                noInternetRetryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                        Intent intent = getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage(getBaseContext().getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Each call inflates a new row and sets the localized country name for the item's code, with
     * its flag from RadioUtils.
     */
    public class CountryAdapter extends ArrayAdapter<Country> {
        private Context context;
        private List<Country> countries;

        CountryAdapter(Context context, List<Country> countries) {
            super(context, R.layout.spinner_splash_screen_countries_item, R.id.country_name, countries);
            this.context = context;
            this.countries = countries;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.spinner_countries_dropdown_item, parent, false);

            TextView countryName = (TextView) view.findViewById(R.id.country_name);
            countryName.setText(RadioUtils.getCountryName(SplashScreenActivity.this, countries.get(position).getCode()));
            ImageView flag = (ImageView) view.findViewById(R.id.flag);
            flag.setImageResource(RadioUtils.getFlagResource(countries.get(position).getCode()));
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.spinner_splash_screen_countries_item, parent, false);

            TextView countryName = (TextView) view.findViewById(R.id.country_name);
            countryName.setText(RadioUtils.getCountryName(SplashScreenActivity.this, countries.get(position).getCode()));
            countryName.setCompoundDrawablesWithIntrinsicBounds(RadioUtils.getFlagResource(countries.get(position).getCode()), 0, 0, 0);
            return view;
        }
    }

    /**
     * Extends DatabaseCopyTask with this screen's steps before and after the work: it deletes the
     * database before the task runs and routes the user once it ends.
     */
    private class LoadDataTask extends DatabaseCopyTask {
        LoadDataTask() {
            super(SplashScreenActivity.this);
        }

        @Override
        protected void onPreExecute() {
            // The parent's pre-execute step runs first, then the database named by
            // RadioUtils.getDatabaseName() is deleted.
            super.onPreExecute();
            SplashScreenActivity.this.deleteDatabase(RadioUtils.getDatabaseName());
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // The last version code run is saved only when stations are present, so after an
                // empty result the next launch still treats the build as newer and loads again.
                if (hasStoredStations(SplashScreenActivity.this)) {
                    AppPreferences.setLastVersionCodeRun(SplashScreenActivity.this, AppInfo.getVersionCode());

                    // Custom stations kept as JSON in preferences are written back into the
                    // repository, since the database was deleted and reloaded.
                    String json = AppPreferences.getCustomStations(SplashScreenActivity.this);
                    if (json != null) {
                        List<CustomStation> customStations = RadioUtils.parseStationList(json);
                        if (customStations != null) {
                            StationRepository.replaceCustomStations(SplashScreenActivity.this, customStations);
                        }
                    }

                    if (AppPreferences.getCountryCode(SplashScreenActivity.this) != null) {
                        Intent mainIntent = new Intent(SplashScreenActivity.this, MainActivity.class);

                        if (stationId != null) {
                            mainIntent.putExtra("STATION_ID", stationId);
                        }

                        startActivity(mainIntent);
                    }
                } else {
                    // Success with no stations hides the country and loading views and shows the
                    // empty-database message instead.
                    selectCountryView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                    emptyDatabaseView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
