/*
 * Hosts the radio app's main screen: a four-tab pager, a search bar and a bottom-sheet player that
 * follows either the local media service or a Cast receiver. Device playback state arrives through
 * MediaBrowserListener, and Cast status through the RemoteMediaClient callback; both are rendered
 * by PlayerControls, whose playerMode decides which source the panel and the play/stop button
 * follow. Station choices from fragments go to prepareFromMediaId on the device or to playOnCast.
 * onCreate builds the views, playerControls and the media connection first; onStart and onStop
 * connect and disconnect the service, and onResume and onPause attach and detach the Cast
 * listeners. Billing, Firebase auth, analytics and remote config are started once in onCreate.
 */
package am.radiogr;

import am.radiogr.core.BrowseSection;
import am.radiogr.core.PlaybackTarget;
import am.radiogr.core.media.MediaConnection;
import am.radiogr.customtabs.CustomTabsFallback;
import am.radiogr.customtabs.CustomTabsHelper;
import am.radiogr.dao.StationRepository;
import am.radiogr.db.models.Station;
import am.radiogr.firestore.collections.users.GetUser;
import am.radiogr.firestore.collections.users.custom_objects.User;
import am.radiogr.fragments.AccountFragment;
import am.radiogr.fragments.AlarmDialogFragment;
import am.radiogr.fragments.BrowseGenreFragment;
import am.radiogr.fragments.BrowseLocationClusterFragment;
import am.radiogr.fragments.BrowseOtherGenreFragment;
import am.radiogr.fragments.CountrySelectorDialogFragment;
import am.radiogr.fragments.FavouritesTabFragment;
import am.radiogr.fragments.HomeTabFragment;
import am.radiogr.fragments.MapTabFragment;
import am.radiogr.fragments.PremiumUpgradeConfirmationFragment;
import am.radiogr.fragments.SearchResultsFragment;
import am.radiogr.fragments.SleepTimerDialogFragment;
import am.radiogr.fragments.StationsTabFragment;
import am.radiogr.mediasession.service.RadioService;
import am.radiogr.mediasession.service.browse.MediaIds;
import am.radiogr.models.Country;
import am.radiogr.models.CustomStation;
import am.radiogr.storage2.AppPreferences;
import am.radiogr.storage.IdTitlePair;
import am.radiogr.reporting.StationReporter;
import am.radiogr.ui.adapters.QueueAdapter;
import am.radiogr.update.RemoteUpdateChecker;
import am.radiogr.util.RadioUtils;
import am.radiogr.widget.PulsatorView;
import am.radiogr.widget.bottomsheet.LockableBottomSheetBehavior;
import am.radiogr.widget.search_view.SearchViewLayout;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Implements each fragment's Callbacks interface, so tabs, dialogs and bottom sheets drive
 * playback, sign-in, billing and navigation through this activity rather than talking to each
 * other.
 */
