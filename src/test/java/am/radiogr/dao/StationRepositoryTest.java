/*
 * Checks StationRepository's queries against the seeded database that setUp copies in before each
 * test. Country queries follow AppPreferences: with nothing stored they answer for GB, and a
 * stored code switches every one of them. Favourites and recents come back in stored order, and
 * custom stations are replaced as a whole set. Fixed counts such as 9 GB stations and 29 summaries
 * tie these tests to the seed's contents, so changing the seed means changing the numbers.
 */
package am.radiogr.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import am.radiogr.db.models.Station;
import am.radiogr.models.CustomStation;
import am.radiogr.models.SearchStation;
import am.radiogr.TestSupport;
import am.radiogr.storage2.AppPreferences;
import am.radiogr.util.RadioUtils;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StationRepositoryTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Robolectric gives each test a new application, which is why a test starts with no
        // country stored.
        context = RuntimeEnvironment.getApplication();
        TestSupport.installDatabase(context);
    }

    /**
     * Reduces stations to names so assertions compare ordered lists of strings.
     */
    private static List<String> names(List<Station> stations) {
        List<String> names = new ArrayList<>();
        for (Station station : stations) {
            names.add(station.getName());
        }
        return names;
    }

    @Test
    public void copiedDatabaseHasStations() {
        assertTrue(context.getDatabasePath(RadioUtils.getDatabaseName()).exists());
        assertTrue(StationRepository.hasStations(context));
    }

    @Test
    public void countryQueriesFollowTheStoredCountry() {
        // No country stored: GB
        assertEquals(9, StationRepository.getStationsInCountry(context).size());
        // The genre filter stays inside the country: one GB station is tagged Rock, while All
        // Stations matches all nine, the same as the country list.
        assertEquals(Arrays.asList("Northern Rock FM"), names(StationRepository.getStationsByGenre(context, "Rock")));
        assertEquals(9, StationRepository.getStationsByGenre(context, "All Stations").size());
        // Random picks are checked only by count, because the choice varies.
        assertEquals(3, StationRepository.getRandomStations(context, 3).size());

        List<Station> top = StationRepository.getTopStations(context);
        assertEquals("Capital Sound", top.get(0).getName());
        // Sorting makes the check independent of the order the genres come back in.
        assertEquals(Arrays.asList("Pop", "Top 40"), sorted(top.get(0).getGenres()));

        AppPreferences.setCountryCode(context, "GR");
        List<Station> greek = StationRepository.getStationsInCountry(context);
        // All five results carry GR, showing that the stored code replaced the GB default.
        assertEquals(5, greek.size());
        for (Station station : greek) {
            assertEquals("GR", station.getCountryCode());
        }
        // The list fixes the order of the top stations, not just which ones appear.
        assertEquals(Arrays.asList("Athens Pop", "Aegean News", "Thessaloniki Rock", "Acropolis Jazz", "Christmas Greece"),
                names(StationRepository.getTopStations(context)));
    }

    /**
     * Sorts a copy, so the station's own genre list is not reordered.
     */
    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        java.util.Collections.sort(copy);
        return copy;
    }

    @Test
    public void locationQueries() {
        // Asks for the 4 stations nearest the London coordinates. The first three are compared as
        // a set, since their order among themselves isn't asserted, and the fourth must be Ocean
        // Pop.
        List<Station> nearby = StationRepository.findNearbyStations(context, 51.5074, -0.1278, 4);
        assertEquals(new HashSet<>(Arrays.asList("Capital Sound", "Thames Talk", "Albion Classical")),
                new HashSet<>(names(nearby.subList(0, 3))));
        assertEquals("Ocean Pop", nearby.get(3).getName());

        // Feeding back the nearest station's location returns every station at that exact point,
        // ordered by name in this seed.
        List<Station> atLondon = StationRepository.findStationsAtCoordinates(context, nearby.get(0).getLocation());
        assertEquals(Arrays.asList("Albion Classical", "Capital Sound", "Thames Talk"), names(atLondon));
        // Each comes with its own genres
        assertEquals(Collections.singletonList("Classical"), atLondon.get(0).getGenres());
    }

    @Test
    public void favouritesAndRecentsComeInStoredOrder() {
        // Ids are stored in this order, and the names must come back in the same order rather than
        // sorted.
        AppPreferences.setUserFavouriteStations(context, Arrays.asList("dbfcce6c", "ae0a5e69", "e83a2efb"));
        assertEquals(Arrays.asList("Thessaloniki Rock", "Capital Sound", "Nashville Country"),
                names(StationRepository.getStationsOrderedByFavorites(context)));

        AppPreferences.addRecentlyPlayedStation(context, "a4d5f4bb");
        // 1f9ef11b was added last and comes first, so recents list the newest play first.
        AppPreferences.addRecentlyPlayedStation(context, "1f9ef11b");
        assertEquals(Arrays.asList("Glasgow Jazz", "Big Apple Hits"), names(StationRepository.getStationsOrderedByRecent(context)));
    }

    @Test
    public void customStationsAreReplaced() {
        // True means the write succeeded. The two entries are then the whole custom set.
        assertTrue(StationRepository.replaceCustomStations(context, Arrays.asList(
                new CustomStation("My Radio", "http://127.0.0.1/a"), new CustomStation("Other Radio", "http://127.0.0.1/b"))));
        assertEquals(2, StationRepository.getCustomStations(context).size());

        CustomStation kept = new CustomStation("Kept", "http://127.0.0.1/c");
        // Replacing with one station drops both earlier ones instead of adding to them.
        assertTrue(StationRepository.replaceCustomStations(context, Arrays.asList(kept)));
        List<Station> custom = StationRepository.getCustomStations(context);
        assertEquals(Arrays.asList("Kept"), names(custom));
        assertTrue(custom.get(0).isCustom());

        // The custom station is found by the id its CustomStation object carries.
        Station details = StationRepository.findStationDetails(context, kept.getId());
        assertEquals("http://127.0.0.1/c", details.getStreamUrl());
        // The count is still 29, the same as with no custom stations, so summaries leave custom
        // entries out.
        assertEquals(29, StationRepository.getStationSummaries(context).size());
    }

    @Test
    public void summariesFeaturedAndChristmas() {
        List<SearchStation> summaries = StationRepository.getStationSummaries(context);
        assertEquals(29, summaries.size());
        for (SearchStation summary : summaries) {
            // Spot-checks the fields of one known summary.
            if (summary.getId().equals("4d8a0b6e")) {
                assertEquals("Spree Nachrichten", summary.getName());
                assertEquals("Berlin", summary.getCity());
                assertEquals("DE", summary.getCountry());
            }
        }

        Set<String> featuredIds = new HashSet<>();
        for (Station station : StationRepository.getFeaturedStations(context)) {
            featuredIds.add(station.getId());
        }
        // Counting distinct ids makes 20 the number of different featured stations.
        assertEquals(20, featuredIds.size());
        assertTrue(featuredIds.contains("b459d07"));
        // Only membership is checked, so the order of featured stations doesn't matter here.
        assertFalse(featuredIds.contains("8b1e44f2"));

        // Christmas Greece is a GR station yet appears while no country is stored, so this query
        // is not limited to the stored country.
        assertEquals(new HashSet<>(Arrays.asList("Yuletide Radio", "Christmas Greece", "Holiday Classics", "Radio Noël")),
                new HashSet<>(names(StationRepository.getChristmasStations(context))));
    }
}
