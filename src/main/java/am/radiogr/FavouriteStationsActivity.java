package am.radiogr;

import am.radiogr.db.models.Station;
import am.radiogr.dao.StationRepository;
import am.radiogr.ui.adapters.FavouriteStationsAdapter2;
import am.radiogr.util.Sorter;
import am.radiogr.widget.touch.AdapterItemTouchCallback;
import am.radiogr.widget.touch.NavigableActivityListener;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import d.a.a.c_2;
import d.a.a.d_2;

import java.util.List;

/**
 * Lets the user reorder favourite stations by dragging or through one of two sort actions.
 */
public class FavouriteStationsActivity extends AppCompatActivity implements NavigableActivityListener {

    private Toolbar toolbar;
    private RecyclerView recyclerView;

    private FavouriteStationsAdapter2 favouritesAdapter;

    private ItemTouchHelper itemTouchHelper;

    private d_2 tutorialSequence;


    /**
     * Same tutorial as the custom stations screen but without the add step. Each step uses the
     * same settings as there.
     */
    private void showTutorial() {
        if (tutorialSequence != null) {
            return;
        }

        tutorialSequence = new d_2(this);

        c_2 addAutoSort = c_2.a(toolbar,
                getString(R.string.tutorial), getString(R.string.tutorial_auto_sort_description));
        addAutoSort.c(R.color.tutorial_circle_color);
        addAutoSort.b(0.96f);
        addAutoSort.d(R.color.theme_card_color);
        addAutoSort.g(22);
        addAutoSort.f(R.color.white);
        addAutoSort.b(18);
        addAutoSort.a(R.color.white);
        addAutoSort.a(0.8f);
        addAutoSort.a(Typeface.SANS_SERIF);
        addAutoSort.b(true);
        addAutoSort.a(true);
        addAutoSort.c(true);
        addAutoSort.d(false);
        addAutoSort.e(20);

        c_2 addManualSort = c_2.a(toolbar,
                getString(R.string.tutorial_sort_stations),
                getString(R.string.tutorial_manual_sort_description));
        addManualSort.c(R.color.tutorial_circle_color);
        addManualSort.b(0.96f);
        addManualSort.d(R.color.theme_card_color);
        addManualSort.g(22);
        addManualSort.f(R.color.white);
        addManualSort.b(18);
        addManualSort.a(R.color.white);
        addManualSort.a(0.8f);
        addManualSort.a(Typeface.SANS_SERIF);
        addManualSort.b(false);
        addManualSort.a(true);
        addManualSort.c(true);
        addManualSort.d(false);
        addManualSort.e(0);

        c_2 addRemoveStations = c_2.a(toolbar,
                getString(R.string.tutorial_removing_stations),
                getString(R.string.tutorial_removing_stations_description));
        addRemoveStations.c(R.color.tutorial_circle_color);
        addRemoveStations.b(0.96f);
        addRemoveStations.d(R.color.theme_card_color);
        addRemoveStations.g(22);
        addRemoveStations.f(R.color.white);
        addRemoveStations.b(18);
        addRemoveStations.a(R.color.white);
        addRemoveStations.a(0.8f);
        addRemoveStations.a(Typeface.SANS_SERIF);
        addRemoveStations.b(false);
        addRemoveStations.a(true);
        addRemoveStations.c(true);
        addRemoveStations.d(false);
        addRemoveStations.e(0);

        tutorialSequence.a(new c_2[]{addAutoSort, addManualSort, addRemoveStations});
        // This callback is the only place the "SHOW_FAVOURITE_STATIONS_TUTORIAL" flag is cleared.
        // Until the sequence invokes it, the tutorial reappears on each launch. apply() writes
        // asynchronously.
        tutorialSequence.a(new d_2.b_2() {
            @Override
            public void a() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FavouriteStationsActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("SHOW_FAVOURITE_STATIONS_TUTORIAL", false);
                editor.apply();
            }

            @Override
            public void a(c_2 tutorialTarget) {

            }

            @Override
            public void a(c_2 tutorialTarget, boolean b) {

            }
        });
        tutorialSequence.a(true);
        tutorialSequence.b();
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.b(viewHolder);
    }

    /**
     * The result is set before super so the caller gets RESULT_OK on every exit.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourite_stations);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().a(R.string.favourite_stations);
            getSupportActionBar().d(true);
            getSupportActionBar().e(true);
        }

        // With no stations the screen shows a toast and finishes. The adapter, recyclerView and
        // itemTouchHelper then stay null, so startDrag and the sort actions rely on the non-empty
        // branch.
        List<Station> stations = StationRepository.getStationsOrderedByFavorites(this);
        if (stations != null && stations.size() > 0) {
            favouritesAdapter = new FavouriteStationsAdapter2(this, stations, this);

            recyclerView = findViewById(R.id.recycler_view_favourites);
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(favouritesAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            AdapterItemTouchCallback itemTouchCallback = new AdapterItemTouchCallback(favouritesAdapter);
            itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
            itemTouchHelper.attachToRecyclerView(recyclerView);

        } else {
            Toast.makeText(this, R.string.no_stations, Toast.LENGTH_LONG).show();
            finish();
        }

        // The default is true, so the tutorial shows on first launch.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showFavouriteStationsTutorial = prefs.getBoolean("SHOW_FAVOURITE_STATIONS_TUTORIAL", true);
        if (showFavouriteStationsTutorial) {
            showTutorial();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.favourite_stations_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_sort_alphabetically) {
            // Each sort starts from the repository's favourites order, not from the order
            // currently on screen, so earlier drags do not affect the result.
            List<Station> stations = StationRepository.getStationsOrderedByFavorites(this);
            Sorter.sortAlphabetically(stations);
            favouritesAdapter.setStations(stations);
            return true;
        } else if (id == R.id.action_sort_by_country) {
            List<Station> stations = StationRepository.getStationsOrderedByFavorites(this);
            Sorter.sortByCountry(stations);
            favouritesAdapter.setStations(stations);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // onBackPressed sets the same result again before finishing.
        setResult(RESULT_OK);
        onBackPressed();
        return true;
    }

}
