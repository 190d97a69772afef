package am.radiogr.storage2;

import am.radiogr.firestore.collections.users.GetUser;
import am.radiogr.firestore.collections.users.custom_objects.User;
import am.radiogr.storage.IdTitlePair;
import am.radiogr.util.RadioUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that contains all the user's preferences of the app.
 */
public class AppPreferences {

    /**
     * Sets the user's last country code.
     */
    public static boolean setCountryCode(Context context, String countryCode) {
        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferencesEditor.putString("COUNTRY_CODE", countryCode);
        // commit() writes synchronously and returns whether the write reached storage; each setter
        // here passes that result on.
        return preferencesEditor.commit();
    }

    /**
     * Gets the user's last country code.
     */
    public static String getCountryCode(Context context) {
        // Null when no country code has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("COUNTRY_CODE", null);
    }

    /**
     * Sets when and what is the alarm (which station, which date/time).
     */
    public static boolean setAlarm(Context context, long triggerAtMillis, String stationId) {
        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Trigger time and station id are stored together as one serialized IdTitlePair, with
        // the station id in the title slot.
        preferencesEditor.putString("ALARM", new IdTitlePair(triggerAtMillis, stationId).serialize());
        return preferencesEditor.commit();
    }

    /**
     * Gets what is the alarm. If there is a valid one, it returns it, else null.
     */
    public static IdTitlePair getAlarm(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing or cleared entry reaches the IdTitlePair constructor as null. Only a pair that
        // passes isValid() is returned; anything else yields null.
        IdTitlePair idTitlePair = new IdTitlePair(prefs.getString("ALARM", null));
        return idTitlePair.isValid() ? idTitlePair : null;
    }

    /**
     * Clears the alarm.
     */
    public static boolean clearAlarm(Context context) {
        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Putting null removes the key, so getAlarm afterwards reads null.
        preferencesEditor.putString("ALARM", null);
        return preferencesEditor.commit();
    }

    /**
     * Sets the app's version code last run.
     */
    public static boolean setLastVersionCodeRun(Context context, int versionCodeRun) {
        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferencesEditor.putInt("LAST_VERSION_CODE_RUN", versionCodeRun);
        return preferencesEditor.commit();
    }

    /**
     * Gets the app's version code last run.
     */
    public static int getLastVersionCodeRun(Context context) {
        // -1 means no version code has been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("LAST_VERSION_CODE_RUN", -1);
    }

    /**
     * Sets if tutorial shall be shown.
     */
    public static boolean setFirstRun(Context context, boolean showTutorial) {
        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferencesEditor.putBoolean("SHOW_TUTORIAL", showTutorial);
        return preferencesEditor.commit();
    }

    /**
     * Gets if tutorial shall be shown.
     * Returns true by default, if was not set.
     */
    public static boolean isFirstRun(Context context) {
        // Defaults to true, so the tutorial shows until it is explicitly turned off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SHOW_TUTORIAL", true);
    }

    /**
     * Sets the DMS check value.
     */
    public static boolean setDmsCheck(Context context, long lastCheckTime) {
        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferencesEditor.putLong("DMS_CHECK", lastCheckTime);
        return preferencesEditor.commit();
    }

    /**
     * Gets the DMS check value, -1 if not set.
     */
    public static long getDmsCheck(Context context) {
        // -1 when unset; a stored -1 cannot be told apart from "unset".
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("DMS_CHECK", -1);
    }

    /**
     * Sets the map type.
     */
    public static boolean setMapType(Context context, String googleMapsType) {
        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferencesEditor.putString("preference_map_type", googleMapsType);
        return preferencesEditor.commit();
    }

    /**
     * Gets the map type.
     */
    public static String getMapType(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("preference_map_type", "MAP_TYPE_NORMAL");
    }

    /**
     * Sets the buffer size in the app.
     */
    public static boolean setBufferSize(Context context, String bufferSize) {
        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferencesEditor.putString("preference_buffer_size", bufferSize);
        return preferencesEditor.commit();
    }

    /**
     * Gets the buffer size in the app.
     */
    public static String getBufferSize(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("preference_buffer_size", "DEFAULT");
    }

    /**
     * Sets the theme in the app.
     */
    public static boolean setTheme(Context context, String theme) {
        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferencesEditor.putString("preference_theme", theme);
        return preferencesEditor.commit();
    }

