/*
 * Collects a station request (name, website, stream, city, state, country, genre) and sends it to
 * an email app as JSON. onCreate fills a country spinner sorted by localized name and preselected
 * from the device locale, and a genre spinner sorted without regard to case; two inner
 * ArrayAdapters draw their rows. A stream-unknown checkbox can switch the stream field off. The
 * submit menu item calls submitRequest, which checks the required fields, builds a JSON object and
 * opens a mailto chooser.
 */
package am.radiogr;

import am.radiogr.dao.StationRepository;
import am.radiogr.models.Country;
import am.radiogr.util.RadioUtils;
import am.radiogr.comparators.LocalizedNameComparator;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import org.json.simple.JSONObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class RequestStationActivity extends AppCompatActivity {

    private EditText stationNameField;
    private EditText websiteField;
    private EditText streamField;
    private EditText cityField;
    private EditText stateField;
    private CheckBox streamUnknownBox;

    private Spinner countrySpinner;
    private Spinner genreSpinner;


    /**
     * True for any non-null string with at least one character, so text made only of spaces counts
     * as filled in.
     */
    private boolean isNonEmpty(String value) {
        return value != null && value.length() > 0;
    }


    /**
     * Spinner adapter that shows each country's localized name and flag, both found through
     * RadioUtils from the country code.
     */
    public class CountryAdapter extends ArrayAdapter<Country> {
        private Context context;
        private List<Country> countries;

        /**
         * ArrayAdapter gets the layout and text view id. The list is also kept here so both view
         * methods can read the country code at a given position.
         */
        CountryAdapter(Context context, List<Country> items) {
            super(context, R.layout.spinner_request_station_countries_item, R.id.country_name, items);

            this.context = context;
            this.countries = items;
        }

        /**
         * Inflates a new row on every call without reusing convertView. The dropdown row shows the
         * flag in a separate ImageView.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View item = inflater.inflate(R.layout.spinner_countries_dropdown_item, parent, false);

            TextView textView = (TextView) item.findViewById(R.id.country_name);
            textView.setText(RadioUtils.getCountryName(RequestStationActivity.this, countries.get(position).getCode()));
            ImageView flag = (ImageView) item.findViewById(R.id.flag);
            flag.setImageResource(RadioUtils.getFlagResource(countries.get(position).getCode()));

            return item;
        }

        /**
         * The closed spinner shows the selected country with its flag as a left compound drawable
         * instead of an ImageView.
         */
        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View item = inflater.inflate(R.layout.spinner_request_station_countries_item, parent, false);

            TextView textView = (TextView) item.findViewById(R.id.country_name);
            textView.setText(RadioUtils.getCountryName(RequestStationActivity.this, countries.get(position).getCode()));
            textView.setCompoundDrawablesWithIntrinsicBounds(RadioUtils.getFlagResource(countries.get(position).getCode()), 0, 0, 0);

            return item;
        }
    }

    /**
     * Spinner adapter that draws genre names, unchanged, into custom row layouts.
     */
    public class GenreAdapter extends ArrayAdapter<String> {
        private Context context;
        private List<String> genres;

        GenreAdapter(Context context, List<String> items) {
            super(context, R.layout.spinner_request_station_genres_item, R.id.genre_name, items);

            this.context = context;
            this.genres = items;
        }

        /**
         * Inflates a new row on every call, ignoring convertView.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            @SuppressLint("ViewHolder") View item = inflater.inflate(R.layout.spinner_genres_dropdown_item, parent, false);

            TextView textView = (TextView) item.findViewById(R.id.genre_name);
            textView.setText(genres.get(position));

            return item;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View item = inflater.inflate(R.layout.spinner_request_station_genres_item, parent, false);

            TextView textView = (TextView) item.findViewById(R.id.genre_name);
            textView.setText(genres.get(position));

            return item;
        }
    }

    /**
     * Linear scan that returns the position of the first country whose code equals countryCode
     * exactly, matching case. If none matches, it returns 0, the first country in the list.
     */
    private int indexOfCountry(List<Country> countries, String countryCode) {
        int i = 0;
        for (Country c : countries) {
            if (c.getCode().equals(countryCode)) {
                return i;
            }
            i++;
        }
        return 0;
    }


    /**
     * Reads every text field and stops with a form-incomplete snackbar if a required one is empty;
     * otherwise it puts the values as JSON into an email. Name, website, city and state are always
     * required, while the stream is required only when the checkbox is unchecked.
     */
    private void submitRequest() {
        String name = stationNameField.getText().toString();
        String website = websiteField.getText().toString();
        String stream = streamField.getText().toString();
        String city = cityField.getText().toString();
        String state = stateField.getText().toString();

        // verify that we have all required fields filled in
        if (!isNonEmpty(name) || !isNonEmpty(website) || !isNonEmpty(city) || !isNonEmpty(state)) {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.form_incomplete), Snackbar.LENGTH_LONG).show();
            return;
        }

        // A checked box has already cleared and disabled the stream field, so an empty stream
        // passes and is sent empty.
        if (!streamUnknownBox.isChecked() && !isNonEmpty(stream)) {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.form_incomplete), Snackbar.LENGTH_LONG).show();
            return;
        }

        // Selections are cast to the adapters' item types: Country for countries and String for
        // genres. Only the country code goes into the JSON.
        Country selectedCountry = (Country) countrySpinner.getSelectedItem();
        String selectedGenre = (String) genreSpinner.getSelectedItem();

        // construct form data
        JSONObject formData = new JSONObject();
        // json-simple's JSONObject is a HashMap, so the key order in the output text need not
        // match the order of these put calls.
        formData.put("name", name);
        formData.put("website", website);
        formData.put("stream", stream);
        formData.put("genre", selectedGenre);
        formData.put("city", city);
        formData.put("state", state);
        formData.put("country", selectedCountry.getCode());

        // construct email body
        String formJson = formData.toJSONString();
        // The resource string is a format whose single argument receives the result of
        // formData.toJSONString().
        String text = getString(R.string.request_station_email, formJson);

        // construct email intent
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps. The recipient,
        // the subject (the station name) and the body are passed as extras.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "requests@app.example" });
        intent.putExtra(Intent.EXTRA_SUBJECT, name);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        try {
            // If no app can handle the intent, the exception is caught and nothing else happens;
            // the form keeps its contents.
            startActivity(Intent.createChooser(intent, getString(R.string.contact_radiogram)));
        } catch (ActivityNotFoundException ex) {
            // no clients found that can handle our intent
            // do nothing
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_station);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.request_a_station);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Masking uiMode keeps only the night bits. In night mode the background view is dimmed to
        // 75% opacity.
        int nightMode = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
            View randomStationBg = findViewById(R.id.random_station_bg);
            randomStationBg.setAlpha(0.75f);
        }

        stationNameField = (EditText) findViewById(R.id.edit_text_station_name);
        websiteField = (EditText) findViewById(R.id.edit_text_station_website);
        streamField = (EditText) findViewById(R.id.edit_text_station_stream);
        cityField = (EditText) findViewById(R.id.edit_text_station_city);
        stateField = (EditText) findViewById(R.id.edit_text_station_state);

        streamUnknownBox = (CheckBox) findViewById(R.id.check_box_stream_unknown);
        // Checking the box clears and disables the stream field and fades its layout to 25%
        // opacity. Unchecking enables the field again at full opacity, still empty.
        streamUnknownBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    streamField.getText().clear();
                    streamField.setEnabled(false);
                    findViewById(R.id.text_input_layout_station_stream).setAlpha(0.25f);
                } else {
                    streamField.setEnabled(true);
                    findViewById(R.id.text_input_layout_station_stream).setAlpha(1.0f);
                }
            }
        });

        countrySpinner = (Spinner) findViewById(R.id.spinner_countries);
        List<Country> countries = RadioUtils.loadCountries(this);
        // If loadCountries returns null, the spinner gets no adapter.
        if (countries != null) {
            // sort countries based on app's current locale
            Collections.sort(countries, new LocalizedNameComparator(this));

            CountryAdapter adapter = new CountryAdapter(this, countries);
            countrySpinner.setAdapter(adapter);

            // try to match android locale with country
            Locale locale = Locale.getDefault();
            if (locale != null) {
                // set the selection of the spinner
                int countryIndex = indexOfCountry(countries, locale.getCountry());
                countrySpinner.setSelection(countryIndex);
            }
        }

        genreSpinner = (Spinner) findViewById(R.id.spinner_genres);
        List<String> genres = StationRepository.getGenreNames(this);
        // If getGenreNames returns null, the genre spinner gets no adapter. Otherwise names are
        // sorted ignoring case, so "jazz" comes before "Pop".
        if (genres != null) {
            Collections.sort(genres, new Comparator<String>() {
                @Override
                public int compare(String g1, String g2) {
                    return g1.compareToIgnoreCase(g2);
                }
            });

            GenreAdapter adapter = new GenreAdapter(this, genres);
            genreSpinner.setAdapter(adapter);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.request_station_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_submit) {
            submitRequest();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up just goes back, like the system back button.
        onBackPressed();
        return true;
    }

}
