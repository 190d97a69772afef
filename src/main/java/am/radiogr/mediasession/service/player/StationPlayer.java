/*
 * Plays one radio station at a time through ExoPlayer and reports its state and metadata to a
 * PlaybackCallback. prepare resolves the media id to a Station and builds a fresh player, with
 * buffering taken from preferences. It then chooses an HLS, DASH or progressive source from the
 * URL and calls the inherited play(). The onPlay, onPause and onStop overrides drive the player.
 * Player events become PlaybackStateCompat updates through setPlaybackState or setErrorState,
 * which both recompute the allowed actions from the stored state. A nested MetadataOutput tracks
 * ICY stream titles and rebuilds the session metadata from the station record whenever the title
 * changes.
 */
package am.radiogr.mediasession.service.player;

import am.radiogr.AppInfo;
import am.radiogr.R;
import am.radiogr.core.PlaybackTarget;
import am.radiogr.dao.StationRepository;
import am.radiogr.db.models.Station;
import am.radiogr.storage2.AppPreferences;
import am.radiogr.mediasession.service.AudioFocusPlayer;
import am.radiogr.mediasession.service.PlaybackCallback;
import am.radiogr.mediasession.service.browse.MediaIds;
import am.radiogr.util.RadioUtils;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.firebase.analytics.FirebaseAnalytics;

public final class StationPlayer extends AudioFocusPlayer {

    private final Context context;
    private PlaybackCallback callback;
    private SimpleExoPlayer player;
    /**
     * Holds the last PlaybackStateCompat state published, not an ExoPlayer state constant.
     * isPlaying and getAvailableActions read it.
     */
    private int playbackState;
    /**
     * Set by playStation and cleared by releasePlayer. onPlay does nothing while it is null.
     */
    private MediaSource mediaSource;
    /**
     * First the metadata passed to prepare, then each rebuild from updateMetadata. Its album-art
     * bitmap is carried into each rebuild.
     */
    private MediaMetadataCompat metadata;
    private String mediaId;
    private MetadataListener metadataListener;
    private FirebaseAnalytics analytics;