    /**
     * Gets the theme in the app.
     */
    public static String getTheme(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("preference_theme", "MODE_NIGHT_FOLLOW_SYSTEM");
    }

    /**
     * Sets if the app shall automatically play radio.
     */
    public static boolean setAutoPlay(Context context, boolean autoPlay) {
        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferencesEditor.putBoolean("preference_auto_play_radio", autoPlay);
        return preferencesEditor.commit();
    }

    /**
     * Gets if the app shall automatically play radio.
     */
    public static boolean isAutoPlayRadio(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_auto_play_radio", false);
    }

    /**
     * Sets the user custom stations string and, if requested, syncs it to the cloud database.
     */
    public static void setCustomStations(final Context context, final String customStations, boolean syncToCloud) {
        // The local value is saved first and kept whatever happens with the cloud sync below; the
        // commit result is not returned.
        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferencesEditor.putString("CUSTOM_STATIONS", customStations);
        preferencesEditor.commit();

        // When the caller passes false, the cloud sync is skipped without consulting FirebaseAuth.
        if (!syncToCloud) {
            return;
        }

        // Sync custom stations to firestore
        // ---
        // Only when a user is signed in
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        if (firebaseAuth.getCurrentUser() == null) {
            return;
        }

        // Firestore instance
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        User user = GetUser.getInstance();
        // Only sync when a cached user exists
        if (user == null) {
            return;
        }

        // Update local user data instance
        user.setCustomStations(customStations);

        // Update cloud database with the new modified instance
        db.collection("users").document(firebaseAuth.getCurrentUser().getUid()).set(user)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    // Both callbacks are empty. If the cloud write fails, local preferences and
                    // the cached User keep the new value while the cloud keeps the old one until
                    // the next sync.
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                    }
                });
    }

    /**
     * Syncs the user custom stations to the cloud database.
     */
    public static void syncCustomStations(final Context context) {
        // Get preferences manager
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when nothing has been stored yet; that null is put on the cached User unchanged.
        String customStationsStr = prefs.getString("CUSTOM_STATIONS", null);

        // Only when a user is signed in
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        if (firebaseAuth.getCurrentUser() == null) {
            return;
        }

        // Firestore instance
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        User user = GetUser.getInstance();
        // Only sync when a cached user exists
        if (user == null) {
            return;
        }

        // Update local user data instance
        user.setCustomStations(customStationsStr);

        // Update cloud database with the new modified instance
        db.collection("users").document(firebaseAuth.getCurrentUser().getUid()).set(user)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                    }
                });
    }

    /**
     * Sets the user favourite stations.
     */
    public static void setUserFavouriteStations(final Context context, List<String> userFavouriteStations) {
        // Local only. Unlike toggleFavouriteStation, nothing is pushed to the cached User or the
        // cloud.
        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferencesEditor.putString("USER_FAVOURITE_STATIONS", RadioUtils.joinWithCommas(userFavouriteStations));
        preferencesEditor.commit();
    }

    /**
     * Toggles the favourite station. Either we add it if it doesn't exist, or remove it if it exists.
     */
    public static void toggleFavouriteStation(final Context context, String stationId) {
        // Get preferences manager and preferences editor
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor preferencesEditor = prefs.edit();
        // Duplicate handling: remove(Object) drops only the first match, so an id stored twice
        // stays favourited after one toggle.
        List<String> favouriteStationsFromPreferences = null;

        // Get the favourite stations
        favouriteStationsFromPreferences = RadioUtils.parseCommaList(prefs.getString("USER_FAVOURITE_STATIONS", null));

        // If there are favourite stations, remove the station if it exists, else add it
        if (favouriteStationsFromPreferences != null) {
            // The parsed list is changed in place, so parseCommaList must return a modifiable
            // list.
            if (favouriteStationsFromPreferences.contains(stationId)) {
                favouriteStationsFromPreferences.remove(stationId);

            } else {
                favouriteStationsFromPreferences.add(stationId);
            }
        } else { // first station favourite
            // A null parse result starts a fresh list that holds only this station.
            favouriteStationsFromPreferences = new ArrayList<String>();
            favouriteStationsFromPreferences.add(stationId);
        }


        // Save the favourite stations back
        preferencesEditor.putString("USER_FAVOURITE_STATIONS", RadioUtils.joinWithCommas(favouriteStationsFromPreferences));
        // The local save happens before the sign-in and cached-user checks, so favourites persist
        // even when the cloud sync is skipped.
        preferencesEditor.commit();

        // Only when a user is signed in
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        if (firebaseAuth.getCurrentUser() == null) {
            return;
        }

        // Firestore instance
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        User user = GetUser.getInstance();
        // Only sync when a cached user exists
        if (user == null) {
            return;
        }

        // Update local user data instance
        user.setFavouriteStations(favouriteStationsFromPreferences);

        // Update cloud database with the new modified instance
        db.collection("users").document(firebaseAuth.getCurrentUser().getUid()).set(user)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    // The outcome of the cloud write is ignored, the same as in setCustomStations.
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {

            }
        });
    }

    /**
     * Syncs the favourite stations to the cloud database.
     */
    public static void syncFavouriteStations(final Context context) {
        // Get preferences manager
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A null parse result is put on the cached User unchanged.
        List<String> favouriteStationsFromPreferences = null;

        // Get the favourite stations
        favouriteStationsFromPreferences = RadioUtils.parseCommaList(prefs.getString("USER_FAVOURITE_STATIONS", null));

        // Only when a user is signed in
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        if (firebaseAuth.getCurrentUser() == null) {
            return;
        }

        // Firestore instance
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        User user = GetUser.getInstance();
        // Only sync when a cached user exists
        if (user == null) {
            return;
        }

        // Update local user data instance
        user.setFavouriteStations(favouriteStationsFromPreferences);

        // Update cloud database with the new modified instance
        db.collection("users").document(firebaseAuth.getCurrentUser().getUid()).set(user)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                    }
                });
    }

    /**
     * Adds the station to the recently played stations.
     */
    public static boolean addRecentlyPlayedStation(Context context, String stationId) {
        // Get preferences manager and preferences editor
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor preferencesEditor = prefs.edit();
        List<String> recentlyPlayedFromPreferences = null;

        // Get the recently played stations
        recentlyPlayedFromPreferences = RadioUtils.parseCommaList(prefs.getString("RECENTLY_PLAYED_STATIONS", null));

        // If there are recently played stations, add the station on top, removing it first if it already exists
        if (recentlyPlayedFromPreferences != null) {
            // If it already exists, remove it so we just place it on top
            if (recentlyPlayedFromPreferences.contains(stationId)) {
                // Removing before inserting moves an existing id to the top without duplicating
                // it: [A, B, C] plus B gives [B, A, C].
                recentlyPlayedFromPreferences.remove(stationId);
            }

            recentlyPlayedFromPreferences.add(0, stationId); // add on top

            int size = recentlyPlayedFromPreferences.size();
            // Keeps at most 10 entries, newest first. With 11, subList(10, 11).clear() writes
            // through to the list and drops the oldest.
            if (size > 10) { // cut off the list if needed
                recentlyPlayedFromPreferences.subList(10, size).clear();
            }
        } else { // first station played
            // A null parse result starts a fresh list that holds only this station.
            recentlyPlayedFromPreferences = new ArrayList<String>();
            recentlyPlayedFromPreferences.add(stationId);
        }


        // Save the recently played stations back
        preferencesEditor.putString("RECENTLY_PLAYED_STATIONS", RadioUtils.joinWithCommas(recentlyPlayedFromPreferences));
        // Returns whether the rewritten list reached storage.
        return preferencesEditor.commit();

    }

    /**
     * Gets a list of the recently played stations.
     */
    public static List<String> getRecentlyPlayedStations(Context context) {
        return RadioUtils.parseCommaList(PreferenceManager.getDefaultSharedPreferences(context).getString("RECENTLY_PLAYED_STATIONS", null));
    }

    /**
     * Gets a list of the user's favourite stations.
     */
    public static List<String> getUserFavouriteStations(Context context) {
        return RadioUtils.parseCommaList(PreferenceManager.getDefaultSharedPreferences(context).getString("USER_FAVOURITE_STATIONS", null));
    }

    /**
     * Gets the user custom stations string.
     */
    public static String getCustomStations(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("CUSTOM_STATIONS", null);
    }

    /**
     * Removes the station from the recently played stations.
     */
    public static boolean removeRecentlyPlayedStation(Context context, String stationId) {
        // Get preferences manager and preferences editor
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor preferencesEditor = prefs.edit();
        List<String> recentlyPlayedFromPreferences = null;

        // Get the recently played stations
        recentlyPlayedFromPreferences = RadioUtils.parseCommaList(prefs.getString("RECENTLY_PLAYED_STATIONS", null));

        // If there are recently played stations, just remove the station and back to preferences again
        if (recentlyPlayedFromPreferences != null) {
            if (recentlyPlayedFromPreferences.contains(stationId)) {
                recentlyPlayedFromPreferences.remove(stationId);
            }
        } else { // no stored list yet
            // A missing list is written back as an empty one rather than left unset.
            recentlyPlayedFromPreferences = new ArrayList<String>();
        }

        // Save the recently played stations back
        preferencesEditor.putString("RECENTLY_PLAYED_STATIONS", RadioUtils.joinWithCommas(recentlyPlayedFromPreferences));
        return preferencesEditor.commit();
    }

    /**
     * Gets a list of the recent searches.
     */
    public static List<String> getRecentSearches(Context context) {
        return RadioUtils.parseCommaList(PreferenceManager.getDefaultSharedPreferences(context).getString("RECENT_SEARCHES", null));
    }

    /**
     * Adds the search term to the recent searches list.
     */
    public static boolean addRecentSearch(Context context, String recentSearch) {
        // A null term is rejected with false and nothing is written.
        if (recentSearch == null) {
            return false;
        }

        // Get preferences manager and preferences editor
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor preferencesEditor = prefs.edit();
        List<String> currentRecentSearches = null;

        // Get the current recent searches
        currentRecentSearches = RadioUtils.parseCommaList(prefs.getString("RECENT_SEARCHES", null));

        // If there are recent searches, add the term on top, removing it first if it already exists
        if (currentRecentSearches != null) {
            // If it already exists, remove it so we just place it on top
            if (currentRecentSearches.contains(recentSearch)) {
                currentRecentSearches.remove(recentSearch);
            }

            // An existing term moves to the top instead of appearing twice.
            currentRecentSearches.add(0, recentSearch); // add on top

            int size = currentRecentSearches.size();
            // Keeps at most 5 entries. With 6, subList(5, 6).clear() drops the oldest.
            if (size > 5) { // cut off the list if needed
                currentRecentSearches.subList(5, size).clear();
            }
        } else { // first recent search
            currentRecentSearches = new ArrayList<String>();
            currentRecentSearches.add(recentSearch);
        }


        // Save the recent searches back
        preferencesEditor.putString("RECENT_SEARCHES", RadioUtils.joinWithCommas(currentRecentSearches));
        return preferencesEditor.commit();
    }


    /**
     * Sets the ad interval timestamp.
     */
    public static boolean setAdIntervalTimestamp(Context context, long timestamp) {
        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferencesEditor.putLong("AD_INTERVAL_TIMESTAMP", timestamp);
        return preferencesEditor.commit();
    }

    /**
     * Gets the ad interval timestamp. If not set yet, the current time is stored and returned.
     */
    public static long getAdIntervalTimestamp(Context context) {
        long timestamp = PreferenceManager.getDefaultSharedPreferences(context).getLong("AD_INTERVAL_TIMESTAMP", -1);
        // -1 marks "never set". The first call stores the current time, so later calls return that
        // same value.
        if (timestamp == -1) {
            timestamp = System.currentTimeMillis();
            // The commit result is ignored; if the write fails, the next call stamps a new time.
            setAdIntervalTimestamp(context, timestamp);
        }

        return timestamp;
    }

    /**
     * Sets the plays number.
     */
    public static boolean setPlays(Context context, int plays) {
        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferencesEditor.putInt("PLAYS", plays);
        return preferencesEditor.commit();
    }

    /**
     * Gets the plays number.
     */
    public static int getPlays(Context context) {
        // 0 when no plays have been counted.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("PLAYS", 0);
    }

    /**
     * Increments the plays number.
     */
    public static boolean incrementPlays(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int plays = prefs.getInt("PLAYS", 0);
        // At Integer.MAX_VALUE this wraps to Integer.MIN_VALUE.
        plays++;

        SharedPreferences.Editor preferencesEditor = prefs.edit();
        preferencesEditor.putInt("PLAYS", plays);
        return preferencesEditor.commit();
    }

}
