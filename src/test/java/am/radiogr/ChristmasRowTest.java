/*
 * Checks that the Home tab shows its Christmas row only from November to December, by pinning the
 * date HomeTabFragment reads. homeOn stores a chosen day in the "test.date" property, which
 * DatedTestRunner feeds to Calendar.getInstance() inside that fragment, then starts a fresh
 * screen; forgetDate clears the property after each test.
 */
package am.radiogr;

import static org.junit.Assert.assertEquals;

import am.radiogr.fragments.HomeTabFragment;

import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** The Home tab's Christmas row, on the dates the tab reads. */
@RunWith(DatedTestRunner.class)
@Config(instrumentedPackages = "am.radiogr.fragments.HomeTabFragment")
public class ChristmasRowTest extends MainScreen {
    /**
     * System properties outlive a test in the same JVM, so without this a later test would still
     * see the pinned date.
     */
    @After
    public void forgetDate() {
        System.clearProperty("test.date");
    }

    private static View homeOn(int year, int month, int day) {
        // Months are zero-based, hence the Calendar constants; the instant is local midnight at
        // the start of that day.
        System.setProperty("test.date", String.valueOf(new GregorianCalendar(year, month, day).getTimeInMillis()));
        return fragment(start(), HomeTabFragment.class).getView();
    }

    @Test
    public void christmasStationsShowInNovemberAndDecemberAndPlayFromThatRow() throws Exception {
        View home = homeOn(2024, Calendar.NOVEMBER, 1);
        assertEquals(View.VISIBLE, home.findViewById(R.id.featured_stations_container).getVisibility());
        RecyclerView christmas = home.findViewById(R.id.recycler_view_featured_stations);
        assertEquals(4, christmas.getAdapter().getItemCount());
        tapItem(christmas, "Yuletide Radio");
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        assertEquals("FEATURED|8b1e44f2", playing());
        assertEquals(4, controller().getQueue().size());

        // Both edges are checked: December 31 still shows the row, while October 31 and January 1
        // hide it.
        assertEquals(View.VISIBLE, homeOn(2024, Calendar.DECEMBER, 31).findViewById(R.id.featured_stations_container).getVisibility());
        assertEquals(View.GONE, homeOn(2024, Calendar.OCTOBER, 31).findViewById(R.id.featured_stations_container).getVisibility());
        assertEquals(View.GONE, homeOn(2025, Calendar.JANUARY, 1).findViewById(R.id.featured_stations_container).getVisibility());
    }
}
