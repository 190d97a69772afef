/*
 * Answers media-browser requests by turning a parent media id into a list of child items, and a
 * station media id into full metadata. loadChildren matches the id against fixed section names and
 * queries StationRepository for that section's stations. It wraps each station as a playable item
 * whose id is built with MediaIds, while the roots and GENRE produce browsable folders.
 * loadChildrenAsync runs the same lookup on a background thread and hands the list to an
 * ItemsCallback. getMetadata parses the station id back out of such an item id and adds a logo
 * bitmap fetched through Picasso.
 */
package am.radiogr.mediasession.service.browse;

import am.radiogr.R;
import am.radiogr.dao.StationRepository;
import am.radiogr.db.models.Station;
import am.radiogr.models.Genre;
import am.radiogr.util.RadioUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the browsable station tree and the metadata of single stations for the media session.
 */
public class MediaLibrary {

    /**
     * Receives the result of loadChildrenAsync from AsyncTask.onPostExecute, which runs on the
     * main thread.
     */
    public interface ItemsCallback {
        void onChildrenLoaded(List<MediaBrowserCompat.MediaItem> items);
    }

    /**
     * Used for every playable list item. The station name goes into the artist key while the title
     * is left null, and one URI fills both the album-art and display-icon keys. Callers keep only
     * getDescription() of the result, so the list shows whatever description MediaMetadataCompat
     * derives from these keys.
     */
    private static MediaMetadataCompat createMetadata(String mediaId, String title, String displaySubtitle, String displayIconUri) {

        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, null);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, title);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, displaySubtitle);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, displayIconUri);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, displayIconUri);

        return metadataBuilder.build();
    }

    /**
     * Returns an empty list, not null, for an id that matches no branch. Branches are tried in
     * order: the exact matches for the two roots and GENRE come before the prefix tests, so
     * "GENRE" lists genre folders while "GENRE/Jazz" falls through to that genre's stations. A
     * null mediaId passes the three equals tests and then throws at the first startsWith.
     */
    public static List<MediaBrowserCompat.MediaItem> loadChildren(
            Context context,
            String mediaId) {

        List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();

        // The plain root lists recently played stations directly as playable items, with ids under
        // RECENTS so they resolve like the RECENTS folder's own items.
        if ("RADIOGRAM_ROOT".equals(mediaId)) {
            List<Station> stations = StationRepository.getStationsOrderedByRecent(context);
            if (stations != null) {
                for (Station s : stations) {
                    String hierarchyAwareMediaId = MediaIds.buildKey("RECENTS", s);
                    MediaMetadataCompat metadata = createMetadata(
                            hierarchyAwareMediaId,
                            s.getName(),
                            StringUtils.join(s.getGenres(), ", "),
                            RadioUtils.getLogoUrl(s.getId()));
                    MediaBrowserCompat.MediaItem radiogramItem = new MediaBrowserCompat.MediaItem(
                                    metadata.getDescription(),
                                    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                    children.add(radiogramItem);
                }
            }
        }
        else if ("ANDROID_AUTO_ROOT".equals(mediaId)) {

            // The Android Auto root instead returns four browsable folders whose ids are the
            // section names matched by the branches below; their titles come from string
            // resources.
            MediaDescriptionCompat.Builder desc1 = new MediaDescriptionCompat.Builder();
            desc1.setMediaId("COUNTRY_TOP");
            desc1.setTitle(context.getString(R.string.top_stations));
            MediaDescriptionCompat descBrowsable1 = desc1.build();
            children.add(new MediaBrowserCompat.MediaItem(descBrowsable1, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

            MediaDescriptionCompat.Builder desc2 = new MediaDescriptionCompat.Builder();
            desc2.setMediaId("RECENTS");
            desc2.setTitle(context.getString(R.string.recently_played_stations));
            MediaDescriptionCompat descBrowsable2 = desc2.build();
            children.add(new MediaBrowserCompat.MediaItem(descBrowsable2, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

            MediaDescriptionCompat.Builder desc3 = new MediaDescriptionCompat.Builder();
            desc3.setMediaId("FAVORITES");
            desc3.setTitle(context.getString(R.string.favourite_stations));
            MediaDescriptionCompat descBrowsable3 = desc3.build();
            children.add(new MediaBrowserCompat.MediaItem(descBrowsable3, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

            MediaDescriptionCompat.Builder desc5 = new MediaDescriptionCompat.Builder();
            desc5.setMediaId("GENRE");
            desc5.setTitle(context.getString(R.string.genre));
            MediaDescriptionCompat descBrowsable5 = desc5.build();
            children.add(new MediaBrowserCompat.MediaItem(descBrowsable5, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        else if ("GENRE".equals(mediaId)) {
            // Each genre becomes a folder id such as "GENRE/Jazz", which the next branch splits
            // back apart.
            List<Genre> genres = RadioUtils.loadGenres(context, false);
            if (genres != null) {
                for (Genre g : genres) {
                    MediaDescriptionCompat.Builder descb = new MediaDescriptionCompat.Builder();
                    descb.setMediaId(MediaIds.buildPath("GENRE", g.getName()));
                    descb.setTitle(g.getName());
                    MediaDescriptionCompat descBrowsable = descb.build();
                    children.add(new MediaBrowserCompat.MediaItem(descBrowsable, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                }
            }
        }
        else if (mediaId.startsWith("GENRE")) {
            // splitKey("GENRE/Jazz")[1] is "Jazz"; an id like "GENRE|5" gives null here, and that
            // null is what the repository receives as the genre.
            String _genre = MediaIds.splitKey(mediaId)[1];
            List<Station> stations = StationRepository.getStationsByGenre(context, _genre);
            if (stations != null) {
                for (Station s : stations) {
                    // Item ids keep the genre path, e.g. "GENRE/Jazz|42", so extractValue still
                    // finds the station and splitKey still finds the folder.
                    String hierarchyAwareMediaId = MediaIds.buildPathKey("GENRE", _genre, s);
                    MediaMetadataCompat metadata = createMetadata(
                            hierarchyAwareMediaId,
                            s.getName(),
                            StringUtils.join(s.getGenres(), ", "),
                            RadioUtils.getLogoUrl(s.getId()));
                    MediaDescriptionCompat description = metadata.getDescription();

                    MediaBrowserCompat.MediaItem radiogramItem = new MediaBrowserCompat.MediaItem(
                            description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                    children.add(radiogramItem);
                }
            }
        }
        else if (mediaId.startsWith("COUNTRY_TOP")) {
            List<Station> stations = StationRepository.getTopStations(context);
            if (stations != null) {
                for (Station s : stations) {
                    String hierarchyAwareMediaId = MediaIds.buildKey("COUNTRY_TOP", s);
                    MediaMetadataCompat metadata = createMetadata(
                            hierarchyAwareMediaId,
                            s.getName(),
                            StringUtils.join(s.getGenres(), ", "),
                            RadioUtils.getLogoUrl(s.getId()));
                    MediaDescriptionCompat description = metadata.getDescription();

                    MediaBrowserCompat.MediaItem radiogramItem = new MediaBrowserCompat.MediaItem(
                            description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                    children.add(radiogramItem);
                }
            }
        }
        else if (mediaId.startsWith("FAVORITES")) {
            List<Station> stations = StationRepository.getStationsOrderedByFavorites(context);
            if (stations != null) {
                for (Station s : stations) {
                    String hierarchyAwareMediaId = MediaIds.buildKey("FAVORITES", s);
                    MediaMetadataCompat metadata = createMetadata(
                            hierarchyAwareMediaId,
                            s.getName(),
                            StringUtils.join(s.getGenres(), ", "),
                            RadioUtils.getLogoUrl(s.getId()));
                    MediaDescriptionCompat description = metadata.getDescription();

                    MediaBrowserCompat.MediaItem radiogramItem = new MediaBrowserCompat.MediaItem(
                            description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                    children.add(radiogramItem);
                }
            }
        }
        else if (mediaId.startsWith("RECENTS")) {
            List<Station> stations = StationRepository.getStationsOrderedByRecent(context);
            if (stations != null) {
                for (Station s : stations) {
                    String hierarchyAwareMediaId = MediaIds.buildKey("RECENTS", s);
                    MediaMetadataCompat metadata = createMetadata(
                            hierarchyAwareMediaId,
                            s.getName(),
                            StringUtils.join(s.getGenres(), ", "),
                            RadioUtils.getLogoUrl(s.getId()));
                    MediaDescriptionCompat description = metadata.getDescription();

                    MediaBrowserCompat.MediaItem radiogramItem = new MediaBrowserCompat.MediaItem(
                            description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                    children.add(radiogramItem);
                }
            }
        }
        else if (mediaId.startsWith("LOCAL")) {
            String extra = MediaIds.extractValue(mediaId);
            if (extra != null) {
                Station currentStation = StationRepository.findStationDetails(context, extra);
                if (currentStation != null) {
                    // Stations near the location of the current one
                    List<Station> stations = StationRepository.findNearbyStations(context, currentStation.getLocation()[0], currentStation.getLocation()[1], 50);
                    for (Station s : stations) {
                        String hierarchyAwareMediaId = MediaIds.buildKey("LOCAL", s);
                        MediaMetadataCompat metadata = createMetadata(
                                hierarchyAwareMediaId,
                                s.getName(),
                                StringUtils.join(s.getGenres(), ", "),
                                RadioUtils.getLogoUrl(s.getId()));
                        MediaDescriptionCompat description = metadata.getDescription();

                        MediaBrowserCompat.MediaItem radiogramItem = new MediaBrowserCompat.MediaItem(
                                description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                        children.add(radiogramItem);
                    }
                }
            }
        }
        else if (mediaId.startsWith("CUSTOM")) {
            String extra = MediaIds.extractValue(mediaId);
            if (extra != null) {
                List<Station> stations = StationRepository.getCustomStations(context);
                if (stations != null) {
                    for (Station s : stations) {
                        String hierarchyAwareMediaId = MediaIds.buildKey("CUSTOM", s);
                        MediaMetadataCompat metadata = createMetadata(
                                hierarchyAwareMediaId,
                                s.getName(),
                                null,
                                null);
                        MediaDescriptionCompat description = metadata.getDescription();

                        MediaBrowserCompat.MediaItem radiogramItem = new MediaBrowserCompat.MediaItem(
                                description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                        children.add(radiogramItem);
                    }
                }
            }
        }
        else if (mediaId.startsWith("FEATURED")) {
            List<Station> stations = StationRepository.getChristmasStations(context);
            if (stations != null) {
                for (Station s : stations) {
                    String hierarchyAwareMediaId = MediaIds.buildKey("FEATURED", s);
                    MediaMetadataCompat metadata = createMetadata(
                            hierarchyAwareMediaId,
                            s.getName(),
                            StringUtils.join(s.getGenres(), ", "),
                            RadioUtils.getLogoUrl(s.getId()));
                    MediaDescriptionCompat description = metadata.getDescription();

                    MediaBrowserCompat.MediaItem radiogramItem = new MediaBrowserCompat.MediaItem(
                            description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                    children.add(radiogramItem);
                }
            }
        }
        else if (mediaId.startsWith("TOP_20")) {
            List<Station> stations = StationRepository.getFeaturedStations(context);
            if (stations != null) {
                for (Station s : stations) {
                    String hierarchyAwareMediaId = MediaIds.buildKey("TOP_20", s);
                    MediaMetadataCompat metadata = createMetadata(
                            hierarchyAwareMediaId,
                            s.getName(),
                            StringUtils.join(s.getGenres(), ", "),
                            RadioUtils.getLogoUrl(s.getId()));
                    MediaDescriptionCompat description = metadata.getDescription();

                    MediaBrowserCompat.MediaItem radiogramItem = new MediaBrowserCompat.MediaItem(
                            description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                    children.add(radiogramItem);
                }
            }
        }
        else if (mediaId.startsWith("RANDOM")) {
            String extra = MediaIds.extractValue(mediaId);
            if (extra != null) {
                Station _station = StationRepository.findStationDetails(context, extra);
                if (_station != null) {
                    String hierarchyAwareMediaId = MediaIds.buildKey("RANDOM", _station);
                    MediaMetadataCompat metadata = createMetadata(
                            hierarchyAwareMediaId,
                            _station.getName(),
                            StringUtils.join(_station.getGenres(), ", "),
                            RadioUtils.getLogoUrl(_station.getId()));
                    MediaDescriptionCompat description = metadata.getDescription();

                    MediaBrowserCompat.MediaItem radiogramItem = new MediaBrowserCompat.MediaItem(
                            description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                    children.add(radiogramItem);
                }

                List<Station> stations = StationRepository.getRandomStations(context, 50);
                if (stations != null) {
                    for (Station s : stations) {
                        String hierarchyAwareMediaId = MediaIds.buildKey("RANDOM", s);
                        MediaMetadataCompat metadata = createMetadata(
                                hierarchyAwareMediaId,
                                s.getName(),
                                StringUtils.join(s.getGenres(), ", "),
                                RadioUtils.getLogoUrl(s.getId()));
                        MediaDescriptionCompat description = metadata.getDescription();

                        MediaBrowserCompat.MediaItem radiogramItem = new MediaBrowserCompat.MediaItem(
                                description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                        children.add(radiogramItem);
                    }
                }
            }
        }

        return children;
    }

    /**
     * Runs loadChildren in doInBackground and delivers the list in onPostExecute. AsyncTask
     * requires execute() to be called from the main thread. With a null callback the loaded list
     * is simply dropped.
     */
    public static void loadChildrenAsync(
            final ItemsCallback callback, final Context context, final String mediaId) {
        new AsyncTask<Void, Void, List<MediaBrowserCompat.MediaItem>>() {

            @Override
            protected List<MediaBrowserCompat.MediaItem> doInBackground(Void... params) {
                return loadChildren(context, mediaId);
            }

            @Override
            protected void onPostExecute(List<MediaBrowserCompat.MediaItem> mediaItems) {
                if (callback != null) {
                    callback.onChildrenLoaded(mediaItems);
                }
            }
        }.execute();
    }

    /**
     * Returns null when the id has no '|' or the repository finds no station for the value after
     * it. The given mediaId is stored unchanged, so for "GENRE/Jazz|42" station "42" is looked up
     * while the metadata keeps the full path.
     */
    public static MediaMetadataCompat getMetadata(Context context, String mediaId) {

        String _id = MediaIds.extractValue(mediaId);
        if (_id == null)
            return null;

        Station s = StationRepository.findStationDetails(context, _id);
        if (s != null) {
            MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();

            // Custom stations get the app name as title and a bitmap decoded from a bundled
            // resource chosen by station name. They return here, before any network image load.
            if (s.isCustom()) {
                metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId);
                metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, context.getString(R.string.app_name));
                metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, s.getName());
                metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(
                        context.getResources(), RadioUtils.getCustomLogoResource(s.getName())));
                return metadataBuilder.build();
            }

            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId);

            // For other stations the joined genres fill both the title and the genre key, e.g.
            // genres Jazz and Blues give "Jazz, Blues", with the station name as artist.
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, StringUtils.join(s.getGenres(), ", "));
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, s.getName());
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, StringUtils.join(s.getGenres(), ", "));
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, RadioUtils.getLogoUrl(s.getId()));
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, RadioUtils.getLogoUrl(s.getId()));

            String url = RadioUtils.getLogoUrl(s.getId());
            // A one-element array lets the anonymous Target hand its bitmap back, since a captured
            // local must be effectively final and can't be reassigned.
            final Bitmap[] albumArt = new Bitmap[1];
            // mainThread is non-null only when this call runs on the main looper's thread, so the
            // test below is true exactly in that case.
            final Thread mainThread = Looper.myLooper() == Looper.getMainLooper() ? Thread.currentThread() : null;
            RequestCreator requestCreator = Picasso.with(context).load(url);
            requestCreator.error(R.drawable.placeholder_radio_logo);
            requestCreator.placeholder(R.drawable.image_placeholder);
            // onPrepareLoad does nothing. A failure stores null, which leaves the album-art bitmap
            // empty.
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    albumArt[0] = bitmap;
                }

                @Override
                public void onPrepareLoad(Drawable errorDrawable) {

                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    albumArt[0] = null;
                }
            };
            // On the main thread the logo is loaded asynchronously, elsewhere it is fetched blocking
            if (Thread.currentThread() == mainThread) {
                // into() only queues the request and returns at once. albumArt[0] is written when
                // Picasso later calls onBitmapLoaded, so the bitmap used below is whatever the
                // array holds when that line runs.
                requestCreator.into(target);
            }
            else {
                try {
                    // get() loads synchronously and must not run on the main thread, which is why
                    // it is used only in this branch. It throws IOException on failure, which is
                    // routed to onBitmapFailed. The MEMORY label passed along is fixed and the
                    // Target ignores it.
                    target.onBitmapLoaded(requestCreator.get(), Picasso.LoadedFrom.MEMORY);
                } catch (IOException e) {
                    target.onBitmapFailed(null);
                }
            }

            // putBitmap receives null when loading failed or has not finished.
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt[0]);

            return metadataBuilder.build();
        }

        // No station matches the extracted id.
        return null;
    }
}
