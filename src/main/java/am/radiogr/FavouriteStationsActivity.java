/*
 * Shows the stored stations, ordered by favourites, in a list that can be reordered, and re-sorts
 * them by name or by country from the menu. onCreate loads the list from StationRepository; if the
 * list is empty it shows a toast and closes, and otherwise it connects a FavouriteStationsAdapter2
 * to a RecyclerView whose ItemTouchHelper receives drags through startDrag. A tutorial of the
 * overflow actions appears until a flag in the default shared preferences records that it was
 * finished once. Back and up both set RESULT_OK.
 */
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

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

import java.util.List;

public class FavouriteStationsActivity extends AppCompatActivity implements NavigableActivityListener {

    private Toolbar toolbar;
    private RecyclerView recyclerView;

    private FavouriteStationsAdapter2 favouritesAdapter;

    /**
     * Assigned only when onCreate finds stations; startDrag relies on that.
     */
    private ItemTouchHelper itemTouchHelper;

    /**
     * Non-null once built, so showTutorial sets the sequence up at most once per activity
     * instance.
     */
    private TapTargetSequence tutorialSequence;


    /**
     * Builds three steps, all anchored to the toolbar overflow, for sorting, manual ordering and
     * removing, with shared colours, sizes and typeface. The last two have no shadow and a target
     * radius of 0.
     */
    private void showTutorial() {
        if (tutorialSequence != null) {
            return;
        }

        tutorialSequence = new TapTargetSequence(this);

        TapTarget addAutoSort = TapTarget.forToolbarOverflow(toolbar,
                getString(R.string.tutorial), getString(R.string.tutorial_auto_sort_description));
        addAutoSort.outerCircleColor(R.color.tutorial_circle_color);
        addAutoSort.outerCircleAlpha(0.96f);
        addAutoSort.targetCircleColor(R.color.theme_card_color);
        addAutoSort.titleTextSize(22);
        addAutoSort.titleTextColor(R.color.white);
        addAutoSort.descriptionTextSize(18);
        addAutoSort.descriptionTextColor(R.color.white);
        addAutoSort.descriptionTextAlpha(0.8f);
        addAutoSort.textTypeface(Typeface.SANS_SERIF);
        addAutoSort.drawShadow(true);
        addAutoSort.cancelable(true);
        addAutoSort.tintTarget(true);
        addAutoSort.transparentTarget(false);
        addAutoSort.targetRadius(20);

        TapTarget addManualSort = TapTarget.forToolbarOverflow(toolbar,
                getString(R.string.tutorial_sort_stations),
                getString(R.string.tutorial_manual_sort_description));
        addManualSort.outerCircleColor(R.color.tutorial_circle_color);
        addManualSort.outerCircleAlpha(0.96f);
        addManualSort.targetCircleColor(R.color.theme_card_color);
        addManualSort.titleTextSize(22);
        addManualSort.titleTextColor(R.color.white);
        addManualSort.descriptionTextSize(18);
        addManualSort.descriptionTextColor(R.color.white);
        addManualSort.descriptionTextAlpha(0.8f);
        addManualSort.textTypeface(Typeface.SANS_SERIF);
        addManualSort.drawShadow(false);
        addManualSort.cancelable(true);
        addManualSort.tintTarget(true);
        addManualSort.transparentTarget(false);
        addManualSort.targetRadius(0);

        TapTarget addRemoveStations = TapTarget.forToolbarOverflow(toolbar,
                getString(R.string.tutorial_removing_stations),
                getString(R.string.tutorial_removing_stations_description));
        addRemoveStations.outerCircleColor(R.color.tutorial_circle_color);
        addRemoveStations.outerCircleAlpha(0.96f);
        addRemoveStations.targetCircleColor(R.color.theme_card_color);
        addRemoveStations.titleTextSize(22);
        addRemoveStations.titleTextColor(R.color.white);
        addRemoveStations.descriptionTextSize(18);
        addRemoveStations.descriptionTextColor(R.color.white);
        addRemoveStations.descriptionTextAlpha(0.8f);
        addRemoveStations.textTypeface(Typeface.SANS_SERIF);
        addRemoveStations.drawShadow(false);
        addRemoveStations.cancelable(true);
        addRemoveStations.tintTarget(true);
        addRemoveStations.transparentTarget(false);
        addRemoveStations.targetRadius(0);

        // Steps are shown in the order of this array.
        tutorialSequence.targets(new TapTarget[]{addAutoSort, addManualSort, addRemoveStations});
        tutorialSequence.listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {
                // Finishing the sequence clears SHOW_FAVOURITE_STATIONS_TUTORIAL, which onCreate
                // reads with a default of true, so the tutorial shows on each launch until it has
                // been finished once.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FavouriteStationsActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("SHOW_FAVOURITE_STATIONS_TUTORIAL", false);
                editor.apply();
            }

            @Override
            public void onSequenceCanceled(TapTarget tutorialTarget) {

            }

            @Override
            public void onSequenceStep(TapTarget tutorialTarget, boolean targetClicked) {

            }
        });
        // Dismissing a target moves on to the next one instead of ending the sequence.
        tutorialSequence.continueOnCancel(true);
        tutorialSequence.start();
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        // The adapter calls this, because it receives this activity as its
        // NavigableActivityListener.
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onBackPressed() {
        // Set before super finishes the activity, so the caller receives RESULT_OK.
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
            getSupportActionBar().setTitle(R.string.favourite_stations);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        List<Station> stations = StationRepository.getStationsOrderedByFavorites(this);
        // If the result is null or empty, a toast appears and the activity finishes. The adapter,
        // recycler view and touch helper are built only when there is at least one station.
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

        // Because the preference defaults to true, the tutorial shows on a fresh install.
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

        // Each sort loads the list again from the repository in favourites order, sorts it in
        // place with Sorter, and replaces the adapter's stations. The new order is built from the
        // repository, not from the rows on screen.
        if (id == R.id.action_sort_alphabetically) {
            List<Station> stations = StationRepository.getStationsOrderedByFavorites(this);
            Sorter.sortStationsByName(stations);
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
        // Sets the result here and again inside onBackPressed before the activity finishes.
        setResult(RESULT_OK);
        onBackPressed();
        return true;
    }

}
