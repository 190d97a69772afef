/*
 * Lets the user keep a list of custom stations. onCreate loads the saved list through
 * AppPreferences and RadioUtils into customStations, which it gives to a CustomStationsAdapter2
 * shown in a RecyclerView with drag support from an ItemTouchHelper. Tapping a row or the add menu
 * item opens a CustomStationBottomSheetDialog, whose onCustomStationAdded and
 * onCustomStationUpdated callbacks forward to the adapter. When no saved list is found, an
 * empty-state overlay and a step-by-step tutorial of the toolbar actions appear. Leaving by back
 * or up always sets RESULT_OK.
 */
package am.radiogr;

import am.radiogr.fragments.CustomStationBottomSheetDialog;
import am.radiogr.models.CustomStation;
import am.radiogr.storage2.AppPreferences;
import am.radiogr.ui.adapters.CustomStationsAdapter2;
import am.radiogr.util.RadioUtils;
import am.radiogr.widget.touch.AdapterItemTouchCallback;
import am.radiogr.widget.touch.NavigableActivityListener;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

import java.util.ArrayList;
import java.util.List;

public class AddStationActivity extends AppCompatActivity implements CustomStationBottomSheetDialog.Callbacks, NavigableActivityListener {

    private Toolbar toolbar;
    private RecyclerView recyclerView;

    /**
     * Passed to the adapter in onCreate and searched by uuid on row clicks; it is null until
     * onCreate runs, which onPrepareOptionsMenu checks for.
     */
    private List<CustomStation> customStations;
    private CustomStationsAdapter2 customStationsAdapter;

    /**
     * Set in onCreate; startDrag depends on it being attached by then.
     */
    private ItemTouchHelper itemTouchHelper;

    /**
     * Shown when no saved list is found, hidden again once a station is added.
     */
    private View noStationsOverlay;

    /**
     * Non-null once the tutorial is built, which keeps showTutorial to one run per activity
     * instance.
     */
    private TapTargetSequence tutorialSequence;


