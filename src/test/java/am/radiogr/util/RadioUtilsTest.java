/*
 * Robolectric tests of RadioUtils. Custom stations round-trip through the JSON string made by
 * toJsonStations and read by parseStationList, genres load in the counts and order the test
 * expects for GB and then IN, and country data gives coordinates, names and flag resources. The
 * genre test changes the country preference halfway, so the second load reads another country's
 * genres from the installed database.
 */
package am.radiogr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import am.radiogr.TestSupport;
import am.radiogr.models.Country;
import am.radiogr.models.CustomStation;
import am.radiogr.models.Genre;
import am.radiogr.storage2.AppPreferences;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void customStationsSurviveTheirJson() {
        CustomStation first = new CustomStation("#1", "First FM", "http://127.0.0.1:8000/first");
        // Built without an id, so the check below only needs whatever id it gets to survive the
        // round trip.
        CustomStation second = new CustomStation("Second FM", "http://127.0.0.1:8000/second");
        String json = RadioUtils.toJsonStations(Arrays.asList(first, second)).toJSONString();

        List<CustomStation> parsed = RadioUtils.parseStationList(json);
        assertEquals(2, parsed.size());
        assertEquals("#1", parsed.get(0).getId());
        assertEquals("First FM", parsed.get(0).getName());
        assertEquals("http://127.0.0.1:8000/first", parsed.get(0).getStreamUrl());
        assertEquals(second.getId(), parsed.get(1).getId());
        assertEquals("Second FM", parsed.get(1).getName());
        // An empty list gives null rather than an empty JSON array.
        assertNull(RadioUtils.toJsonStations(new ArrayList<CustomStation>()));
    }

    @Test
    public void genresAreOrderedByCountWithLanguagesLastAndOtherAtTheEnd() throws Exception {
        TestSupport.installDatabase(context);
        // With true, GB yields nine genres, Pop first and Other last; with false it yields one
        // fewer.
        List<String> gb = names(RadioUtils.loadGenres(context, true));
        assertEquals("Pop", gb.get(0));
        assertEquals("Other", gb.get(gb.size() - 1));
        assertEquals(9, gb.size());
        assertEquals(8, RadioUtils.loadGenres(context, false).size());

        // Switching to IN changes what loadGenres returns: three genres, with Hindi last.
        AppPreferences.setCountryCode(context, "IN");
        List<String> india = names(RadioUtils.loadGenres(context, true));
        assertEquals(3, india.size());
        assertEquals("Hindi", india.get(2));
    }

    private static List<String> names(List<Genre> genres) {
        List<String> names = new ArrayList<>();
        for (Genre genre : genres) {
            names.add(genre.getName());
        }
        return names;
    }

    @Test
    public void countriesComeWithNamesFlagsAndPositions() {
        List<Country> countries = RadioUtils.loadCountries(context);
        Country greece = null;
        for (Country country : countries) {
            if (country.getCode().equals("GR")) greece = country;
        }
        // A delta of 0 requires the coordinates to be exactly 39.0 and 22.0.
        assertEquals(39.0, greece.getCoordinates()[0], 0);
        assertEquals(22.0, greece.getCoordinates()[1], 0);
        assertEquals("Greece", RadioUtils.getCountryName(context, "GR"));
        assertEquals(am.radiogr.R.drawable.ic_flag_gr, RadioUtils.getFlagResource("GR"));
        // An unknown code gives an empty name, not null.
        assertEquals("", RadioUtils.getCountryName(context, "XX"));
    }
}