    public StationPlayer(Context context, PlaybackCallback callback) {
        super(context);
        // Keeps the application context for the player, preferences and repository lookups, so the
        // player does not hold a shorter-lived context. Analytics takes the context as passed.
        this.context = context.getApplicationContext();
        this.callback = callback;
        this.metadataListener = new MetadataListener();
        this.analytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public MediaMetadataCompat getMetadata() {
        return metadata;
    }

    /**
     * Every branch includes both skip bits, so the notification always shows previous and next for
     * this player. Example: STATE_PAUSED yields PLAY plus skips and the from-media-id and
     * from-search actions, but not PAUSE. Buffering, stopped and error fall to the default, which
     * offers both PLAY and PAUSE.
     */
    private long getAvailableActions() {
        switch (playbackState) {
            case PlaybackStateCompat.STATE_PLAYING:
                return PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                        PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
            case PlaybackStateCompat.STATE_PAUSED:
                return PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                        PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
            default:
                return PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                        PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
        }
    }

    /**
     * Position is always reported as 0 and speed as 1.0, and seekTo does nothing. The timestamp
     * lets controllers date the update.
     */
    private void setPlaybackState(int state) {
        playbackState = state;
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setActions(getAvailableActions());
        stateBuilder.setState(playbackState, 0, 1.0f, SystemClock.elapsedRealtime());
        callback.onPlaybackStateChanged(stateBuilder.build());
    }

    private void setErrorState(int state, String message) {
        playbackState = state;
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setActions(getAvailableActions());
        stateBuilder.setState(playbackState, 0, 1.0f, SystemClock.elapsedRealtime());
        // The error code is derived from the message text by RadioUtils. The message itself is
        // kept as the readable error.
        stateBuilder.setErrorMessage(RadioUtils.parseResponseCode(message), message);
        callback.onPlaybackStateChanged(stateBuilder.build());
    }

    private void initializePlayer() {

        // Milliseconds of audio needed before playback starts, and before it resumes after a
        // stall. The defaults are 2.5 s and 5 s. The "LARGE" preference raises both to 10 s.
        int bufferForPlayback = 2500;
        int bufferForPlaybackAfterRebuffer = 5000;

        try {
            // A null preference value would throw here and end in the error state through the
            // catch below.
            if (AppPreferences.getBufferSize(context).equals("LARGE")) {
                bufferForPlayback = 10000;
                bufferForPlaybackAfterRebuffer = 10000;
            }

            DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
            // Trims memory on reset and allocates in 64 KiB segments.
            loadControlBuilder.setAllocator(new DefaultAllocator(true, 65536));
            // Keeps at least 15 s and at most 50 s buffered, plus the two start thresholds chosen
            // above.
            loadControlBuilder.setBufferDurationsMs(15000, 50000, bufferForPlayback, bufferForPlaybackAfterRebuffer);
            // Lets the time thresholds decide when loading stops, even once the target byte size
            // is reached.
            loadControlBuilder.setPrioritizeTimeOverSizeThresholds(true);
            DefaultLoadControl loadControl = loadControlBuilder.build();

            SimpleExoPlayer.Builder playerBuilder = new SimpleExoPlayer.Builder(context);
            playerBuilder.setLoadControl(loadControl);
            player = playerBuilder.build();
            // Registered here and removed in releasePlayer, so ICY titles reach MetadataListener
            // only while this player exists.
            player.addMetadataOutput(metadataListener);
            player.addListener(new Player.EventListener() {
                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                }

                @Override
                public void onLoadingChanged(boolean isLoading) {
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {
                }

                @Override
                public void onSeekProcessed() {
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    String text = "playWhenReady = " + playWhenReady + ", playbackState = ";
                    // "buffering" and "ready" publish a state. "ready" publishes PLAYING only while
                    // playWhenReady holds, so ready-but-not-playing keeps the previous state. A stream
                    // the server ended pauses, so play starts it again. "idle" publishes nothing.
                    switch (playbackState) {
                        case Player.STATE_BUFFERING:
                            text += "buffering";
                            setPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
                            break;
                        case Player.STATE_ENDED:
                            text += "ended";
                            pause();
                            break;
                        case Player.STATE_IDLE:
                            text += "idle";
                            break;
                        case Player.STATE_READY:
                            text += "ready";
                            if (playWhenReady) {
                                setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                            }

                            break;
                        default:
                            text += "unknown";
                            break;
                    }
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // Uses the cause's message when there is one, which gives an error code and
                    // text. Otherwise it publishes a bare STATE_ERROR.
                    Throwable cause = error.getCause();
                    if (cause != null && cause.getMessage() != null) {
                        setErrorState(PlaybackStateCompat.STATE_ERROR, cause.getMessage());
                    } else {
                        setPlaybackState(PlaybackStateCompat.STATE_ERROR);
                    }

                }

                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                }
            });

        } catch (Exception e) {
            // Failures while building the player take the same error path. player may stay null,
            // so onPlay and setVolume then skip it.
            Throwable cause = e.getCause();
            if (cause != null && cause.getMessage() != null) {
                setErrorState(PlaybackStateCompat.STATE_ERROR, cause.getMessage());
            } else {
                setPlaybackState(PlaybackStateCompat.STATE_ERROR);
            }

        }
    }

    /**
     * The metadata output is removed before stopping, so a late ICY callback cannot rebuild
     * metadata for a released player. Nulling both fields makes onPlay a no-op until prepare runs
     * again.
     */
    private void releasePlayer() {
        if (player != null) {
            player.removeMetadataOutput(metadataListener);
            player.stop();
            player.release();
            player = null;
            mediaSource = null;
        }
    }

    @Override
    public void seekTo(long position) {
    }

    @Override
    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    @Override
    protected void onPlay() {
        // The previous ICY title is cleared and station-only metadata is published before
        // preparing, so the last song title does not carry over. The source is prepared each time
        // because stop() in onPause leaves ExoPlayer idle.
        if (player != null && mediaSource != null) {
            metadataListener.clearTitle();
            metadataListener.updateMetadata();
            player.prepare(mediaSource);
            player.setPlayWhenReady(true);
        }
    }

    @Override
    protected void onPause() {
        // PAUSED is published before stop() drops the connection and buffer. Resuming reconnects
        // through onPlay.
        setPlaybackState(PlaybackStateCompat.STATE_PAUSED);
        if (player != null) {
            player.stop();
        }
    }

    @Override
    protected void onStop() {
        // Releases the player entirely, so play does nothing until prepare builds a new one.
        setPlaybackState(PlaybackStateCompat.STATE_STOPPED);
        releasePlayer();
    }

    @Override
    public boolean isPlaying() {
        // Buffering, paused and error all count as not playing.
        return player != null && playbackState == PlaybackStateCompat.STATE_PLAYING;
    }

