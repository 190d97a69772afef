/*
 * Tests the search box and the country picker on the main screen through the helpers of
 * MainScreen. expand opens the box, waits for it to accept typing and returns the search results
 * fragment's view. Each test then checks that view's list, empty-state texts and recent searches
 * as the query changes. Tapping a result or a recent search leads into playback, and picking a
 * country changes what a fresh start of the activity shows.
 */
package am.radiogr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.radiogr.dao.StationRepository;
import am.radiogr.fragments.CountrySelectorDialogFragment;
import am.radiogr.fragments.FavouritesTabFragment;
import am.radiogr.fragments.SearchResultsFragment;
import am.radiogr.storage2.AppPreferences;

import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The search box with its results, and the country picker beside it. */
public class MainSearchTest extends MainScreen {
    /** Expands the search box, which takes typing once the stations have loaded; gives the results. */
    private static View expand(MainActivity activity) throws Exception {
        // While stations load, the box is disabled and its hint reads loading. The expanded hint
        // is checked only after the wait has seen the box enabled.
        EditText box = activity.findViewById(R.id.search_view_edit_text);
        assertTrue(activity.findViewById(R.id.search_view_collapsed).performClick());
        assertFalse(box.isEnabled());
        assertEquals(activity.getString(R.string.loading), box.getHint().toString());
        TestSupport.waitFor(box::isEnabled);
        assertEquals(activity.getString(R.string.search_hint_expanded), box.getHint().toString());
        return fragment(activity, SearchResultsFragment.class).getView();
    }