public class MainActivity extends AppCompatActivity
        implements
        HomeTabFragment.Callbacks,
        FavouritesTabFragment.Callbacks,
        MapTabFragment.Callbacks,
        StationsTabFragment.Callbacks,
        BrowseGenreFragment.Callbacks,
        SearchResultsFragment.Callbacks,
        BrowseOtherGenreFragment.Callbacks,
        BrowseLocationClusterFragment.Callbacks,
        CountrySelectorDialogFragment.Callbacks,
        AccountFragment.Callbacks,
        SleepTimerDialogFragment.Callbacks,
        PremiumUpgradeConfirmationFragment.Callbacks,
        StationReporter.ReportListener,
        MoPubInterstitial.InterstitialAdListener {

    /**
     * Connection to RadioService. getTransportControls() and getMediaController() can return null,
     * so every caller checks them before sending a command.
     */
    private MediaConnection mediaBrowser;

    // Cast
    private MediaRouteButton castButton;
    /**
     * The Cast client and the callback registered on it are always replaced together, so onPause
     * and switchToCast can unregister exactly the callback that was added.
     */
    private RemoteMediaClient remoteMediaClient;
    private RemoteMediaClient.Callback remoteMediaClientCallback;
    private CastContext castContext;
    /**
     * Created once as fields so that setupCast adds, and onPause removes, the same listener
     * instances; removal only works with the identical object.
     */
    private final CastStateListener castStateListener = new CastStateChangeListener();
    private final SessionManagerListener sessionManagerListener = new CastSessionListener();
    private SessionManager sessionManager;
    /**
     * Written by CastStateChangeListener and by setupCast; setupCast reads it straight after
     * fetching to choose the button visibility and the player mode.
     */
    private int castState = 1; // no devices available
    /**
     * Read by showPlaying to name the receiver in the casting text; while it is null, the generic
     * Chromecast string is used instead.
     */
    private String castDeviceName;

    // Billing
    private BillingClient billingClient;
    /**
     * Receives the outcome of launchBillingFlow. Only response code 0 with a non-null list passes
     * each purchase to handlePurchase; any other result changes no state.
     */
    private PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            int responseCode = billingResult.getResponseCode();
            if (responseCode == 0 && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else {
                billingResult.getResponseCode();
            }
        }
    };

    // Firebase
    private FirebaseAuth firebaseAuth;
    private FirebaseAnalytics analytics;
    private FirebaseRemoteConfig remoteConfig;

    // MoPub
    private long advertInterval;
    private MoPubInterstitial interstitial;

    /**
     * Read from the STATION_ID extra in onCreate and played in onControllerConnected, because
     * playing needs a connected controller; it is cleared after use so a later reconnect does not
     * replay it.
     */
    private String pendingStationId; // Broadcast/notification clicked
    /**
     * Voice-search extras kept until a connection is up; they are cleared only once transport
     * controls exist, so a connect without controls leaves them for the next
     * onControllerConnected.
     */
    private Bundle pendingExtras; // pending extras from search command

    /**
     * Last device playback state, updated only while in DEVICE mode and null until the first
     * callback. updateMetadata re-renders from it, and setSleepTimer treats null as not playing.
     */
    private PlaybackStateCompat playbackState;

    private AppBarLayout appBar;
    public SearchViewLayout searchView;
    /**
     * Results fragment handed to the search view in setUp; every text change is forwarded to its
     * searchStations, and its load callback enables typing.
     */
    private SearchResultsFragment searchFilter;

    private TabLayout tabLayout;
    /**
     * Gives access to the tab fragments, so queue, billing, sign-in and activity-result events can
     * reload Home or Favourites content.
     */
    private PagerAdapter pagerAdapter;

    /**
     * May be a LockableBottomSheetBehavior; in that case it is locked whenever there is no queue
     * or the player is casting, and unlocked only by updateQueue.
     */
    private BottomSheetBehavior<View> bottomSheet;
    private PlayerControls playerControls;
    /**
     * Non-null once the main tutorial has started, which keeps showMainTutorial from running it
     * twice in the same activity instance.
     */
    private TapTargetSequence tutorialSequence;
    /**
     * Its visibility follows the service's sleep timer: shown when COMMAND_GET_SLEEP_TIMER reports
     * time remaining and hidden when a timer is cancelled or reported as zero.
     */
    private FloatingActionButton sleepTimerButton;

    /**
     * Receiver that listens for changes in the status of the connected Cast device.
     */
    private class CastStateChangeListener implements CastStateListener {
        @Override
        public void onCastStateChanged(int newStatus) {
            // Only the no-devices and connected states change the player mode. The not-connected
            // and connecting states just show the route button and leave the mode to the session
            // callbacks, which switch when a session actually starts, resumes or ends.
            switch (newStatus) {
                case 1: // no devices available
                    castState = 1;
                    castButton.setVisibility(View.GONE);
                    playerControls.setPlayerMode(PlaybackTarget.DEVICE);
                    break;
                case 2: // not connected
                    castState = 2;
                    castButton.setVisibility(View.VISIBLE);
                    break;
                case 3: // connecting
                    castState = 3;
                    castButton.setVisibility(View.VISIBLE);
                    break;
                case 4: // connected
                    playerControls.setPlayerMode(PlaybackTarget.CAST);
                    castState = 4;
                    castButton.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Listeners for changes in the state of a cast session after it has been started.
     */
    private class CastSessionListener implements SessionManagerListener<CastSession> {

        /**
         * Used when a session ends or fails to start or resume. showStopped resets the panel to
         * the app defaults and locks the sheet, because local playback is not restarted here.
         */
        private void switchToDevice() {
            playerControls.setPlayerMode(PlaybackTarget.DEVICE);
            playerControls.showStopped();
        }

        /**
         * Stops local playback first so that audio does not keep playing on the phone, then
         * attaches a status callback to the session's client so that updateFromCastStatus keeps
         * the panel in sync with the receiver.
         */
        private void switchToCast(CastSession session) {
            playerControls.setPlayerMode(PlaybackTarget.CAST);
            if (mediaBrowser != null && mediaBrowser.getTransportControls() != null)
                mediaBrowser.getTransportControls().stop();
            if (session.getRemoteMediaClient() != null) {
                // the callback that onResume may have registered goes first, so only one follows
                if (remoteMediaClient != null && remoteMediaClientCallback != null)
                    remoteMediaClient.unregisterCallback(remoteMediaClientCallback);
                // The client is taken from the session each time, because a started or resumed
                // session can bring a different client from the one setupCast stored.
                remoteMediaClient = session.getRemoteMediaClient();
                remoteMediaClientCallback = createRemoteCallback(remoteMediaClient);
                remoteMediaClient.registerCallback(remoteMediaClientCallback);
            }
            if (session.getCastDevice() != null) {
                // store device name so we can retrieve it if metadata == null
                castDeviceName = session.getCastDevice().getFriendlyName();
            }
            // finally update our PlayerControls
            playerControls.showReadyToCast();
        }

        @Override
        public void onSessionStarting(CastSession session) {

        }

        @Override
        public void onSessionEnding(CastSession session) {

        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            switchToDevice();
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {

        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            // Resumed and newly started sessions both go through switchToCast, so a session picked
            // up again after the app returns gets the same wiring as a fresh one.
            switchToCast(session);
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
            switchToDevice();
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            switchToCast(session);
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            switchToDevice();
        }

        @Override
        public void onSessionSuspended(CastSession session, int error) {

        }
    }


    /**
     * Owns the bottom-sheet player views and renders them from whichever source is active. station
     * is shared by both modes, while mediaMetadata comes only from the local session. The show*
     * methods each set the icons, spinner, pulse and texts for one playback state.
     */
    private class PlayerControls {

        /**
         * Starts as DEVICE and is changed only through setPlayerMode, by the Cast listeners and
         * setupCast.
         */
        private PlaybackTarget playerMode;
        /**
         * Last metadata from the local session. The device branches of the show* methods take the
         * name, title and logo URL from it and draw nothing from the station fields when it is
         * null.
         */
        private MediaMetadataCompat mediaMetadata;
        /**
         * Current station for both modes. It is set from device metadata, from a cast item's id,
         * or by playOnCast.
         */
        private Station station;

        private ProgressBar progressBar;
        private TextView stationNameView;
        private TextView stationInfoView;
        private ImageView stationLogoView;
        private RecyclerView queueRecycler;
        private TextView alarmButton;
        private TextView sleepTimerView;

        private PulsatorView pulsator;
        private View bottomSheetIndicator;

        private View routeButtonContainer;
        private View playStopContainer;
        private ImageButton playStopButton;

        PlayerControls() {
            playerMode = PlaybackTarget.DEVICE;
            mediaMetadata = null;
            station = null;

            progressBar = findViewById(R.id.progress_bar);
            pulsator = findViewById(R.id.pulsator);
            bottomSheetIndicator = findViewById(R.id.bottom_sheet_tab_indicator);

            routeButtonContainer = findViewById(R.id.media_route_button_container);
            playStopContainer = findViewById(R.id.button_play_stop_container);
            playStopButton = findViewById(R.id.button_play_stop);
            // In DEVICE mode the tap is decided from the controller's live state: anything other
            // than playing or buffering calls play, so stopped, paused, error and none all start
            // playback. In CAST mode a playing client is paused; otherwise the current station is
            // loaded again through playOnCast.
            playStopButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Nothing happens in DEVICE mode until the controller has reported at
                            // least one playback state.
                            if (playerMode == PlaybackTarget.DEVICE) {
                                if (mediaBrowser.getTransportControls() != null && mediaBrowser.getMediaController() != null &&
                                        mediaBrowser.getMediaController().getPlaybackState() != null) {
                                    int state = mediaBrowser.getMediaController().getPlaybackState().getState();
                                    if (state != PlaybackStateCompat.STATE_PLAYING &&
                                            state != PlaybackStateCompat.STATE_BUFFERING) {

                                        mediaBrowser.getTransportControls().play();
                                    } else {
                                        mediaBrowser.getTransportControls().pause();
                                    }
                                }
                            } else if (playerMode == PlaybackTarget.CAST) {
                                if (remoteMediaClient != null) {
                                    if (remoteMediaClient.isPlaying()) {
                                        pauseCastPlayback();
                                    } else {
                                        if (station != null) {
                                            getActivity().playOnCast(station);
                                        }
                                    }
                                }
                            }
                        }
                    }
            );
            stationNameView = findViewById(R.id.station_name);
            stationInfoView = findViewById(R.id.station_info);
            stationLogoView = findViewById(R.id.station_logo);
            queueRecycler = findViewById(R.id.recycler_view_queue);

            // Horizontal queue strip. The LinearSnapHelper makes a fling settle on a single item
            // instead of stopping between items.
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(MainActivity.this, LinearLayoutManager.HORIZONTAL, false);
            queueRecycler.setLayoutManager(layoutManager);

            LinearSnapHelper snapHelper = new LinearSnapHelper();
            snapHelper.attachToRecyclerView(queueRecycler);
            // Declares that the strip's size does not depend on adapter contents, so adapter
            // changes in updateQueue do not force the RecyclerView to measure itself again.
            queueRecycler.setHasFixedSize(true);

            alarmButton = findViewById(R.id.text_view_btn_alarm);
            sleepTimerView = findViewById(R.id.text_view_btn_sleep_timer);

            alarmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The alarm needs a station id to play, so the button does nothing before a
                    // station is known.
                    if (station != null)
                        getActivity().showAlarmDialog(station.getId());
                }
            });

            sleepTimerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSleepTimerDialog();
                }
            });
        }

        /**
         * Also rebuilds the queue strip in DEVICE mode, because the queue is read from the local
         * media session and does not exist while casting.
         */
        private void setStation(Station s) {
            // Another station closes the search box; a new title of the one shown leaves it open
            if (s != null && getPlayerMode() == PlaybackTarget.DEVICE && searchView.isExpanded()
                    && (station == null || !s.getId().equals(station.getId()))) {
                searchView.collapse();
            }
            this.station = s;
            if (s != null && getPlayerMode() == PlaybackTarget.DEVICE) {
                updateQueue();
            }
        }

        /**
         * Caches the metadata, resolves the Station from the id that MediaIds.extractValue pulls
         * out of the media id, then re-renders from the last playback state. When the lookup
         * fails, the previous station is kept.
         */
        private void updateMetadata(MediaMetadataCompat metadata) {
            if (metadata == null)
                return;

            // save mediaMetadata for later use
            this.mediaMetadata = metadata;

            if (metadata.getDescription().getMediaId() != null) {
                String mediaId = MediaIds.extractValue(metadata.getDescription().getMediaId());
                if (mediaId != null) {
                    Station s = StationRepository.findStationDetails(MainActivity.this, mediaId);
                    if (s != null) {
                        setStation(s);
                    }
                }
            }

            // STATE_ERROR is skipped here, so a metadata change alone does not show the error
            // snackbar again or send another StationReporter report.
            if (playbackState != null && playbackState.getState() != PlaybackStateCompat.STATE_ERROR) {
                updateFromPlaybackState(playbackState);
            }
        }

        /**
         * Used for errors with a non-zero code. Texts and snackbars depend on mediaMetadata;
         * without it, only the button, spinner and text styles change. Either way, a known station
         * is reported through StationReporter.
         */
        private void showErrorStateFromPlayback(final PlaybackStateCompat state) {
            routeButtonContainer.setVisibility(View.VISIBLE);
            playStopButton.setImageResource(R.drawable.ic_play_circle_filled_white_36dp);
            playStopButton.setEnabled(true);

            progressBar.setVisibility(View.GONE);
            pulsator.stopPulse();
            playStopContainer.setVisibility(View.VISIBLE);
            stationNameView.setEllipsize(TextUtils.TruncateAt.END);
            stationNameView.setSingleLine(true);
            stationInfoView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            stationInfoView.setSingleLine(true);
            stationInfoView.setMarqueeRepeatLimit(-1); // Marquee forever
            stationInfoView.setSelected(true);

            if (mediaMetadata != null) {
                stationNameView.setText(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
                stationInfoView.setText(getString(R.string.unable_to_play_station));
                if (station != null) {
                    // Error codes 401 and 403 get the location message in both the snackbar and
                    // the info line, and no Report action is offered.
                    if (state.getErrorCode() == 401 ||
                            state.getErrorCode() == 403) {
                        Snackbar.make(findViewById(android.R.id.content),
                                getString(R.string.broadcast_location_error),
                                Snackbar.LENGTH_LONG)
                                .show();
                        stationInfoView.setText(getString(R.string.broadcast_location_error));
                    } else {

                        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                                        getString(R.string.unable_to_play_station),
                                        Snackbar.LENGTH_LONG);

                        // Custom stations get no Report action, since the report identifies
                        // catalogue stations by id and name.
                        if (!station.isCustom()) {
                            snackbar.setAction(getString(R.string.action_report),
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {

                                                    // Tapping Report only logs a play_station_report
                                                    // analytics event with id, name and error message,
                                                    // then confirms with a short snackbar; the
                                                    // StationReporter call below runs whether or not it
                                                    // is tapped.
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("id", station.getId());
                                                    bundle.putString("name", station.getName());
                                                    bundle.putString("error", (String) state.getErrorMessage());
                                                    analytics.logEvent("play_station_report", bundle);

                                                    Snackbar.make(findViewById(android.R.id.content),
                                                            getString(R.string.action_report_sent),
                                                            Snackbar.LENGTH_SHORT).show();
                                                }
                                            });
                        }

                        snackbar.show();
                    }
                    // Runs for every coded error on a known station, including the 401 and 403
                    // case.
                    new StationReporter().report(MainActivity.this, station.getId(), station.getStreamUrl());
                }
            }
        }

        /**
         * A null status means nothing is loaded, which is shown as ready to cast. Otherwise the
         * known station is filled in from the cast item first, then the receiver's player state is
         * mapped to a show* method; unknown states leave the panel as it is.
         */
        private void updateFromCastStatus(MediaStatus mediaStatus) {
            if (mediaStatus == null) {
                showReadyToCast();
            } else {
                try {
                    // Reads back the id key written by buildMediaInfo. After reopening the app
                    // during a cast, this is how the panel learns which station is playing.
                    if (remoteMediaClient != null && remoteMediaClient.getCurrentItem() != null) {
                        String stationId = remoteMediaClient.getCurrentItem().getMedia().getMetadata().getString("id");
                        // A station already set locally is not replaced by the receiver's item;
                        // the receiver only fills the gap when station is null.
                        if (stationId != null && station == null) {
                            setStation(StationRepository.findStationDetails(MainActivity.this, stationId));
                        }
                    }
                } catch (NullPointerException e) {
                    // avoid crash if current item is missing
                }
                // Buffering and loading share the spinner view, and idle falls back to
                // showReadyToCast, which inspects the idle reason.
                int state = mediaStatus.getPlayerState();
                switch (state) {
                    case MediaStatus.PLAYER_STATE_IDLE:
                        showReadyToCast();
                        break;
                    case MediaStatus.PLAYER_STATE_BUFFERING:
                    case MediaStatus.PLAYER_STATE_LOADING:
                        showBuffering();
                        break;
                    case MediaStatus.PLAYER_STATE_PLAYING:
                        showPlaying();
                        break;
                    case MediaStatus.PLAYER_STATE_PAUSED:
                        showPaused();
                        break;
                    default:
                        break;
                }

            }
        }

        /**
         * Shows the stop icon and spinner, so a tap during buffering pauses in DEVICE mode. The
         * info line says loading in both modes; only the name and logo source differ.
         */
        private void showBuffering() {
            routeButtonContainer.setVisibility(View.VISIBLE);
            playStopButton.setImageResource(R.drawable.ic_stop_circle_filled_white_36dp);
            playStopButton.setEnabled(true);

            progressBar.setVisibility(View.VISIBLE);
            pulsator.stopPulse();
            playStopContainer.setVisibility(View.VISIBLE);
            stationNameView.setEllipsize(TextUtils.TruncateAt.END);
            stationNameView.setSingleLine(true);
            stationInfoView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            stationInfoView.setSingleLine(true);
            stationInfoView.setMarqueeRepeatLimit(-1); // Marquee forever
            stationInfoView.setSelected(true);
            stationInfoView.setText(getString(R.string.loading));

            // Device mode takes name and logo URL from metadata, because the session supplies the
            // artwork URI. Cast mode builds them from the Station id through
            // RadioUtils.getLogoUrl.
            if (playerMode == PlaybackTarget.DEVICE) {
                if (mediaMetadata != null) {
                    stationNameView.setText(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
                    if (station.isCustom()) {
                        stationLogoView.setImageResource(RadioUtils.getCustomLogoResource(station.getName()));
                    } else {
                        String logoUrl = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
                        RequestCreator creator = Picasso.with(MainActivity.this).load(logoUrl);
                        creator.error(R.drawable.placeholder_radio_logo);
                        creator.placeholder(R.drawable.image_placeholder);
                        creator.into(stationLogoView);
                    }
                }
            } else if (playerMode == PlaybackTarget.CAST) {
                // With no station known yet while casting, only the loading text and spinner are
                // shown.
                if (station != null) {
                    stationNameView.setText(station.getName());
                    if (station.isCustom()) {
                        stationLogoView.setImageResource(RadioUtils.getCustomLogoResource(station.getName()));
                    } else {
                        String logoUrl = RadioUtils.getLogoUrl(station.getId());
                        RequestCreator creator = Picasso.with(MainActivity.this).load(logoUrl);
                        creator.error(R.drawable.placeholder_radio_logo);
                        creator.placeholder(R.drawable.image_placeholder);
                        creator.into(stationLogoView);
                    }
                }
            }
        }

        /**
         * Ignored until a station is known, so state callbacks that arrive before metadata do not
         * draw a half-filled panel. States without a case, such as none or connecting, leave the
         * panel unchanged.
         */
        private void updateFromPlaybackState(PlaybackStateCompat state) {
            if (station != null) {
                switch (state.getState()) {
                    case PlaybackStateCompat.STATE_STOPPED:
                        showStopped();
                        break;
                    case PlaybackStateCompat.STATE_BUFFERING:
                        showBuffering();
                        break;
                    case PlaybackStateCompat.STATE_ERROR:
                        // The error code decides the path: a non-zero code gets the coded handling
                        // with location messages, while code 0 gets the generic failure view.
                        if (state.getErrorCode() != 0) {
                            showErrorStateFromPlayback(state);
                        } else {
                            showPlaybackError();
                        }
                        break;
                    case PlaybackStateCompat.STATE_PAUSED:
                        showPaused();
                        break;
                    case PlaybackStateCompat.STATE_PLAYING:
                        showPlaying();
                        break;
                    default:
                        break;
                }
            }
        }

        /* STATE_ERROR */
        private void showPlaybackError() {
            // Unlike the coded path, this falls back to the Station's name and logo when metadata
            // is missing, and it reports with the literal error text "null".
            routeButtonContainer.setVisibility(View.VISIBLE);
            playStopButton.setImageResource(R.drawable.ic_play_circle_filled_white_36dp);
            playStopButton.setEnabled(true);

            progressBar.setVisibility(View.GONE);
            pulsator.stopPulse();
            playStopContainer.setVisibility(View.VISIBLE);

            // Display station name and logo or empty placeholders if metadata == null
            if (mediaMetadata != null) {
                stationNameView.setText(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
                if (station.isCustom()) {
                    stationLogoView.setImageResource(RadioUtils.getCustomLogoResource(station.getName()));
                } else {
                    String logoUrl = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
                    RequestCreator creator = Picasso.with(MainActivity.this).load(logoUrl);
                    creator.error(R.drawable.placeholder_radio_logo);
                    creator.placeholder(R.drawable.image_placeholder);
                    creator.into(stationLogoView);
                }
            } else if (station != null) {
                stationNameView.setText(station.getName());
                if (station.isCustom()) {
                    stationLogoView.setImageResource(RadioUtils.getCustomLogoResource(station.getName()));
                } else {
                    String logoUrl = RadioUtils.getLogoUrl(station.getId());
                    RequestCreator creator = Picasso.with(MainActivity.this).load(logoUrl);
                    creator.error(R.drawable.placeholder_radio_logo);
                    creator.placeholder(R.drawable.image_placeholder);
                    creator.into(stationLogoView);
                }
            }

            // The failure text is set in every case, even when neither metadata nor station is
            // available to fill the name.
            stationInfoView.setText(getString(R.string.unable_to_play_station));
            if (station != null) {
                Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.unable_to_play_station),
                        Snackbar.LENGTH_LONG);

                if (!station.isCustom()) {
                    snackbar.setAction(getString(R.string.action_report),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    Bundle bundle = new Bundle();
                                    bundle.putString("id", station.getId());
                                    bundle.putString("name", station.getName());
                                    bundle.putString("error", "null");
                                    analytics.logEvent("play_station_report", bundle);

                                    Snackbar.make(findViewById(android.R.id.content),
                                            getString(R.string.action_report_sent),
                                            Snackbar.LENGTH_SHORT).show();
                                }
                            });
                }

                snackbar.show();
                new StationReporter().report(MainActivity.this, station.getId(), station.getStreamUrl());
            }
        }

        /**
         * Reads the receiver's idle reason, so an idle player after an error or after the stream
         * finished says unable to play instead of ready to cast. With no client or no status,
         * idleReason stays 0 and the ready text is shown.
         */
        private void showReadyToCast() {
            int idleReason = 0;
            if (remoteMediaClient != null) {
                if (remoteMediaClient.getMediaStatus() != null) {
                    idleReason = remoteMediaClient.getMediaStatus().getIdleReason();
                }
            }

            stationNameView.setEllipsize(TextUtils.TruncateAt.END);
            stationNameView.setSingleLine(true);
            stationInfoView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            stationInfoView.setSingleLine(true);
            stationInfoView.setMarqueeRepeatLimit(-1); // Marquee forever
            stationInfoView.setSelected(true);
            if (idleReason == MediaStatus.IDLE_REASON_ERROR ||
                    idleReason == MediaStatus.IDLE_REASON_FINISHED) {

                stationInfoView.setText(getString(R.string.unable_to_play_station));
            } else {
                stationInfoView.setText(getString(R.string.ready_to_cast));
            }

            routeButtonContainer.setVisibility(View.VISIBLE);
            // With a station, the play icon loads it again through playOnCast when tapped. Without
            // one, the play control is hidden and the app name and placeholder logo are shown.
            if (station != null) {
                playStopButton.setImageResource(R.drawable.ic_play_circle_filled_white_36dp);
                playStopButton.setEnabled(true);

                progressBar.setVisibility(View.GONE);
                pulsator.stopPulse();
                playStopContainer.setVisibility(View.VISIBLE);
                stationNameView.setText(station.getName());
                if (station.isCustom()) {
                    stationLogoView.setImageResource(RadioUtils.getCustomLogoResource(station.getName()));
                } else {
                    String logoUrl = RadioUtils.getLogoUrl(station.getId());
                    RequestCreator creator = Picasso.with(MainActivity.this).load(logoUrl);
                    creator.error(R.drawable.placeholder_radio_logo);
                    creator.placeholder(R.drawable.image_placeholder);
                    creator.into(stationLogoView);
                }
            } else {
                playStopContainer.setVisibility(View.GONE);
                stationNameView.setText(getString(R.string.app_name));
                stationLogoView.setImageResource(R.drawable.placeholder_radio_logo);
            }
        }

        /**
         * The play icon means a tap resumes on the device, or loads the station again when
         * casting.
         */
        private void showPaused() {
            routeButtonContainer.setVisibility(View.VISIBLE); // just in case
            playStopButton.setImageResource(R.drawable.ic_play_circle_filled_white_36dp);
            playStopButton.setEnabled(true);

            progressBar.setVisibility(View.GONE);
            pulsator.stopPulse();
            playStopContainer.setVisibility(View.VISIBLE);
            stationNameView.setEllipsize(TextUtils.TruncateAt.END);
            stationNameView.setSingleLine(true);
            stationInfoView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            stationInfoView.setSingleLine(true);
            stationInfoView.setMarqueeRepeatLimit(-1); // Marquee forever
            stationInfoView.setSelected(true);

            // A paused device stream is labelled as stopped, while a paused cast is labelled ready
            // to cast, matching the replay-on-tap behaviour in CAST mode.
            if (playerMode == PlaybackTarget.DEVICE) {
                if (mediaMetadata != null) {
                    stationNameView.setText(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
                    stationInfoView.setText(getString(R.string.stopped));
                    if (station.isCustom()) {
                        stationLogoView.setImageResource(RadioUtils.getCustomLogoResource(station.getName()));
                    } else {
                        String logoUrl = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
                        RequestCreator creator = Picasso.with(MainActivity.this).load(logoUrl);
                        creator.error(R.drawable.placeholder_radio_logo);
                        creator.placeholder(R.drawable.image_placeholder);
                        creator.into(stationLogoView);
                    }
                }
            } else if (playerMode == PlaybackTarget.CAST) {
                if (station != null) {
                    stationNameView.setText(station.getName());
                    stationInfoView.setText(getString(R.string.ready_to_cast));
                    if (station.isCustom()) {
                        stationLogoView.setImageResource(RadioUtils.getCustomLogoResource(station.getName()));
                    } else {
                        String logoUrl = RadioUtils.getLogoUrl(station.getId());
                        RequestCreator creator = Picasso.with(MainActivity.this).load(logoUrl);
                        creator.error(R.drawable.placeholder_radio_logo);
                        creator.placeholder(R.drawable.image_placeholder);
                        creator.into(stationLogoView);
                    }
                }
            }
        }

        /**
         * The only state that starts the pulsator; every other show* method stops it.
         */
        private void showPlaying() {
            routeButtonContainer.setVisibility(View.VISIBLE); // just in case
            playStopButton.setImageResource(R.drawable.ic_stop_circle_filled_white_36dp);
            playStopButton.setEnabled(true);

            progressBar.setVisibility(View.GONE);
            // Stopped here and in the other show* methods, so the pulse runs only while playback
            // is actually reported as playing.
            pulsator.startPulse();
            playStopContainer.setVisibility(View.VISIBLE);
            stationNameView.setEllipsize(TextUtils.TruncateAt.END);
            stationNameView.setSingleLine(true);
            stationInfoView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            stationInfoView.setSingleLine(true);
            stationInfoView.setMarqueeRepeatLimit(-1); // Marquee forever
            stationInfoView.setSelected(true);

            if (this.playerMode == PlaybackTarget.DEVICE) {
                if (mediaMetadata != null) {
                    stationNameView.setText(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
                    // The title comes from the session metadata and changes during playback; when
                    // it is absent, the generic now playing text is shown instead.
                    String title = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);

                    if (title != null) {
                        stationInfoView.setText(title);
                    } else {
                        stationInfoView.setText(getString(R.string.now_playing));
                    }

                    if (station.isCustom()) {
                        stationLogoView.setImageResource(RadioUtils.getCustomLogoResource(station.getName()));
                    } else {
                        String logoUrl = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
                        RequestCreator creator = Picasso.with(MainActivity.this).load(logoUrl);
                        creator.error(R.drawable.placeholder_radio_logo);
                        creator.placeholder(R.drawable.image_placeholder);
                        creator.into(stationLogoView);
                    }
                }
            } else if (playerMode == PlaybackTarget.CAST) {
                if (station != null) {
                    stationNameView.setText(station.getName());
                    // castDeviceName is filled when a session starts, resumes or is found in
                    // setupCast; before that, a generic receiver name fills the same format
                    // string.
                    if (castDeviceName != null) {
                        stationInfoView.setText(getString(R.string.casting_to_chromecast, castDeviceName));
                    } else {
                        stationInfoView.setText(getString(R.string.casting_to_chromecast, getString(R.string.chromecast)));
                    }
                    if (station.isCustom()) {
                        stationLogoView.setImageResource(RadioUtils.getCustomLogoResource(station.getName()));
                    } else {
                        String logoUrl = RadioUtils.getLogoUrl(station.getId());
                        RequestCreator creator = Picasso.with(MainActivity.this).load(logoUrl);
                        creator.error(R.drawable.placeholder_radio_logo);
                        creator.placeholder(R.drawable.image_placeholder);
                        creator.into(stationLogoView);
                    }
                }
            }
        }

        /**
         * Resets the panel to the app defaults, collapses an expanded sheet, then locks it and
         * hides its indicator so the user cannot open an empty player.
         */
        private void showStopped() {
            routeButtonContainer.setVisibility(View.VISIBLE); // just in case
            playStopContainer.setVisibility(View.GONE); // just in case
            stationNameView.setText(getString(R.string.app_name));
            stationInfoView.setText(getString(R.string.tap_to_listen));
            stationLogoView.setImageResource(R.drawable.placeholder_radio_logo);
            // The sheet is collapsed before locking, so it is not left expanded while dragging is
            // disabled.
            if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
            if (bottomSheet instanceof LockableBottomSheetBehavior) {
                ((LockableBottomSheetBehavior) bottomSheet).setLocked(true); // set it locked again
            }
            bottomSheetIndicator.setVisibility(View.GONE);
        }

        /**
         * Needs a connected controller. A null queue means nothing is queued, so the sheet is
         * locked and its indicator hidden. With a queue and current metadata, the adapter is
         * rebuilt and the strip scrolled to the playing item; either way, a non-null queue unlocks
         * the sheet.
         */
        private void updateQueue() {
            if (mediaBrowser.getMediaController() != null) {
                List<MediaSessionCompat.QueueItem> queue = mediaBrowser.getMediaController().getQueue();
                // grab the current active tracks from the queue if the queue is valid
                if (queue != null) {
                    // Get current metadata
                    if (mediaMetadata != null) {
                        if (mediaMetadata.getDescription() != null) {
                            if (mediaMetadata.getDescription().getMediaId() != null) {
                                // Items are matched on the value that MediaIds.extractValue pulls
                                // out, not on the full media id, because queue ids and metadata
                                // ids can carry different prefixes for the same station.
                                String metadataId = MediaIds.extractValue(mediaMetadata.getDescription().getMediaId());
                                // find the location of the now playing
                                int queuePosition = 0;
                                // Counts positions until the current id is found, skipping items
                                // whose ids cannot be extracted. Example: queue [A, B, C] with C
                                // current matches at position 2; if nothing matches, the position
                                // ends at the number of items counted.
                                for (MediaSessionCompat.QueueItem item : queue) {
                                    if (item.getDescription().getMediaId() == null)
                                        continue;

                                    String id = MediaIds.extractValue(item.getDescription().getMediaId());
                                    if (id == null) {
                                        continue;
                                    }

                                    if (id.equals(metadataId)) {
                                        queueRecycler.scrollToPosition(queuePosition); // scroll to position
                                        break;
                                    }

                                    queuePosition++;
                                }
                                // The adapter receives the full metadata media id to mark the
                                // current item. A tap skips to that queue item by its queue id,
                                // and favourite changes reload the Favourites tab.
                                QueueAdapter adapter = new QueueAdapter(queue, mediaMetadata.getDescription().getMediaId(), new QueueAdapter.OnQueueListener() {
                                    @Override
                                    public void onQueueItemClick(MediaSessionCompat.QueueItem item) {
                                        getActivity().seekTo(item.getQueueId());
                                    }

                                    @Override
                                    public void onAddFavourite(String stationId) {
                                        pagerAdapter.reloadFavourites();
                                    }

                                    @Override
                                    public void onRemoveFavourite(String stationId) {
                                        pagerAdapter.reloadFavourites();
                                    }
                                });
                                queueRecycler.setAdapter(adapter);
                                // Scrolled again after setAdapter, because the earlier scroll
                                // applied to the adapter that was just replaced.
                                queueRecycler.scrollToPosition(queuePosition);
                            }
                        }
                    }
                    // An available queue unlocks the sheet and shows its indicator, and the expand
                    // tutorial is offered at the first such moment.
                    if (bottomSheet instanceof LockableBottomSheetBehavior) {
                        ((LockableBottomSheetBehavior) bottomSheet).setLocked(false); // unlock
                    }
                    bottomSheetIndicator.setVisibility(View.VISIBLE);
                    showExpandPlayerTutorial();
                } else {
                    if (bottomSheet instanceof LockableBottomSheetBehavior) {
                        ((LockableBottomSheetBehavior) bottomSheet).setLocked(true); // lock
                    }
                    bottomSheetIndicator.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Switching to CAST collapses and locks the sheet, because the queue belongs to the local
         * session. Switching back to DEVICE does not unlock it; that waits until updateQueue finds
         * a queue.
         */
        public void setPlayerMode(PlaybackTarget playerMode) {
            this.playerMode = playerMode;
            if (this.playerMode == PlaybackTarget.CAST) {
                if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
                if (bottomSheet instanceof LockableBottomSheetBehavior) {
                    ((LockableBottomSheetBehavior) bottomSheet).setLocked(true);
                }
                bottomSheetIndicator.setVisibility(View.GONE);
            }
        }

        public PlaybackTarget getPlayerMode() {
            return this.playerMode;
        }

        /**
         * Lets the anonymous listeners inside PlayerControls call activity methods such as
         * playOnCast, showAlarmDialog and seekTo.
         */
        final MainActivity getActivity() {
            return MainActivity.this;
        }
    }

    /**
     * Four fixed tabs whose titles and fragments share indexes: Home, Favourites, Stations, Map.
     * The reload helpers cast fragments by index, so the array order must stay in step with them.
     */
    private class PagerAdapter extends FragmentPagerAdapter {

        private String[] titles = {
                getString(R.string.home),
                getString(R.string.favourites),
                getString(R.string.stations),
                getString(R.string.map)};

        private Fragment[] fragments = new Fragment[]{
                HomeTabFragment.newInstance(),
                FavouritesTabFragment.newInstance(),
                StationsTabFragment.newInstance(),
                MapTabFragment.newInstance()
        };

        private PagerAdapter(FragmentManager fm) {
            // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the selected tab in the resumed
            // state; the others stay created but paused.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        /**
         * Replaces the array entry with the fragment the FragmentManager actually attached. After
         * recreation this can be a restored instance instead of the one built in the initializer,
         * and the reload helpers must reach the fragment on screen.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment f = (Fragment) super.instantiateItem(container, position);
            fragments[position] = f;
            return f;
        }

        /**
         * Indexes 0 to 3 return the prepared fragments; any other index returns null.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return fragments[0];
                case 1:
                    return fragments[1];
                case 2:
                    return fragments[2];
                case 3:
                    return fragments[3];
                default:
                    return null;
            }
        }

        /**
         * The reload helpers cast fragments[0] to HomeTabFragment and fragments[1] to
         * FavouritesTabFragment, so they assume the tab order above.
         */
        void reloadCustomStations() {
            HomeTabFragment f = (HomeTabFragment) fragments[0];
            f.loadCustomStations();
        }

        void reloadFavourites() {
            FavouritesTabFragment f = (FavouritesTabFragment) fragments[1];
            f.loadFavourites();
        }

        void reloadRecentStations() {
            HomeTabFragment f = (HomeTabFragment) fragments[0];
            f.loadRecentStations();
        }

        void hideUpgradeBanner() {
            HomeTabFragment f = (HomeTabFragment) fragments[0];
            f.hideUpgradeBanner();
        }

        void updateAccount(final FirebaseUser firebaseUser) {
            HomeTabFragment f = (HomeTabFragment) fragments[0];
            f.updateAccount(firebaseUser);
        }
    }

    /**
     * Binds to RadioService and reports connection events to this activity; the playback callbacks
     * are registered separately in onCreate.
     */
    private class MediaBrowserConnection extends MediaConnection {

        private MediaBrowserConnection(Context context) {
            super(context, RadioService.class);
        }

        /**
         * Runs deferred work that needs a controller: first the station from a notification or
         * broadcast, then voice-search extras, then a UI reset if the service has nothing queued,
         * and finally a sleep-timer query that syncs the floating button.
         */
        @Override
        protected void onControllerConnected(MediaControllerCompat controller) {
            // resume pending station (from notification/broadcast etc.)
            if (pendingStationId != null) {
                MainActivity.this.onStationIdClicked(pendingStationId);
                pendingStationId = null;
            }

            // The search query comes from the "query" extra, and the whole extras bundle is
            // forwarded so the service can read any further search fields.
            if (pendingExtras != null) {
                if (mediaBrowser.getTransportControls() != null) {
                    String query = pendingExtras.getString("query");
                    mediaBrowser.getTransportControls().playFromSearch(query, pendingExtras);
                    pendingExtras = null;
                }
            }

            // if default state is still stopped, update UI
            if (mediaBrowser.getMediaController() != null &&
                    playerControls != null) {
                // Only DEVICE mode is reset, so a cast panel is not wiped by an idle local
                // service.
                if (playerControls.getPlayerMode() == PlaybackTarget.DEVICE) {
                    if (mediaBrowser.getMediaController().getQueue() == null) {
                        // queue is null so service is not running. so reset UI
                        playerControls.showStopped();
                    }
                }
            }

            // update UI for timer
            controller.sendCommand("COMMAND_GET_SLEEP_TIMER", null, new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // A positive remaining time shows the timer button and zero hides it; a reply
                    // without the key leaves the button as it is.
                    if (resultData.containsKey("SLEEP_TIMER_REMAINING")) {
                        long remaining = resultData.getLong("SLEEP_TIMER_REMAINING");
                        if (remaining > 0) {
                            sleepTimerButton.show(); // show
                        } else {
                            sleepTimerButton.hide(); // hide
                        }
                    }
                }
            });
        }

        @Override
        protected void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
            super.onChildrenLoaded(parentId, children);
        }
    }

    /**
     * Receives the local session's metadata and playback-state changes and passes them to
     * PlayerControls.
     */
    private class MediaBrowserListener extends MediaControllerCompat.Callback {

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            if (metadata == null)
                return;

            // Home's recents list is reloaded on every metadata change so that it includes the
            // station just started.
            playerControls.updateMetadata(metadata);
            pagerAdapter.reloadRecentStations();
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // Device state is ignored while casting, so a stopped local session cannot overwrite
            // the cast panel. playbackState therefore keeps the last device state seen before
            // casting began.
            if (state != null && playerControls.getPlayerMode() == PlaybackTarget.DEVICE) {
                playbackState = state;
                playerControls.updateFromPlaybackState(playbackState);
                if (playbackState.getState() == PlaybackStateCompat.STATE_PAUSED) {
                    // hide the sleep timer button once the timer has run out
                    if (mediaBrowser != null && mediaBrowser.getMediaController() != null) {
                        // A pause can come from the sleep timer running out, so the service is
                        // asked for the remaining time whenever playback pauses.
                        mediaBrowser.getMediaController().sendCommand("COMMAND_GET_SLEEP_TIMER", null, new ResultReceiver(new Handler()) {
                            @Override
                            protected void onReceiveResult(int resultCode, Bundle resultData) {
                                if (resultData.containsKey("SLEEP_TIMER_REMAINING")) {
                                    long remaining = resultData.getLong("SLEEP_TIMER_REMAINING");
                                    // Only a reported zero hides the button; a positive remaining
                                    // time leaves it visible.
                                    if (remaining == 0) {
                                        sleepTimerButton.hide(); // hide
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            super.onQueueChanged(queue);
        }

        @Override
        public void onSessionReady() {
            super.onSessionReady();
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
        }
    }

    private void onAdsSetup() {

    }

    private void onAdsLoaded() {

    }

    /**
     * The expand-player hint is shown once, the first time the sheet is unlocked with a queue.
     * Tapping its target expands the sheet.
     */
    private void showExpandPlayerTutorial() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // show this tutorial only once
        if (preferences.getBoolean("SHOW_EXPAND_PLAYER_TUTORIAL", true)) {
            if (searchView.isExpanded()) {
                searchView.collapse();
            }
            // The flag is cleared before the view lookup, so if the indicator cannot be found the
            // tutorial is skipped for good rather than retried.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("SHOW_EXPAND_PLAYER_TUTORIAL", false);
            editor.apply();
            View tabIndicator = findViewById(R.id.bottom_sheet_tab_indicator);
            if (tabIndicator == null) {
                return;
            }
            TapTarget target = TapTarget.forView(tabIndicator, getString(R.string.tutorial_expand_player),
                    getString(R.string.tutorial_expand_player_description));
            target.outerCircleColor(R.color.tutorial_circle_color);
            target.outerCircleAlpha(0.96F);
            target.targetCircleColor(R.color.theme_card_color);
            target.titleTextSize(22);
            target.titleTextColor(R.color.white);
            target.descriptionTextSize(18);
            target.descriptionTextColor(R.color.white);
            target.descriptionTextAlpha(0.8F);
            target.textTypeface(Typeface.SANS_SERIF);
            target.drawShadow(true);
            target.cancelable(true);
            target.tintTarget(true);
            target.transparentTarget(false);
            target.targetRadius(40);
            // Expanding on tap shows the user the queue that the hint points at.
            TapTargetView.showFor(this, target, new TapTargetView.Listener() {
                @Override
                public void onTargetClick(TapTargetView view) {
                    super.onTargetClick(view);
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            });
        }
    }

    /**
     * Started from onHomeViewCreated on first run. It walks search, country selector, Stations
     * tab, Map tab and sign-in in that order; only finishing the sequence clears the first-run
     * flag, which also lets initMoPub proceed on later launches.
     */
    private void showMainTutorial() {
        if (tutorialSequence != null) {
            return;
        }
        // The TabLayout's first child is the strip holding the tab views, so child indexes 0, 2
        // and 3 are the Home, Stations and Map tabs in pager order.
        LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
        View homeTab = tabStrip.getChildAt(0);
        View stationsTab = tabStrip.getChildAt(2);
        View mapTab = tabStrip.getChildAt(3);
        // getItem returns the fragment from the adapter's array, which instantiateItem keeps
        // pointing at the attached instance whose view is searched for the sign-in button.
        Fragment homeFragment = pagerAdapter.getItem(0);
        // point at the sign in button if the home view exists, otherwise at the home tab
        View signInTarget = homeFragment.getView() != null ? homeFragment.getView().findViewById(R.id.btn_firebase_auth) : homeTab;
        TapTargetSequence sequence = new TapTargetSequence(this);
        // The array has one slot per step; the order of assignment below is the order in which the
        // steps are shown.
        TapTarget[] targets = new TapTarget[5];

        TapTarget searchTarget = TapTarget.forView(searchView.findViewById(R.id.search_box_collapsed_hint),
                getString(R.string.tutorial),
                getString(R.string.tutorial_search_description));
        searchTarget.outerCircleColor(R.color.tutorial_circle_color);
        searchTarget.outerCircleAlpha(0.96F);
        searchTarget.targetCircleColor(R.color.theme_card_color);
        searchTarget.titleTextSize(22);
        searchTarget.titleTextColor(R.color.white);
        searchTarget.descriptionTextSize(18);
        searchTarget.descriptionTextColor(R.color.white);
        searchTarget.descriptionTextAlpha(0.8F);
        searchTarget.textTypeface(Typeface.SANS_SERIF);
        searchTarget.drawShadow(true);
        searchTarget.cancelable(true);
        searchTarget.tintTarget(false);
        searchTarget.transparentTarget(false);
        searchTarget.targetRadius(80);
        targets[0] = searchTarget;

        TapTarget countryTarget = TapTarget.forView(searchView.findViewById(R.id.btn_country_selector),
                getString(R.string.tutorial_change_country),
                getString(R.string.tutorial_change_country_description));
        countryTarget.outerCircleColor(R.color.tutorial_circle_color);
        countryTarget.outerCircleAlpha(0.96F);
        countryTarget.targetCircleColor(R.color.theme_card_color);
        countryTarget.titleTextSize(22);
        countryTarget.titleTextColor(R.color.white);
        countryTarget.descriptionTextSize(18);
        countryTarget.descriptionTextColor(R.color.white);
        countryTarget.descriptionTextAlpha(0.8F);
        countryTarget.textTypeface(Typeface.SANS_SERIF);
        countryTarget.drawShadow(true);
        countryTarget.cancelable(true);
        countryTarget.tintTarget(false);
        countryTarget.transparentTarget(false);
        countryTarget.targetRadius(80);
        targets[1] = countryTarget;

        TapTarget stationsTarget = TapTarget.forView(stationsTab, getString(R.string.tutorial_stations_tab),
                getString(R.string.tutorial_stations_tab_description));
        stationsTarget.outerCircleColor(R.color.tutorial_circle_color);
        stationsTarget.outerCircleAlpha(0.96F);
        stationsTarget.targetCircleColor(R.color.theme_card_color);
        stationsTarget.titleTextSize(22);
        stationsTarget.titleTextColor(R.color.white);
        stationsTarget.descriptionTextSize(18);
        stationsTarget.descriptionTextColor(R.color.white);
        stationsTarget.descriptionTextAlpha(0.8F);
        stationsTarget.textTypeface(Typeface.SANS_SERIF);
        stationsTarget.drawShadow(true);
        stationsTarget.cancelable(true);
        stationsTarget.tintTarget(true);
        stationsTarget.transparentTarget(false);
        stationsTarget.targetRadius(50);
        targets[2] = stationsTarget;

        TapTarget mapTarget = TapTarget.forView(mapTab, getString(R.string.map),
                getString(R.string.tutorial_map_tab_description));
        mapTarget.outerCircleColor(R.color.tutorial_circle_color);
        mapTarget.outerCircleAlpha(0.96F);
        mapTarget.targetCircleColor(R.color.theme_card_color);
        mapTarget.titleTextSize(22);
        mapTarget.titleTextColor(R.color.white);
        mapTarget.descriptionTextSize(18);
        mapTarget.descriptionTextColor(R.color.white);
        mapTarget.descriptionTextAlpha(0.8F);
        mapTarget.textTypeface(Typeface.SANS_SERIF);
        mapTarget.drawShadow(true);
        mapTarget.cancelable(true);
        mapTarget.tintTarget(true);
        mapTarget.transparentTarget(false);
        mapTarget.targetRadius(50);
        targets[3] = mapTarget;

        TapTarget signInTapTarget = TapTarget.forView(signInTarget, getString(R.string.sign_in),
                getString(R.string.tutorial_sign_in_description));
        signInTapTarget.outerCircleColor(R.color.tutorial_circle_color);
        signInTapTarget.outerCircleAlpha(0.96F);
        signInTapTarget.targetCircleColor(R.color.theme_card_color);
        signInTapTarget.titleTextSize(22);
        signInTapTarget.titleTextColor(R.color.white);
        signInTapTarget.descriptionTextSize(18);
        signInTapTarget.descriptionTextColor(R.color.white);
        signInTapTarget.descriptionTextAlpha(0.8F);
        signInTapTarget.textTypeface(Typeface.SANS_SERIF);
        signInTapTarget.drawShadow(true);
        signInTapTarget.cancelable(true);
        signInTapTarget.tintTarget(false);
        signInTapTarget.transparentTarget(false);
        signInTapTarget.targetRadius(80);
        targets[4] = signInTapTarget;

        sequence.targets(targets);
        sequence.listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {
                AppPreferences.setFirstRun(MainActivity.this, false);
            }

            @Override
            public void onSequenceCanceled(TapTarget target) {}

            @Override
            public void onSequenceStep(TapTarget target, boolean targetClicked) {}
        });
        tutorialSequence = sequence;
        // continueOnCancel(true) makes dismissing a step move on to the next one instead of ending
        // the whole sequence.
        sequence.continueOnCancel(true);
        tutorialSequence.start();
    }

    /**
     * Does nothing without a Cast client; resuming goes through playOnCast, which loads the
     * station again.
     */
    private void pauseCastPlayback() {
        if (remoteMediaClient != null) {
            remoteMediaClient.pause();
        }
    }

    /**
     * Build the MediaInfo Object which contains all the meta data associated with a media item
     */
    private MediaInfo buildMediaInfo(Station station) {
        // Returns null for a null station. The station id is stored under the custom "id" key,
        // which updateFromCastStatus reads back to rebuild the Station on the phone.
        if (station != null) {
            String name = station.getName();
            // Genres are joined with a comma and space, e.g. [Pop, Rock] gives "Pop, Rock", and
            // the result is shown as the receiver's subtitle.
            String subtitle = StringUtils.join(station.getGenres(), ", ");
            String logoUrl;
            String mediaUrl;
            // Custom stations use their own stream URL and a logo chosen from the name; catalogue
            // stations use the separate cast URL and an id-based logo.
            if (station.isCustom()) {
                logoUrl = RadioUtils.getCustomLogoUrl(station.getName());
                mediaUrl = station.getStreamUrl();
            } else {
                logoUrl = RadioUtils.getLogoUrl(station.getId());
                mediaUrl = station.getCastUrl();
            }

            com.google.android.gms.cast.MediaMetadata movieMetadata =
                    new com.google.android.gms.cast.MediaMetadata(com.google.android.gms.cast.MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);

            movieMetadata.putString("id", station.getId());
            movieMetadata.putString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE, name);
            movieMetadata.putString(com.google.android.gms.cast.MediaMetadata.KEY_SUBTITLE, subtitle);
            movieMetadata.addImage(new com.google.android.gms.common.images.WebImage(
                    Uri.parse(logoUrl)));

            // Marked as a live stream with a fixed audio/mp3 content type for every station.
            return new MediaInfo.Builder(mediaUrl)
                    .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                    .setContentType("audio/mp3")
                    .setMetadata(movieMetadata)
                    .build();
        }

        return null;
    }

    /**
     * Only onStatusUpdated does anything; it forwards a non-null status to PlayerControls. The
     * client comes in as a parameter, so each callback keeps reading the client it was registered
     * on, even after the field is replaced.
     */
    private RemoteMediaClient.Callback createRemoteCallback(final RemoteMediaClient remoteMediaClient) {
        return new RemoteMediaClient.Callback() {
            @Override
            public void onAdBreakStatusUpdated() {

            }

            @Override
            public void onMetadataUpdated() {

            }

            @Override
            public void onPreloadStatusUpdated() {

            }

            @Override
            public void onQueueStatusUpdated() {

            }

            @Override
            public void onSendingRemoteMediaRequest() {

            }

            @Override
            public void onStatusUpdated() {
                // get the MediaStatus
                MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
                // Null statuses are dropped here, so showReadyToCast for a null status is reached
                // only through setupCast's direct call.
                if (mediaStatus != null) {
                    playerControls.updateFromCastStatus(mediaStatus);
                }
            }
        };
    }

    /**
     * Only purchases in the PURCHASED state are handled. Premium is enabled before the purchase is
     * acknowledged, and the confirmation dialog and purchase event wait for an OK acknowledgement;
     * purchases restored at startup that are already acknowledged therefore turn premium back on
     * silently.
     */
    private void handlePurchase(final Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Enabled at once, so the banner disappears even if the acknowledgement below fails.
            if (purchase.getSkus().contains("premium_upgrade")) {
                AppInfo.enable(); // mark as premium as soon as purchase finishes.
                pagerAdapter.hideUpgradeBanner();
            }
            // Acknowledgement is requested only once per purchase; purchases that are already
            // acknowledged skip the dialog and the analytics event.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) { // acknowledgement result
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == 0) { // OK
                            if (purchase.getSkus().contains("premium_upgrade")) {
                                PremiumUpgradeConfirmationFragment premiumUpgradeConfirmationFragment = PremiumUpgradeConfirmationFragment.newInstance();
                                premiumUpgradeConfirmationFragment.show(getSupportFragmentManager(), "PREMIUM_UPGRADE_CONFIRMATION_DIALOG_FRAGMENT");
                                analytics.logEvent("purchase", new Bundle()); // Firebase
                            }
                        }
                    }
                };
                AcknowledgePurchaseParams.Builder billingParams =
                        AcknowledgePurchaseParams.newBuilder();
                billingParams.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams billingParameter = billingParams.build();
                billingClient.acknowledgePurchase(billingParameter, acknowledgePurchaseResponseListener);
            }
        }
    }

    /**
     * Does nothing unless a Cast client is attached. The station is set before loading so that
     * status updates during loading can show its name; the load autoplays, and the station is
     * recorded as recent and logged with via set to the Cast target.
     */
    private void playOnCast(Station station) {
        if (remoteMediaClient != null) {
            playerControls.setStation(station);

            com.google.android.gms.cast.MediaInfo mediaInfo = buildMediaInfo(station);

            MediaLoadOptions.Builder mediaLoadOptionsBuilder = new MediaLoadOptions.Builder();
            mediaLoadOptionsBuilder.setAutoplay(true);

            // A second call with the same station loads it again instead of resuming, which is how
            // the play button restarts a paused or idle cast.
            remoteMediaClient.load(mediaInfo, mediaLoadOptionsBuilder.build());

            // store as recent
            AppPreferences.addRecentlyPlayedStation(MainActivity.this, station.getId());
            MainActivity.this.pagerAdapter.reloadRecentStations();

            Bundle bundle = new Bundle();
            bundle.putString("id", station.getId());
            bundle.putString("name", station.getName());
            bundle.putString("via", PlaybackTarget.CAST + "");
            analytics.logEvent("play_station", bundle); // Firebase
        }
    }

    /**
     * Asks the billing client for the premium_upgrade in-app product and launches the purchase
     * flow for the matching entry; the outcome arrives in purchaseListener, not here.
     */
    @Override
    public void onUpgradeRequested() {
        List<String> skuList = new ArrayList<>();
        skuList.add("premium_upgrade");
        SkuDetailsParams.Builder paramsBuilder =
                SkuDetailsParams.newBuilder();
        paramsBuilder.setSkusList(skuList);
        paramsBuilder.setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(paramsBuilder.build(), new SkuDetailsResponseListener() {

            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // An empty or null product list, such as from a failed query, ends silently
                // without a purchase screen.
                if (skuDetailsList != null && skuDetailsList.size() > 0) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        if (skuDetails.getSku().equals("premium_upgrade")) {
                            BillingFlowParams.Builder manager =
                                    BillingFlowParams.newBuilder();
                            manager.setSkuDetails(skuDetails);
                            BillingFlowParams flowParams = manager.build();
                            billingClient.launchBillingFlow(MainActivity.this, flowParams);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void setSleepTimer(long millis) {
        Snackbar.make(findViewById(android.R.id.content), getString(R.string.sleep_timer_set),
                Snackbar.LENGTH_LONG).show();
        // The duration goes to the service, which owns the countdown; a value of 0 is how
        // cancelSleepTimer clears it.
        mediaBrowser.setSleepTimer(millis);

        // if not playing (or no state has arrived yet), start playback after timer has been set
        if (playbackState == null || playbackState.getState() != PlaybackStateCompat.STATE_PLAYING) {
            // Playback is started when nothing is playing, including before any state has arrived,
            // so a timer is never set on silence.
            if (mediaBrowser.getTransportControls() != null) {
                mediaBrowser.getTransportControls().play();
            }
        }

        // The button is shown straight away rather than after the service confirms the timer.
        sleepTimerButton.show(); // show
    }

    @Override
    public void onStationSelected(Station station, BrowseSection section) {
        onStationSelected(station, section, null);
    }

    /**
     * In DEVICE mode the station is prepared under a typed media id built from section, optional
     * key and station, and the service decides playback from there. In CAST mode the station is
     * loaded on the receiver directly; a null station is ignored.
     */
    @Override
    public void onStationSelected(Station station, BrowseSection section, String key) {
        if (station != null) {
            if (playerControls.getPlayerMode() == PlaybackTarget.DEVICE) {
                if (mediaBrowser != null) {
                    // The section and key become part of the media id, which tells the service
                    // which list to build its queue from.
                    String mediaId = MediaIds.buildTypedKey(section, key, station);
                    if (mediaBrowser.getTransportControls() != null)
                        mediaBrowser.getTransportControls().prepareFromMediaId(mediaId, null);
                }
            } else if (playerControls.getPlayerMode() == PlaybackTarget.CAST) {
                playOnCast(station);
            }
        }
    }

    /**
     * The activity is recreated so that every tab and the search reload for the new country code.
     */
    @Override
    public void onCountryPicked(Country country) {
        AppPreferences.setCountryCode(this, country.getCode());
        recreate(); // restart activity
    }

    /**
     * Deferred until Home has a view, because the sign-in step of the tutorial targets a button
     * inside that view.
     */
    @Override
    public void onHomeViewCreated(Fragment homeFragment) {
        if (homeFragment instanceof HomeTabFragment) {
            if (AppPreferences.isFirstRun(this)) {
                showMainTutorial();
            }
        }
    }

    @Override
    public void onFavouriteRemoved(String stationId) {
        pagerAdapter.reloadFavourites(); // update favourites
    }

    @Override
    public void onStationFocused(String cluster, double[] clusterItems) {
        BrowseLocationClusterFragment browseDialogFragment = BrowseLocationClusterFragment.newInstance(cluster, clusterItems);
        browseDialogFragment.show(getSupportFragmentManager(), "BROWSE_LOCATION_CLUSTER_FRAGMENT");
    }

    /**
     * Request code 2 is matched in onActivityResult to reload and sync favourites.
     */
    @Override
    public void onStationsRequested() {
        Intent intent = new Intent(MainActivity.this, FavouriteStationsActivity.class);
        startActivityForResult(intent, 2);
    }

    /**
     * position is a queue item id from QueueAdapter, not a playback time, and it is passed to
     * skipToQueueItem.
     */
    public void seekTo(long position) {
        if (mediaBrowser.getTransportControls() != null) {
            mediaBrowser.getTransportControls().skipToQueueItem(position);
        }
    }

    @Override
    public void onFavouriteAdded(String stationId) {
        pagerAdapter.reloadFavourites(); // update favourites
    }

    /**
     * The toolbar colour matches the theme; if no Custom Tabs browser is available,
     * CustomTabsFallback handles the link.
     */
    @Override
    public void onHomepageRequested(String homepageUrl) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setShowTitle(true);
        builder.enableUrlBarHiding();
        builder.setToolbarColor(ContextCompat.getColor(this, R.color.theme_primary)); // toolbar colour

        CustomTabsHelper.openCustomTab(this, builder.build(), Uri.parse(homepageUrl), new CustomTabsFallback());
    }

    /**
     * Resolves the id into a Station; unknown ids are ignored. Custom stations play in the CUSTOM
     * section. Others are first added to recents, then played in the RECENTS section, which now
     * contains them.
     */
    @Override
    public void onStationIdClicked(String stationId) {
        Station selected = StationRepository.findStationDetails(MainActivity.this, stationId);
        if (selected != null) {
            if (selected.isCustom()) {
                onStationSelected(selected, BrowseSection.CUSTOM);
            } else {
                AppPreferences.addRecentlyPlayedStation(MainActivity.this, selected.getId());
                onStationSelected(selected, BrowseSection.RECENTS);
            }
        }
    }

    @Override
    public void onRestartRequested() {
        recreate();
    }

    @Override
    public void onGenreSelected(String genre) {
        // The literal "Other" opens a separate browse fragment; both fragments use the same tag,
        // so only the type differs.
        if (genre.equals("Other")) {
            BrowseOtherGenreFragment browseDialogFragment = BrowseOtherGenreFragment.newInstance(genre);
            browseDialogFragment.show(getSupportFragmentManager(), "BROWSE_GENRE_FRAGMENT");
        } else {
            BrowseGenreFragment browseDialogFragment = BrowseGenreFragment.newInstance(genre);
            browseDialogFragment.show(getSupportFragmentManager(), "BROWSE_GENRE_FRAGMENT");
        }
    }

    /**
     * Only logged to analytics; the player panel handles its own error display from the playback
     * state.
     */
    @Override
    public void onStationPlayError(String id) {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        analytics.logEvent("play_station_error", bundle);
    }

    /**
     * The completion listener runs whether sign-out succeeded or failed, then clears the cached
     * user, zeroes the local play count and resets the account area on Home.
     */
    @Override
    public void onSignOutRequested() {
        AuthUI.getInstance().signOut(this)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // user is now signed out
                        GetUser.resetUser();
                        // The count is zeroed so that plays from the signed-out user are not
                        // merged into the next account that signs in.
                        AppPreferences.setPlays(MainActivity.this, 0);
                        pagerAdapter.updateAccount(null);
                    }
                });
    }

    @Override
    public void onStationIdSelected(String selectedId) {
        onStationIdClicked(selectedId);
    }

    /**
     * Sending 0 clears the timer in the service; the button is hidden without waiting for a reply.
     */
    @Override
    public void cancelSleepTimer() {
        Snackbar.make(findViewById(android.R.id.content), getString(R.string.sleep_timer_disabled),
                Snackbar.LENGTH_LONG).show();

        mediaBrowser.setSleepTimer(0L);

        sleepTimerButton.hide(); // hide
    }

    /**
     * A stored alarm keeps its trigger time in milliseconds as the pair's id, and its local hour
     * and minute prefill the dialog; e.g. 07:30 gives 7 and 30. Without a valid alarm, a time
     * picker opens at the current time, and the chosen time opens the dialog.
     */
    public void showAlarmDialog(final String stationId) {
        IdTitlePair alarm = AppPreferences.getAlarm(this);
        if (alarm != null && alarm.isValid()) {
            // show alarm menu
            long timeInMillis = alarm.getId();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeInMillis);
            AlarmDialogFragment dialogFragment = AlarmDialogFragment.newInstance(stationId, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            dialogFragment.show(getSupportFragmentManager(), "ALARM_DIALOG_FRAGMENT");
        } else {
            // pick time then show alarm menu view
            Calendar calendar = Calendar.getInstance();
            int hr = calendar.get(Calendar.HOUR_OF_DAY);
            int min = calendar.get(Calendar.MINUTE);
            // The final false argument makes the picker use 12-hour mode regardless of the device
            // setting.
            TimePickerDialog dialog = new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    AlarmDialogFragment dialogFragment = AlarmDialogFragment.newInstance(stationId, hourOfDay, minute);
                    dialogFragment.show(getSupportFragmentManager(), "ALARM_DIALOG_FRAGMENT");
                }
            }, hr, min, false);
            dialog.show();
        }
    }

    /**
     * Signed-in users get the account sheet; everyone else gets the FirebaseUI email sign-in,
     * whose result returns here under request code 1.
     */
    @Override
    public void onSignInRequested() {
        if (firebaseAuth.getCurrentUser() != null) {
            AccountFragment accountFragment = AccountFragment.newInstance();
            accountFragment.show(getSupportFragmentManager(), "ACCOUNT_BOTTOM_SHEET_DIALOG_FRAGMENT");
        } else {
            List<AuthUI.IdpConfig> providers = Arrays.asList(
                    new AuthUI.IdpConfig.EmailBuilder().build());

            AuthUI.SignInIntentBuilder authUI = AuthUI.getInstance().createSignInIntentBuilder();
            authUI.setAvailableProviders(providers); // Choose authentication providers
            authUI.setTheme(R.style.FirebaseAuthTheme);
            Intent signInIntent = authUI.build();

            startActivityForResult(signInIntent, 1);
        }
    }

    @Override
    public void onAddStationRequested() {
        Intent intent = new Intent(this, AddStationActivity.class);
        startActivityForResult(intent, 3);
    }

    /**
     * Handle authentication/station activities (new/fav station)
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is sign-in, 2 is the favourites screen and 3 is the add-station screen,
        // matching the startActivityForResult calls in this class.
        if (requestCode == 1) { // sign in
            IdpResponse response = IdpResponse.fromResultIntent(data);
            if (resultCode == Activity.RESULT_OK) {
                FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
                if (firebaseUser != null) {
                    // Successfully signed in
                    pagerAdapter.updateAccount(firebaseUser);
                    Snackbar.make(findViewById(android.R.id.content),
                            getString(R.string.sign_in_successful, firebaseUser.getEmail()),
                            Snackbar.LENGTH_LONG).show();

                    // New users get a document created from the Firebase user. Existing users have
                    // their stored preferences, favourites and custom stations loaded over the
                    // local copies.
                    if (response != null && response.isNewUser()) {
                        // new user so add to DB
                        User.firstSignIn(this, firebaseUser);
                    } else {
                        // fetch existing user data from db
                        GetUser getUser = new GetUser(new GetUser.DocumentListener() {
                            @Override
                            public void onSuccess(User user) {
                                if (user != null) {
                                    AppPreferences.setAutoPlay(MainActivity.this, user.isPreferenceAutoPlayRadio());

                                    AppPreferences.setUserFavouriteStations(MainActivity.this, user.getFavouriteStations());
                                    pagerAdapter.reloadFavourites();

                                    AppPreferences.setCustomStations(MainActivity.this, user.getCustomStations(), false);
                                    List<CustomStation> customStationList = RadioUtils.parseStationList(user.getCustomStations());
                                    StationRepository.replaceCustomStations(MainActivity.this, customStationList);
                                    pagerAdapter.reloadCustomStations();

                                    // Keeps the higher play count: remote 12 with local 8 gives
                                    // 12, while remote 5 with local 8 leaves 8. Unlike startup, a
                                    // higher local count is not written back here.
                                    int localPlays = AppPreferences.getPlays(MainActivity.this);
                                    // Pick up where the user left off
                                    if (user.getPlays() > localPlays) {
                                        AppPreferences.setPlays(MainActivity.this, user.getPlays());
                                    }
                                }
                            }
                        });
                        getUser.init(firebaseUser);
                    }
                }
            } else {
                // A result without a response is how FirebaseUI reports the user backing out, so
                // it returns with no message.
                if (response != null && response.getError() != null) {
                    // Sign in failed
                    Snackbar.make(findViewById(android.R.id.content),
                            getString(R.string.sign_in_unsuccessful_error, response.getError().getErrorCode()),
                            Snackbar.LENGTH_SHORT).show();
                    return;
                } else if (response == null) {
                    // Sign in canceled by user
                    return;
                } else {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.sign_in_successful),
                            Snackbar.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 2) { // favourite stations
            // Favourites are reloaded on screen and then synced, so the tab updates even before
            // the sync finishes.
            if (resultCode == Activity.RESULT_OK) {
                pagerAdapter.reloadFavourites();
                AppPreferences.syncFavouriteStations(this);
            }
        } else if (requestCode == 3) { // add station
            // New custom stations appear on Home and are then synced for the signed-in account.
            if (resultCode == Activity.RESULT_OK) {
                pagerAdapter.reloadCustomStations();
                AppPreferences.syncCustomStations(this);
            }
        }

        // Called for every request code, so fragments started through the support fragment manager
        // still receive their own results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back collapses an expanded player before it can leave the activity.
     */
    @Override
    public void onBackPressed() {
        if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters: bottomSheet must exist before PlayerControls, whose methods use it, and
     * mediaBrowser must exist before onStart connects it. Intent data is parked in pending fields
     * because the service connection only comes later.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_main);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(""); // set to empty string
        setSupportActionBar(mToolbar);
        appBar = findViewById(R.id.app_bar);
        AppBarLayout.OnOffsetChangedListener listener = new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

            }
        };
        appBar.addOnOffsetChangedListener(listener);

        // SearchView
        searchFilter = new SearchResultsFragment();
        // The search view gets the results fragment to display; typing is off until the first
        // results load.
        searchView = findViewById(R.id.search_view_container);
        searchView.setUp(this, searchFilter);
        searchView.setCollapsedHint(getString(R.string.search_hint));
        // The expanded hint says loading until searchFilter reports results, and it is reset to
        // loading after each collapse.
        searchView.setExpandedHint(getString(R.string.loading));
        ColorDrawable searchBarBackground = new ColorDrawable(ContextCompat.getColor(this, R.color.transparent));
        ColorDrawable expandedSearchBarBackground = new ColorDrawable(ContextCompat.getColor(this, R.color.searchbox_default_color_expanded));
        searchView.setTransitionDrawables(searchBarBackground, expandedSearchBarBackground);
        searchView.setSearchListener(new SearchViewLayout.SearchListener() {
            @Override
            public void onSearch(String query) {

            }
        });
        // Enables typing only after results exist, so early keystrokes do not search an empty
        // list.
        searchFilter.setResultsLoadedListener(new SearchResultsFragment.ResultsLoadedListener() {
            @Override
            public void onResultsLoaded() {
                searchView.setExpandedHint(getString(R.string.search_hint_expanded));
                searchView.setSearchEditTextEnabled(true);
            }
        });
        searchView.setSearchBoxListener(new SearchViewLayout.SearchBoxListener() {
            @Override
            public void onCountrySelectorClicked() {
                CountrySelectorDialogFragment countrySelectorDialogFragment = CountrySelectorDialogFragment.newInstance();
                countrySelectorDialogFragment.show(getSupportFragmentManager(), "COUNTRY_SELECTOR_DIALOG_FRAGMENT");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Every keystroke re-runs searchStations with the full current text, not just the
            // change.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchFilter != null) {
                    searchFilter.searchStations(s.toString());
                }
            }
        });
        // The app bar is expanded at the start of every search animation, so the box is visible
        // even if the bar was scrolled away.
        searchView.setOnToggleAnimationListener(new SearchViewLayout.OnToggleAnimationListener() {
            @Override
            public void onStart(boolean expanding) {
                appBar.setExpanded(true);
            }

            @Override
            public void onFinish(boolean bol) {
                if (!bol) {
                    // Reset to the loading state so it is ready for the next query.
                    searchView.setExpandedHint(getString(R.string.loading));
                }
            }
        });

        ViewPager pager = findViewById(R.id.view_pager);
        pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        // An offscreen limit of 3 with four tabs keeps every tab fragment alive, so the reload
        // helpers always reach a fragment with a view.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(pagerAdapter);

        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(pager);

        // Home tab view
        ImageView imageView = (ImageView) LayoutInflater.from(this).inflate(R.layout.tab_icon, null);
        // Tabs use icon-only custom views; Home starts activated because it is the first page
        // shown.
        imageView.setImageResource(R.drawable.ic_home_24dp);
        imageView.setActivated(true);
        if (tabLayout.getTabAt(0) != null) {
            tabLayout.getTabAt(0).setCustomView(imageView);
        }

        // Favourites tab view
        ImageView imageView2 = (ImageView) LayoutInflater.from(this).inflate(R.layout.tab_icon, null);
        imageView2.setImageResource(R.drawable.ic_star_24dp);

        if (tabLayout.getTabAt(1) != null) {
            tabLayout.getTabAt(1).setCustomView(imageView2);
        }

        // Stations tab view
        ImageView imageView3 = (ImageView) LayoutInflater.from(this).inflate(R.layout.tab_icon, null);
        imageView3.setImageResource(R.drawable.ic_radio_24dp);

        if (tabLayout.getTabAt(2) != null) {
            tabLayout.getTabAt(2).setCustomView(imageView3);
        }

        // Map tab view
        ImageView imageView4 = (ImageView) LayoutInflater.from(this).inflate(R.layout.tab_icon, null);
        imageView4.setImageResource(R.drawable.ic_map_24dp);

        if (tabLayout.getTabAt(3) != null) {
            tabLayout.getTabAt(3).setCustomView(imageView4);
        }

        View bottomSheetLayout = findViewById(R.id.bottom_sheet);
        bottomSheetLayout.setClickable(true);

        // Tapping the indicator toggles between expanded and collapsed; the lock state from
        // LockableBottomSheetBehavior does not apply to this click.
        final View tabIndicator = findViewById(R.id.bottom_sheet_tab_indicator);
        tabIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        // The behavior is taken from the sheet's layout params, so the layout must attach a
        // BottomSheetBehavior to this view.
        bottomSheet = BottomSheetBehavior.from(bottomSheetLayout);
        bottomSheet.setHideable(true);

        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View view, float slideOffset) {

            }

            @Override
            public void onStateChanged(View view, int newState) {
                // Only settled states change the layout: collapsed shows the logo with a 25dp
                // indicator, expanded hides it with a 50dp indicator; dragging and other
                // intermediate states leave it alone.
                if (BottomSheetBehavior.STATE_DRAGGING != newState) {
                    if (BottomSheetBehavior.STATE_COLLAPSED == newState) {
                        findViewById(R.id.station_logo_container).setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabIndicator.getLayoutParams();
                        params.width = (int) RadioUtils.dpToPx(25.0F, MainActivity.this);
                        tabIndicator.setLayoutParams(params);
                    } else if (BottomSheetBehavior.STATE_EXPANDED == newState) {
                        findViewById(R.id.station_logo_container).setVisibility(View.GONE);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabIndicator.getLayoutParams();
                        params.width = (int) RadioUtils.dpToPx(50.0F, MainActivity.this);
                        tabIndicator.setLayoutParams(params);
                    }
                }
            }

        });

        // The LayoutTransition animates buttons appearing and disappearing;
        // setAnimateParentHierarchy(false) keeps those animations from resizing the parent
        // layouts.
        RelativeLayout mediaControlsContainer = findViewById(R.id.media_controls_container);
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.setAnimateParentHierarchy(false);
        mediaControlsContainer.setLayoutTransition(layoutTransition);

        // Initiate PlayerControls
        playerControls = new PlayerControls();

        // The callback is registered before any connection is made, so the first state and
        // metadata after onStart's connect are not missed.
        mediaBrowser = new MediaBrowserConnection(this);
        mediaBrowser.registerCallback(new MediaBrowserListener());

        sleepTimerButton = findViewById(R.id.fab_sleep_timer);
        sleepTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSleepTimerDialog();
            }
        });

        // Hidden until the service reports a running timer in onControllerConnected.
        sleepTimerButton.hide(); // hide

        // Check if the MainActivity is being started by an intent and handle accordingly
        if (savedState == null) {
            // Read only on a fresh launch: a recreated activity skips the notification station and
            // the update check, so neither repeats on rotation.
            Intent intent = getIntent();
            // check whether MainActivity is going to start from a click in the notification
            if (intent != null) {
                if (intent.getExtras() != null) {
                    Bundle bundle = intent.getExtras();
                    if (bundle.getString("STATION_ID") != null) {
                        pendingStationId = bundle.getString("STATION_ID");
                    }
                }
            }

            RemoteUpdateChecker remoteUpdateChecker = new RemoteUpdateChecker(this);
            remoteUpdateChecker.checkForUpdate();
        }

        // Deal with a search request from Voice Assistant
        Intent incomingIntent = getIntent();
        // Unlike the notification extra, a voice-search intent is read on every creation,
        // including recreation with saved state.
        if (incomingIntent != null) {
            String action = incomingIntent.getAction();
            if (action != null) {
                // compareTo returning 0 means the action equals the play-from-search action.
                if (action.compareTo(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH) == 0) {
                    pendingExtras = incomingIntent.getExtras();
                }
            }
        }

        // Auth and analytics are started before remote config and billing; analytics must exist
        // before any logEvent call, including those from billing callbacks.
        initAuthAndAnalytics();

        // Init Remote Config
        initRemoteConfig();

        // Init Billing
        initBilling();
    }

    @Override
    protected void onDestroy() {
        if (interstitial != null)
            interstitial.destroy();
        super.onDestroy();
    }

    /**
     * MoPubInterstitial Listener
     */
    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        // The interstitial has loaded and is ready to be shown.
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        // The interstitial has been dismissed.
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode error) {
        // The interstitial has failed to load.
    }

    @Override
    protected void onPause() {

        // Everything added in setupCast is removed here, and onResume adds it back, so listener
        // registrations stay one per resume.
        if (castContext != null) {
            castContext.removeCastStateListener(castStateListener);
            sessionManager.removeSessionManagerListener(sessionManagerListener,

                    CastSession.class);
            if (remoteMediaClient != null) {
                if (remoteMediaClientCallback != null) {
                    remoteMediaClient.unregisterCallback(remoteMediaClientCallback);
                }
            }
        }
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        // Cast is set up on every resume, because onPause removed its listeners and the session
        // may have changed while the activity was in the background.
        setupCast();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        // Connecting here pairs with disconnect in onStop; pending station and search work runs
        // once the connection reports a controller.
        super.onStart();
        if (mediaBrowser != null) {
            mediaBrowser.connect(null);
        }
        // A new Behavior with a drag callback that returns false stops the user from dragging the
        // app bar; it is installed again on each start.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                return false;
            }
        });
        params.setBehavior(behavior);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After disconnecting, no controller callbacks arrive until the next onStart.
        if (mediaBrowser != null) {
            mediaBrowser.disconnect();
        }
    }

    @Override
    public void onSettingsRequested() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Asks the service for the remaining time: a positive value opens the dialog with that value,
     * and zero opens the dialog for a new timer. Without a controller, or when the reply lacks the
     * key, nothing opens.
     */
    public void showSleepTimerDialog() {
        if (mediaBrowser != null) {
            if (mediaBrowser.getMediaController() != null) {
                mediaBrowser.getMediaController().sendCommand("COMMAND_GET_SLEEP_TIMER", null, new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        if (resultData.containsKey("SLEEP_TIMER_REMAINING")) {
                            long remaining = resultData.getLong("SLEEP_TIMER_REMAINING");
                            if (remaining > 0) {
                                SleepTimerDialogFragment sleepTimerDialogFragment = SleepTimerDialogFragment.newInstance(remaining);
                                sleepTimerDialogFragment.show(getSupportFragmentManager(), "SLEEP_TIMER_DIALOG_FRAGMENT");
                            } else {
                                SleepTimerDialogFragment sleepTimerDialogFragment = SleepTimerDialogFragment.newInstance();
                                sleepTimerDialogFragment.show(getSupportFragmentManager(), "SLEEP_TIMER_DIALOG_FRAGMENT");
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Reads the current cast state directly, because the state listener only reports later
     * changes. An existing session gets its callback registered and its status drawn immediately.
     * Any exception is swallowed, and playerMode keeps its current value.
     */
    private void setupCast() {
        try {
            castButton = findViewById(R.id.media_route_button);
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), castButton);

            // The button is wired before CastContext is fetched, so it exists even when the
            // context lookup throws.
            castContext = CastContext.getSharedInstance(this);
            if (castContext != null) {
                castContext.addCastStateListener(castStateListener);
                sessionManager = castContext.getSessionManager();
                if (sessionManager != null) {
                    sessionManager.addSessionManagerListener(sessionManagerListener, CastSession.class);
                    // Any state other than 1 shows the route button, and only 4 selects CAST mode;
                    // e.g. a connecting state shows the button but keeps DEVICE mode.
                    castState = castContext.getCastState();
                    if (castState != 1) { // devices available
                        castButton.setVisibility(View.VISIBLE);
                    }
                    if (castState == 4) { // connected
                        playerControls.setPlayerMode(PlaybackTarget.CAST);
                    } else {
                        playerControls.setPlayerMode(PlaybackTarget.DEVICE);
                    }
                    CastSession currentSession =
                            sessionManager.getCurrentCastSession();
                    // An existing session, such as one that kept casting while the activity was
                    // closed, is adopted here without waiting for a session callback.
                    if (currentSession != null) {
                        if (currentSession.getCastDevice() != null) {
                            castDeviceName = currentSession.getCastDevice().getFriendlyName();
                        }
                        if (currentSession.getRemoteMediaClient() != null) {
                            remoteMediaClient = currentSession.getRemoteMediaClient();
                            remoteMediaClientCallback = createRemoteCallback(remoteMediaClient);
                            remoteMediaClient.registerCallback(remoteMediaClientCallback);
                            // Drawn right away from the client's current status; a null status
                            // shows ready to cast.
                            playerControls.updateFromCastStatus(remoteMediaClient.getMediaStatus());
                        }
                    }
                }
            } else {
                playerControls.setPlayerMode(PlaybackTarget.DEVICE);
            }
        } catch (Exception e) {
            // Cast is optional, failures while setting it up are ignored
        }
    }

    /**
     * Call init when app is launched
     */
    private void initRemoteConfig() {
        // Two asynchronous sources write advertInterval. getLong returns the activated remote
        // value when there is one and the default otherwise, so either completion order ends with
        // the same value.
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                advertInterval = remoteConfig.getLong("advert_interval");
            }
        });
        // The value is read again only when fetch and activate succeed; on failure, the value from
        // the defaults stays.
        remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful()) {
                    advertInterval = remoteConfig.getLong("advert_interval"); // override
                }
            }
        });
    }

    /**
     * Builds the client with purchaseListener for new purchases and starts the connection; once
     * setup reports OK, existing purchases are restored.
     */
    private void initBilling() {
        BillingClient.Builder builder =
                BillingClient.newBuilder(this);
        builder.setListener(purchaseListener);
        // Pending purchases are enabled, which lets handlePurchase see them; they are skipped
        // there until they reach the PURCHASED state.
        builder.enablePendingPurchases();

        billingClient = builder.build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                // Response code 0 is OK; any other setup result skips restoring, so premium is not
                // re-enabled on that launch.
                if (responseCode == 0) { // response okay
                    restorePurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * For a signed-in user, fetches the stored user document and merges it into local preferences,
     * then logs app_open in every case. Compared with the sign-in path, favourites are only
     * replaced when the stored list is non-empty, and custom stations only when present.
     */
    private void initAuthAndAnalytics() {
        firebaseAuth = FirebaseAuth.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);
        if (firebaseAuth.getCurrentUser() != null) {
            GetUser getUser = new GetUser(new GetUser.DocumentListener() {
                @Override
                public void onSuccess(User user) {
                    if (user != null) {
                        AppPreferences.setAutoPlay(MainActivity.this, user.isPreferenceAutoPlayRadio());
                        // An empty stored list leaves local favourites untouched, so favourites
                        // added offline are not wiped at startup.
                        if (user.getFavouriteStations() != null) {
                            if (user.getFavouriteStations().size() > 0) {
                                AppPreferences.setUserFavouriteStations(MainActivity.this, user.getFavouriteStations());
                                pagerAdapter.reloadFavourites(); // reload
                            }
                        }
                        // The raw list is saved first, then parsed into CustomStation objects for
                        // the repository; a parse result of null keeps the repository's current
                        // stations.
                        if (user.getCustomStations() != null) {
                            AppPreferences.setCustomStations(MainActivity.this, user.getCustomStations(), false);
                            // Convert the user's custom stations and store them
                            List<CustomStation> customStationList = RadioUtils.parseStationList(user.getCustomStations());
                            if (customStationList != null) {
                                StationRepository.replaceCustomStations(MainActivity.this, customStationList);
                            }
                            pagerAdapter.reloadCustomStations(); // reload
                        }

                        // A higher remote count replaces the local one. When the local count is
                        // more than 5 ahead it is written back: remote 10 with local 16 differs by
                        // 6 and is saved, while local 14 differs by 4 and is not.
                        int localPlays = AppPreferences.getPlays(MainActivity.this);

                        // Pick up where the user left off
                        if (user.getPlays() > localPlays) {
                            AppPreferences.setPlays(MainActivity.this, user.getPlays());
                        } else {
                            if (localPlays - user.getPlays() > 5) {
                                // local play count is more than 5 ahead, so store it for the user
                                user.setPlays(localPlays);

                                // The whole user object is written to users/{uid}, carrying the
                                // fetched fields plus the new play count.
                                Task<Void> dbUserTask = FirebaseFirestore.getInstance()
                                        .collection("users")
                                        .document(firebaseAuth.getCurrentUser().getUid())
                                        .set(user);
                                dbUserTask.addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {

                                    }
                                });
                                dbUserTask.addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {

                                    }
                                });
                            }
                        }
                    }
                }
            });

            getUser.init(firebaseAuth.getCurrentUser());
        }

        // Notify Firebase that app has been opened
        Bundle bundle = new Bundle();
        // Logged on every creation, including recreation after a country change or restart
        // request.
        analytics.logEvent("app_open", bundle);
    }

    /**
     * Skipped on first run; the flag is cleared when the main tutorial finishes.
     */
    private void initMoPub() {
        if (!AppPreferences.isFirstRun(this)) {
            SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder("YOUR_MOPUB_AD_UNIT_ID")
                    .withLogLevel(MoPubLog.LogLevel.NONE)
                    .withLegitimateInterestAllowed(false)
                    .build();
            SdkInitializationListener sdkInitializationListener = new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {
                    onAdsSetup();
                    onAdsLoaded();
                }
            };
        }
    }

    /**
     * Uses the billing client's cached in-app purchases, so it needs the connection that
     * initBilling has just set up. Each purchase goes through handlePurchase.
     */
    private void restorePurchases() {
        List<Purchase> purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
        if (purchases != null && purchases.size() > 0) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            // initMoPub is reached only when there are no in-app purchases at all; any purchase,
            // premium or not, skips it.
            initMoPub();
        }
    }
}