    @Override
    public void prepare(MediaMetadataCompat metadata) {
        // Releases the old player even when the new metadata is null or the station lookup fails.
        // In those cases no player remains and no state is published.
        releasePlayer();
        if (metadata != null) {
            this.metadata = metadata;
            this.mediaId = metadata.getDescription().getMediaId();
            if (this.mediaId != null) {
                // The station id is taken from the media id. A null at any step here stops
                // quietly.
                String stationId = MediaIds.extractValue(this.mediaId);
                if (stationId != null) {
                    Station selectedStation = StationRepository.findStationDetails(context, stationId);
                    if (selectedStation != null) {
                        initializePlayer();
                        playStation(selectedStation);
                    }
                }
            }
        }
    }

    private void playStation(Station station) {
        if (station != null) {

            // User agent from AppInfo, 8 s connect and read timeouts, and redirects between http
            // and https allowed.
            DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(AppInfo.getAppId(), 8000, 8000, true);
            // Custom stations use their own URL, and others use the catalogue stream URL.
            Uri uri = Uri.parse(station.isCustom() ? station.getCustomUrl() : station.getStreamUrl());
            // ".m3u8" anywhere in the URL selects HLS, for example "…/live.m3u8?x=1". Only a URL
            // ending in ".mpd" selects DASH, so "…/a.mpd?x=1" falls through to progressive.
            if (uri.toString().contains(".m3u8")) {
                mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            } else if (uri.toString().endsWith(".mpd")) {
                mediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            } else {
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            }

            // Playback is requested before the station is saved as recently played and the
            // play_station event is logged with id, name and the device target.
            play();
            AppPreferences.addRecentlyPlayedStation(context, station.getId());
            Bundle eventBundle = new Bundle();
            eventBundle.putString("id", station.getId());
            eventBundle.putString("name", station.getName());
            eventBundle.putString("via", String.valueOf(PlaybackTarget.DEVICE));
            analytics.logEvent("play_station", eventBundle);
        }
    }

    /**
     * Holds the current ICY title and reads and writes the outer mediaId, metadata and callback.
     */
    private class MetadataListener implements MetadataOutput {

        private String title;

        private void clearTitle() {
            this.title = null;
        }

        /**
         * Rebuilds the metadata from scratch on every call. The title comes from the ICY title if
         * set, else the app name for a custom station, else the station's country name. Artist is
         * always the station name, and genre the country name. Example: with no ICY title, a
         * catalogue station shows its country as the title, and the notification shows the station
         * name above it.
         */
        private void updateMetadata() {
            if (mediaId != null) {
                String stationId = MediaIds.extractValue(mediaId);
                if (stationId != null) {
                    Station selectedStation = StationRepository.findStationDetails(context, stationId);
                    MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId);
                    if (title != null) {
                        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
                    } else if (selectedStation.isCustom()) {
                        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, context.getString(R.string.app_name));
                    } else {
                        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, RadioUtils.getCountryName(context, selectedStation.getCountry()));
                    }
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, selectedStation.getName());
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, RadioUtils.getCountryName(context, selectedStation.getCountry()));
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, RadioUtils.getLogoUrl(selectedStation.getId()));
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, RadioUtils.getLogoUrl(selectedStation.getId()));

                    // The fresh builder would otherwise drop the album art already loaded into the
                    // previous metadata.
                    if (metadata != null && metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART) != null) {
                        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
                    }

                    // Replaces the outer metadata, so getMetadata returns this rebuilt copy.
                    metadata = metadataBuilder.build();
                    callback.onMetadataChanged(metadata);
                }
            }
        }

        /**
         * Handles only IcyInfo entries. A new non-empty title is stored and published. An empty or
         * null title clears a title that was set and republishes. A repeated identical title
         * publishes nothing, so each ICY block does not trigger a callback.
         */
        @Override
        public void onMetadata(Metadata metadata) {
            int metadataCount = metadata.length();
            if (metadataCount > 0) {
                for (int i = 0; i < metadataCount; i++) {
                    Metadata.Entry entry = metadata.get(i);
                    if (entry instanceof IcyInfo) {
                        IcyInfo icyInfo = (IcyInfo) entry;
                        String streamTitle = icyInfo.title;
                        if (streamTitle != null && streamTitle.length() > 0) {
                            if (!icyInfo.title.equals(title)) {
                                title = icyInfo.title;
                                updateMetadata();
                            }
                        } else {
                            if (title != null) {
                                title = null;
                                updateMetadata();
                            }
                        }
                    }
                }
            }
        }
    }
}
