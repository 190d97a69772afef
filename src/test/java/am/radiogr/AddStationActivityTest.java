/*
 * Drives the custom-station editor: the menu opens the bottom sheet, fill writes its two fields
 * and presses its add button, and agreedNames checks after each add, edit, drag, swipe and sort
 * that the rows on screen, the preference list and the database rows all match. setUp installs the
 * test database before building the activity and keeps its custom-station list. The helpers chain
 * together: add opens the sheet and calls fill, and holder lays out the list before looking up a
 * row.
 */
package am.radiogr;

import static am.radiogr.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.radiogr.dao.StationRepository;
import am.radiogr.db.models.Station;
import am.radiogr.fragments.CustomStationBottomSheetDialog;
import am.radiogr.models.CustomStation;
import am.radiogr.storage2.AppPreferences;
import am.radiogr.util.RadioUtils;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddStationActivityTest {
    private AddStationActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.installDatabase(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(AddStationActivity.class).setup().get();
        list = activity.findViewById(R.id.recycler_view_custom_stations);
    }

    /**
     * Idling first lets the pending fragment transaction that shows the sheet run, so the lookup
     * by tag finds it.
     */
    private CustomStationBottomSheetDialog sheet() {
        idle();
        return (CustomStationBottomSheetDialog) activity.getSupportFragmentManager().findFragmentByTag("CUSTOM_STATION_FRAGMENT");
    }

    /**
     * Idling after the click lets the sheet's updates to the list, preferences and database finish
     * before any assertion reads them.
     */
    private void fill(CustomStationBottomSheetDialog sheet, String name, String stream) {
        View view = sheet.getView();
        ((EditText) view.findViewById(R.id.edit_text_station_name)).setText(name);
        ((EditText) view.findViewById(R.id.edit_text_station_stream)).setText(stream);
        view.findViewById(R.id.btn_add_station).performClick();
        idle();
    }

    private void add(String name, String stream) {
        shadowOf(activity).clickMenuItem(R.id.action_add);
        fill(sheet(), name, stream);
    }

    /**
     * The list is laid out first because findViewHolderForAdapterPosition returns null for rows
     * that have not been laid out.
     */
    private RecyclerView.ViewHolder holder(int position) {
        TestSupport.layout(list);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The list on screen, CUSTOM_STATIONS and the database hold the same stations in one order. */
    private List<String> agreedNames() {
        TestSupport.layout(list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            shown.add(((android.widget.TextView) holder(i).itemView.findViewById(R.id.name)).getText().toString());
        }
        List<String> stored = new ArrayList<>();
        for (CustomStation station : RadioUtils.parseStationList(AppPreferences.getCustomStations(activity))) {
            stored.add(station.getName());
        }
        List<String> database = new ArrayList<>();
        for (Station station : StationRepository.getCustomStations(activity)) {
            database.add(station.getName());
        }
        // List equality depends on order, so these two checks compare the order of the stations as
        // well as their names.
        assertEquals(shown, stored);
        assertEquals(shown, database);
        return shown;
    }

    @Test
    public void editorAddsEditsReordersRemovesAndSorts() {
        // New stations are added at the end in the order they were entered, not sorted.
        add("Zeta Radio", "http://127.0.0.1/zeta");
        add("Beta FM", "http://127.0.0.1/beta");
        add("Alpha Jazz", "http://127.0.0.1/alpha");
        assertEquals(Arrays.asList("Zeta Radio", "Beta FM", "Alpha Jazz"), agreedNames());

        // Clicking row 1 opens the sheet for Beta FM, and saving changes it in place, so it stays
        // at position 1.
        holder(1).itemView.performClick();
        fill(sheet(), "Beta Rock", "http://127.0.0.1/beta-rock");
        assertEquals(Arrays.asList("Zeta Radio", "Beta Rock", "Alpha Jazz"), agreedNames());

        // A long press starts the drag; one row down swaps the first two
        TestSupport.touchItem(list, 0, 1000, 0, holder(0).itemView.getHeight() * 1.2f);
        assertEquals(Arrays.asList("Beta Rock", "Zeta Radio", "Alpha Jazz"), agreedNames());

        // With no hold and a leftward move of eight tenths of the list width, row 1 (Zeta Radio
        // after the drag) is swiped off the list.
        TestSupport.touchItem(list, 1, 0, -list.getWidth() * 0.8f, 0);
        assertEquals(Arrays.asList("Beta Rock", "Alpha Jazz"), agreedNames());

        shadowOf(activity).clickMenuItem(R.id.action_sort_alphabetically);
        assertEquals(Arrays.asList("Alpha Jazz", "Beta Rock"), agreedNames());

        // Leaving the editor after changes reports RESULT_OK to the caller.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void sheetRefusesABlankFieldAndKeepsTheIdWhenEditing() {
        shadowOf(activity).clickMenuItem(R.id.action_add);
        CustomStationBottomSheetDialog sheet = sheet();
        // A stream of only spaces counts as blank, so the sheet refuses it and adds nothing.
        fill(sheet, "No Stream", "  ");
        // The message appears in the sheet's own dialog window, so the search starts from that
        // window's decor view.
        assertTrue(TestSupport.showsText(sheet.getDialog().getWindow().getDecorView(), activity.getString(R.string.form_incomplete)));
        assertEquals(0, list.getAdapter().getItemCount());

        // The refused sheet stays open, so the same instance can be filled again.
        fill(sheet, "My Radio", "http://127.0.0.1/mine");
        String id = RadioUtils.parseStationList(AppPreferences.getCustomStations(activity)).get(0).getId();
        assertTrue(id.startsWith("#"));

        // Editing a row keeps the id it was given when it was added, changes the stream, and still
        // finds the row in the database under that id.
        holder(0).itemView.performClick();
        fill(sheet(), "My Radio 2", "http://127.0.0.1/mine2");
        CustomStation edited = RadioUtils.parseStationList(AppPreferences.getCustomStations(activity)).get(0);
        assertEquals(id, edited.getId());
        assertEquals("http://127.0.0.1/mine2", edited.getStreamUrl());
        assertNotNull(StationRepository.findStationDetails(activity, id));
    }
}