    /**
     * Builds and starts four tutorial steps: the add button, then three steps anchored to the
     * toolbar overflow for sorting, manual ordering and removing. All steps share colours, text
     * sizes and typeface; the last two have no shadow and a target radius of 0.
     */
    private void showTutorial() {
        if (tutorialSequence != null) {
            return;
        }

        tutorialSequence = new TapTargetSequence(this);

        // Needs a toolbar menu that holds R.id.action_add; onCreate inflates one into the toolbar
        // before calling this.
        TapTarget addStation = TapTarget.forToolbarMenuItem(toolbar, R.id.action_add,
                getString(R.string.add_a_station), getString(R.string.add_a_station_description));
        addStation.outerCircleColor(R.color.tutorial_circle_color);
        addStation.outerCircleAlpha(0.96f);
        addStation.targetCircleColor(R.color.theme_card_color);
        addStation.titleTextSize(22);
        addStation.titleTextColor(R.color.white);
        addStation.descriptionTextSize(18);
        addStation.descriptionTextColor(R.color.white);
        addStation.descriptionTextAlpha(0.8f);
        addStation.textTypeface(Typeface.SANS_SERIF);
        addStation.drawShadow(true);
        addStation.cancelable(true);
        addStation.tintTarget(true);
        addStation.transparentTarget(false);
        addStation.targetRadius(20);

        // The remaining steps all point at the same overflow button and differ only in their text.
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
        tutorialSequence.targets(new TapTarget[]{addStation, addAutoSort, addManualSort, addRemoveStations});
        // All three callbacks are empty, so finishing stores nothing and the tutorial runs again
        // whenever onCreate finds no saved list.
        tutorialSequence.listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {

            }

            @Override
            public void onSequenceCanceled(TapTarget tutorialTarget) {

            }

            @Override
            public void onSequenceStep(TapTarget tutorialTarget, boolean targetClicked) {

            }
        });
        // Dismissing one target moves on to the next instead of ending the whole sequence.
        tutorialSequence.continueOnCancel(true);
        tutorialSequence.start();
    }


    /**
     * Does nothing before the adapter exists; otherwise it adds the station, hides the empty
     * overlay and invalidates the menu so onPrepareOptionsMenu runs again against the larger list.
     */
    @Override
    public void onCustomStationAdded(CustomStation station) {
        if (customStationsAdapter != null) {
            customStationsAdapter.addStation(station);
            noStationsOverlay.setVisibility(View.GONE);
            invalidateOptionsMenu();
        }
    }

    /**
     * Called by the adapter, which receives this activity as its NavigableActivityListener, to
     * begin dragging a row.
     */
    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onCustomStationUpdated(CustomStation station) {
        if (customStationsAdapter != null) {
            customStationsAdapter.updateStation(station);
        }
    }

    /**
     * The result is set before super finishes the activity, because the caller receives it when
     * the activity finishes.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_station);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Puts R.id.action_add into the toolbar during onCreate, so showTutorial can anchor a
        // target to it before onCreateOptionsMenu has run.
        toolbar.inflateMenu(R.menu.add_station_menu);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.custom_stations);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        noStationsOverlay = findViewById(R.id.no_custom_stations_overlay);

        // Only a null result counts as nothing saved: an empty list is created for the adapter,
        // the tutorial starts and the overlay shows. A non-null list, even an empty one, hides the
        // overlay and skips the tutorial.
        customStations = RadioUtils.parseStationList(AppPreferences.getCustomStations(this));
        if (customStations == null) {
            customStations = new ArrayList<>();
            showTutorial();
            noStationsOverlay.setVisibility(View.VISIBLE);
        } else {
            noStationsOverlay.setVisibility(View.GONE);
        }

        // Row clicks arrive as a uuid. The loop does not stop at the first match, so with
        // duplicate uuids the last one wins, and an unknown uuid opens no dialog.
        customStationsAdapter = new CustomStationsAdapter2(this, customStations, new CustomStationsAdapter2.OnCustomStationClickListener() {
            @Override
            public void onItemClick(String stationUuid) {
                CustomStation station = null;
                for (CustomStation s : customStations) {
                    if (s.getUuid().equals(stationUuid)) {
                        station = s;
                    }
                }

                if (station != null) {
                    // Prefills the dialog with the station's uuid, name and stream URL; the add
                    // action uses the same fragment tag.
                    CustomStationBottomSheetDialog dialog = CustomStationBottomSheetDialog.newInstance(station.getUuid(),
                            station.getName(), station.getStreamUrl());
                    dialog.show(getSupportFragmentManager(), "CUSTOM_STATION_FRAGMENT");
                }
            }
        }, this);

        recyclerView = findViewById(R.id.recycler_view_custom_stations);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(customStationsAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The touch callback wraps the adapter, and the helper attached here is the one that
        // startDrag drives.
        AdapterItemTouchCallback itemTouchCallback = new AdapterItemTouchCallback(customStationsAdapter);
        itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_station_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_add) {
            // A blank dialog is used for entering a new station.
            CustomStationBottomSheetDialog dialog = CustomStationBottomSheetDialog.newEmptyInstance();
            dialog.show(getSupportFragmentManager(), "CUSTOM_STATION_FRAGMENT");
            return true;
        }

        if (id == R.id.action_sort_alphabetically) {
            // Alphabetical sorting is left entirely to the adapter's resetOrder.
            customStationsAdapter.resetOrder();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Turns sorting off while the list is empty. After onCustomStationAdded invalidates the
        // menu, this check runs again against the new size.
        if (customStations == null || customStations.size() == 0) {
            menu.findItem(R.id.action_sort_alphabetically).setEnabled(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Up goes through onBackPressed so that it sets the same RESULT_OK.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

}
