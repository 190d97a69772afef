package am.radiogr.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import am.radiogr.R;
import am.radiogr.TestSupport;
import am.radiogr.comparators.LocalizedNameComparator;
import am.radiogr.dao.StationRepository;
import am.radiogr.models.Country;
import am.radiogr.models.SearchStation;
import am.radiogr.ui.adapters.CountrySelectorAdapter;
import am.radiogr.ui.adapters.SearchStationsAdapter;
import am.radiogr.ui.adapters.SectionedAdapter;
import am.radiogr.ui.decorations.StickyHeaderDecoration;
import am.radiogr.util.RadioUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

        assertEquals(Arrays.asList("Capital Sound"), names(adapter.filterStations(all, "CAP")));
        assertEquals(3, adapter.filterStations(all, "london, eng").size());
        assertEquals(3, adapter.filterStations(all, "jazz").size());
        assertEquals(Arrays.asList("Radio Noël"), names(adapter.filterStations(all, "noel")));
        assertEquals(0, adapter.filterStations(all, "nowhere").size());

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

        List<Country> matching = adapter.filterCountries(context, countries, "GER");
        assertEquals(1, matching.size());
        assertEquals("DE", matching.get(0).getCode());
        adapter.updateCountries(adapter.filterCountries(context, countries, "an"));
        // France, Germany, Ireland
        assertEquals(3, adapter.getItemCount());
        CountrySelectorAdapter.CountryViewHolder first = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(first, 0);
        assertEquals("France", first.countryName.getText().toString());
    }

    /** Five rows in two sections starting at rows 0 and 3. */
    private static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1000));
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("row " + position);
        }

        @Override
        public int getItemCount() {
            return 5;
        }
    }

    @Test
    public void sectionsInsertHeadersAndTheTopSectionsHeaderIsPinned() {
        final List<Integer> drawnHeaders = new ArrayList<>();
        SectionedAdapter sections = new SectionedAdapter(context, R.layout.browse_other_genres_section_header, R.id.section_header, new Rows()) {
            @Override
            public View inflateHeaderView(ViewGroup parent, int position) {
                drawnHeaders.add(position);
                return super.inflateHeaderView(parent, position);
            }
        };
        sections.setSections(new SectionedAdapter.Section[]{
                new SectionedAdapter.Section(3, "Second"), new SectionedAdapter.Section(0, "First")});

        assertEquals(7, sections.getItemCount());
        assertTrue(sections.isHeader(0));
        assertTrue(sections.isHeader(4));
        assertFalse(sections.isHeader(5));
        assertEquals(3, sections.toWrappedPosition(5));
        assertEquals(4, sections.getHeaderId(6));
        assertEquals(0, sections.getHeaderId(3));

        RecyclerView.ViewHolder header = sections.onCreateViewHolder(new FrameLayout(context), sections.getItemViewType(4));
        sections.onBindViewHolder(header, 4);
        assertEquals("Second", ((TextView) header.itemView.findViewById(R.id.section_header)).getText().toString());

        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(sections);
        TestSupport.layout(list);
        StickyHeaderDecoration sticky = new StickyHeaderDecoration(sections);
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        sticky.onDrawOver(canvas, list, new RecyclerView.State());
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(5, 0);
        TestSupport.layout(list);
        sticky.onDrawOver(canvas, list, new RecyclerView.State());
        assertEquals(Arrays.asList(0, 4), drawnHeaders);
    }
}