    private static List<String> names(RecyclerView results) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < results.getAdapter().getItemCount(); i++) {
            // Goes through row so each position is scrolled into view first, since an off-screen
            // holder has no itemView to read.
            names.add(text(row(results, i), R.id.station_name));
        }
        return names;
    }

    @Test
    public void searchListsStationsByNameOrCityAndRegionAndItsHeartTogglesAFavourite() throws Exception {
        MainActivity activity = start();
        View results = expand(activity);
        // Before any typing, the results show the no-recent-searches text, because this fresh
        // install has no searches yet.
        assertEquals(View.VISIBLE, results.findViewById(R.id.no_recent_searches).getVisibility());
        EditText box = activity.findViewById(R.id.search_view_edit_text);
        RecyclerView list = results.findViewById(R.id.recycler_view);
        box.setText("capital");
        assertEquals(Arrays.asList("Capital Sound"), names(list));
        // A query with a comma matches city and region together: "glasgow, sc" finds one station
        // by its place, not by its name.
        box.setText("glasgow, sc");
        assertEquals(Arrays.asList("Glasgow Jazz"), names(list));

        // The heart on the result toggles the station's id in the favourites preference. The
        // favourites tab drops its empty overlay at once.
        tap(row(list, 0).findViewById(R.id.btn_favourite));
        assertEquals(Arrays.asList("1f9ef11b"), AppPreferences.getUserFavouriteStations(activity));
        assertEquals(View.GONE, fragment(activity, FavouritesTabFragment.class).getView().findViewById(R.id.no_favourites_overlay).getVisibility());
        // Reads row 0 again because the list may have rebound that row after the first tap.
        tap(row(list, 0).findViewById(R.id.btn_favourite));
        assertEquals(0, AppPreferences.getUserFavouriteStations(activity).size());

        // Blank again: the recent searches come back
        box.setText(" ");
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, results.findViewById(R.id.recent_searches_container).getVisibility());
    }

    @Test
    public void theExpandedBarsCloseButtonCollapsesTheBox() throws Exception {
        MainActivity activity = start();
        expand(activity);
        EditText box = activity.findViewById(R.id.search_view_edit_text);
        box.setText("capital");
        tap(activity.findViewById(R.id.search_view_close));
        // Closing collapses the box back to its state before expanding: the loading hint, no text,
        // and a results container emptied of its fragment's views.
        assertFalse(activity.searchView.isExpanded());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_view_collapsed).getVisibility());
        assertEquals(activity.getString(R.string.loading), box.getHint().toString());
        assertEquals("", box.getText().toString());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.search_view_results_container)).getChildCount());
    }

    @Test
    public void noMatchSaysSoAndOffersTheStationRequestForm() throws Exception {
        MainActivity activity = start();
        View results = expand(activity);
        ((EditText) activity.findViewById(R.id.search_view_edit_text)).setText("zzz");
        // With no match, the list is hidden and the message quotes the query back.
        assertEquals(View.GONE, results.findViewById(R.id.recycler_view).getVisibility());
        assertEquals(activity.getString(R.string.no_results_for, "zzz"), text(results, R.id.recent_searches_no_results));

        tap(results.findViewById(R.id.btn_cant_find_station));
        // Robolectric records the started RequestStationActivity as the next started activity
        // instead of launching it.
        assertEquals(RequestStationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappedResultPlaysAndBecomesARecentSearchThatRunsAgain() throws Exception {
        MainActivity activity = start();
        View results = expand(activity);
        EditText box = activity.findViewById(R.id.search_view_edit_text);
        box.setText("thames");
        tapItem(results.findViewById(R.id.recycler_view), "Thames Talk");
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        // A station played from search is queued under the RECENTS section, with its station id
        // after the bar.
        assertEquals("RECENTS|59dc75ac", playing());
        // The tapped station's name, not the typed query, is what gets saved as the recent search.
        assertEquals(Arrays.asList("Thames Talk"), AppPreferences.getRecentSearches(activity));
        // The player's queue closes the search box, ready for the next search
        assertFalse(activity.searchView.isExpanded());
        assertEquals(activity.getString(R.string.loading), box.getHint().toString());

        // The box has to be expanded again after the queue closed it, and that waits once more for
        // it to enable.
        results = expand(activity);
        tapItem(results.findViewById(R.id.recycler_view_recent_searches), "Thames Talk");
        // Tapping a recent search copies its text into the box and runs that search.
        assertEquals("Thames Talk", box.getText().toString());
        assertEquals(Arrays.asList("Thames Talk"), names(results.findViewById(R.id.recycler_view)));

        // The station playing comes back with a new title (resumed from the notification, it
        // connects again) and the box stays open; with the tutorial already seen, another tapped
        // result still closes it
        server.title = "Second Song";
        controller().getTransportControls().pause();
        awaitState(PlaybackStateCompat.STATE_PAUSED);
        controller().getTransportControls().play();
        // station_info is looked up across the whole window. The await gives the player time to
        // reconnect on its own thread.
        await(() -> text(activity, R.id.station_info).equals("Second Song"));
        assertTrue(activity.searchView.isExpanded());
        box.setText("glas");
        tapItem(results.findViewById(R.id.recycler_view), "Glasgow Jazz");
        await(() -> !activity.searchView.isExpanded());
        // Glasgow Jazz's id follows RECENTS, so this second play also came from search.
        assertEquals("RECENTS|1f9ef11b", playing());
    }

    @Test
    public void countryPickerFiltersAndThePickedCountrysStationsFillTheTabs() throws Exception {
        MainActivity activity = start();
        tap(activity.findViewById(R.id.btn_country_selector));
        View picker = fragment(activity, CountrySelectorDialogFragment.class).getDialog().getWindow().getDecorView();
        EditText filter = picker.findViewById(R.id.search_countries_edit_text);
        RecyclerView countries = picker.findViewById(R.id.recycler_view);
        // The installed data offers seven countries before any filtering.
        assertEquals(7, countries.getAdapter().getItemCount());
        filter.setText("xyz");
        assertEquals(activity.getString(R.string.no_countries_match, "xyz"), text(picker, R.id.countries_no_results));
        assertEquals(View.GONE, countries.getVisibility());
        // The filter matches part of a country's name: "gree" leaves one row, and tapping it saves
        // GR as the country.
        filter.setText("gree");
        assertEquals(1, countries.getAdapter().getItemCount());
        tap(row(countries, 0));
        assertEquals("GR", AppPreferences.getCountryCode(activity));

        // The screen starts again on the new country: its top stations play
        RecyclerView top = start().findViewById(R.id.recycler_view_country_top_stations);
        await(() -> top.getAdapter() != null);
        tap(row(top, 0));
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        // The id after the bar is looked up in the repository to show that the played station
        // belongs to the picked country.
        assertTrue(playing().startsWith("COUNTRY_TOP|"));
        assertEquals("GR", StationRepository.findStationDetails(activity, playing().split("\\|")[1]).getCountry());
    }
}
