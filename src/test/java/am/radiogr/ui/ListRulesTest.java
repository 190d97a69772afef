/*
 * Robolectric tests of filtering in the station and country list adapters. The first test runs
 * SearchStationsAdapter.filterStations over the station summaries read after
 * TestSupport.installDatabase, then shows that updateStations replaces the adapter's items with a
 * filtered list. The second filters RadioUtils' country list through CountrySelectorAdapter and
 * binds the first row to show that the sorted order reaches the views.
 */
package am.radiogr.ui;

import static org.junit.Assert.assertEquals;

import am.radiogr.TestSupport;
import am.radiogr.comparators.LocalizedNameComparator;
import am.radiogr.dao.StationRepository;
import am.radiogr.models.Country;
import am.radiogr.models.SearchStation;
import am.radiogr.ui.adapters.CountrySelectorAdapter;
import am.radiogr.ui.adapters.SearchStationsAdapter;
import am.radiogr.util.RadioUtils;

import android.content.Context;
import android.widget.FrameLayout;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static List<String> names(List<SearchStation> stations) {
        List<String> names = new ArrayList<>();
        for (SearchStation station : stations) {
            names.add(station.getName());
        }
        return names;
    }

    @Test
    public void searchMatchesNamePrefixPlaceOrNameSubstringIgnoringCaseAndAccents() throws Exception {
        TestSupport.installDatabase(context);
        List<SearchStation> all = StationRepository.getStationSummaries(context);
        Comparator<SearchStation> byName = (a, b) -> a.getName().compareTo(b.getName());
        SearchStationsAdapter adapter = new SearchStationsAdapter(byName, null);

        // Upper-case "CAP" still finds the one station whose name starts with it.
        assertEquals(Arrays.asList("Capital Sound"), names(adapter.filterStations(all, "CAP")));
        // "london, eng" matches no station name here; three stations are expected to match through
        // their place.
        assertEquals(3, adapter.filterStations(all, "london, eng").size());
        assertEquals(3, adapter.filterStations(all, "jazz").size());
        // "noel" finds "Radio Noël", so accents are set aside before comparing.
        assertEquals(Arrays.asList("Radio Noël"), names(adapter.filterStations(all, "noel")));
        assertEquals(0, adapter.filterStations(all, "nowhere").size());

        // addStations first loads all stations; updateStations with the three jazz stations must
        // then leave exactly three items.
        adapter.addStations(all);
        List<SearchStation> jazz = adapter.filterStations(all, "jazz");
        adapter.updateStations(jazz);
        assertEquals(3, adapter.getItemCount());
    }

    @Test
    public void countryFilterNarrowsTheSortedList() {
        List<Country> countries = RadioUtils.loadCountries(context);
        CountrySelectorAdapter adapter = new CountrySelectorAdapter(new LocalizedNameComparator(context), null);
        adapter.addCountries(countries);
        assertEquals(countries.size(), adapter.getItemCount());

        // "GER" matches only Germany, whose code is DE, despite the case.
        List<Country> matching = adapter.filterCountries(context, countries, "GER");
        assertEquals(1, matching.size());
        assertEquals("DE", matching.get(0).getCode());
        adapter.updateCountries(adapter.filterCountries(context, countries, "an"));
        // France, Germany, Ireland
        assertEquals(3, adapter.getItemCount());
        // A plain FrameLayout serves as the parent for the row view; view type 0.
        CountrySelectorAdapter.CountryViewHolder first = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(first, 0);
        assertEquals("France", first.countryName.getText().toString());
    }
}
