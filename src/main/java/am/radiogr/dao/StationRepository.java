/*
 * Provides static queries and updates over a local SQLite database of radio stations, their
 * locations and their genres. Most list methods use the same two passes: one query joins stations,
 * station_locations and locations to build Station objects with city, state and coordinates, then
 * one query per station collects its genre names through station_genres. Each method opens its own
 * database through DatabaseHelper and closes it before returning, so no connection is shared
 * between calls. Errors are caught inside each method, and the caller gets an empty or partial
 * list, null, or false instead of an exception. Queries filtered by country use the code stored in
 * AppPreferences, or "GB" when none is stored.
 */
package am.radiogr.dao;

import am.radiogr.db.models.Station;
import am.radiogr.storage2.AppPreferences;
import am.radiogr.models.CustomStation;
import am.radiogr.models.SearchStation;
import am.radiogr.util.RadioUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * StationRepository
 *
 * Queries and updates the stations database.
 */

public class StationRepository {
    /**
     * Returns up to limit stations, nearest first to the given position, with each station's
     * genres filled in. Nearness is the sum of the squared differences in latitude and longitude,
     * in plain degrees and with no square root, because only the order matters. For example, at
     * (51.5, -0.1) a location at (51.6, 0.0) scores 0.01 + 0.01 = 0.02. The query has no country
     * condition, so stations from every country are ranked. If anything throws, the catch leaves
     * the list as it stood, which may be empty, partly filled, or missing genres, and the list is
     * returned rather than null.
     */
    public static List<Station> findNearbyStations(Context context, double currentLat, double currentLon, int limit) {
        List<Station> stations = new LinkedList<Station>();

        SQLiteDatabase db = null;

        try {
            db = new DatabaseHelper(context).getReadableDatabase();

            String countryCode = AppPreferences.getCountryCode(context);
            // Each ? placeholder binds one value, so the latitude and longitude are each passed
            // twice, in the order they appear in the ORDER BY. A station linked to several
            // locations produces one row per link, so it can appear more than once.
            Cursor csr = db.rawQuery("SELECT s.*, l.city, l.state, l.lat, l.lon FROM stations s, station_locations sl, locations l WHERE sl.station_id = s._id AND sl.location_id = l._id ORDER BY ((? - l.lat)*(? - l.lat)) + ((? - l.lon)*(? - l.lon)) ASC LIMIT ?", new String[]{ String.valueOf(currentLat), String.valueOf(currentLat), String.valueOf(currentLon), String.valueOf(currentLon), String.valueOf(limit) });


            while (csr.moveToNext()) {
                Station station = new Station();
                // _id is the integer row key, and the genre lookups below use it. The string id
                // read next is the key that the preference lists, updateStationStream and
                // findStationById use.
                station.setRowId((int) csr.getInt(csr.getColumnIndexOrThrow("_id")));
                station.setId(csr.getString(csr.getColumnIndexOrThrow("id")));
                station.setName(csr.getString(csr.getColumnIndexOrThrow("name")));
                station.setCity(csr.getString(csr.getColumnIndexOrThrow("city")));
                station.setState(csr.getString(csr.getColumnIndexOrThrow("state")));
                station.setCountry(csr.getString(csr.getColumnIndexOrThrow("country")));
                station.setStream(csr.getString(csr.getColumnIndexOrThrow("stream")));
                station.setHomepage(csr.getString(csr.getColumnIndexOrThrow("homepage")));
                station.setIsCustom((int) csr.getInt(csr.getColumnIndexOrThrow("is_custom")));
                station.setPlays((int) csr.getInt(csr.getColumnIndexOrThrow("plays")));
                // Coordinates are stored as a two-element array in the order latitude, longitude.
                // findStationsAtCoordinates reads its argument in the same order.
                station.setCoordinates(new double[]{ csr.getDouble(csr.getColumnIndexOrThrow("lat")), csr.getDouble(csr.getColumnIndexOrThrow("lon"))});

                stations.add(station);
            }

            // The station cursor is closed before the genre queries run on the same database.
            csr.close();

            // Fetch genres
            for (Station station : stations) {
                // This runs one extra query per station, joining station_genres to genres on the
                // station's row _id. Each station gets its own list, which stays empty when it has
                // no genre links.
                Cursor genreCsr = db.rawQuery("SELECT g.* FROM genres g, station_genres sg WHERE sg.station_id = ? AND sg.genre_id = g._id", new String[]{ String.valueOf(station.getRowId()) });
                List<String> genres = new ArrayList<String>();

                while (genreCsr.moveToNext()) {
                    genres.add(genreCsr.getString((genreCsr.getColumnIndexOrThrow("genre"))));
                }

                station.setGenres(genres);
                genreCsr.close();
            }
        }
        catch (Exception ex) {

        }
        finally {
            // db is still null when DatabaseHelper or getReadableDatabase threw, so it is closed
            // only if it was opened.
            if (db != null) {
                db.close();
            }
        }

        // This is always a non-null list, even after an error, unlike most list methods here.
        return stations;
    }

    /**
     * Returns up to limit randomly chosen stations from the user's country, with genres. ORDER BY
     * RANDOM() shuffles the joined rows before LIMIT cuts them, so each call can return a
     * different sample. If anything throws, the catch leaves whatever was gathered, and a non-null
     * list is returned.
     */
    public static List<Station> getRandomStations(Context context, int limit) {
        List<Station> stations = new LinkedList<Station>();

        SQLiteDatabase db = null;

        try {
            db = new DatabaseHelper(context).getReadableDatabase();

            String countryCode = AppPreferences.getCountryCode(context);

            // The fallback "GB" applies when AppPreferences has no stored country code. The second
            // value binds the LIMIT.
            Cursor csr = db.rawQuery("SELECT s.*, l.city, l.state, l.lat, l.lon FROM stations s, station_locations sl, locations l WHERE s.country = ? AND sl.station_id = s._id AND sl.location_id = l._id ORDER BY RANDOM() LIMIT ?", new String[]{ ((countryCode == null) ? "GB" : countryCode), String.valueOf(limit) });

            while (csr.moveToNext()) {
                Station station = new Station();
                station.setRowId((int) csr.getInt(csr.getColumnIndexOrThrow("_id")));
                station.setId(csr.getString(csr.getColumnIndexOrThrow("id")));
                station.setName(csr.getString(csr.getColumnIndexOrThrow("name")));
                station.setCity(csr.getString(csr.getColumnIndexOrThrow("city")));
                station.setState(csr.getString(csr.getColumnIndexOrThrow("state")));
                station.setCountry(csr.getString(csr.getColumnIndexOrThrow("country")));
                station.setStream(csr.getString(csr.getColumnIndexOrThrow("stream")));
                station.setHomepage(csr.getString(csr.getColumnIndexOrThrow("homepage")));
                station.setIsCustom((int) csr.getInt(csr.getColumnIndexOrThrow("is_custom")));
                station.setPlays((int) csr.getInt(csr.getColumnIndexOrThrow("plays")));
                station.setCoordinates(new double[]{ csr.getDouble(csr.getColumnIndexOrThrow("lat")), csr.getDouble(csr.getColumnIndexOrThrow("lon"))});

                stations.add(station);
            }

            csr.close();

            // Fetch genres
            for (Station station : stations) {
                Cursor genreCsr = db.rawQuery("SELECT g.* FROM genres g, station_genres sg WHERE sg.station_id = ? AND sg.genre_id = g._id", new String[]{ String.valueOf(station.getRowId()) });
                List<String> genres = new ArrayList<String>();

                while (genreCsr.moveToNext()) {
                    genres.add(genreCsr.getString((genreCsr.getColumnIndexOrThrow("genre"))));
                }

                station.setGenres(genres);
                genreCsr.close();
            }
        }
        catch (Exception ex) {

        }
        finally {
            if (db != null) {
                db.close();
            }
        }

        return stations;
    }

    /**
     * Returns every station whose location has exactly the given latitude (mapCoord[0]) and
     * longitude (mapCoord[1]), with genres, sorted by name ignoring case. The test is equality,
     * not nearness, so a match needs the same values that are stored, such as a Station's own
     * coordinates array. Any exception makes the method return null, while no match gives an empty
     * list.
     */
    public static List<Station> findStationsAtCoordinates(Context context, double[] mapCoord) {
        LinkedList<Station> stations = null;

        SQLiteDatabase db = null;

        try {
            stations = new LinkedList<Station>();

            db = new DatabaseHelper(context).getReadableDatabase();

            String countryCode = AppPreferences.getCountryCode(context);

            // Get all stations at the given coordinates
            String[] strCoord = new String[]{ String.valueOf(mapCoord[0]), String.valueOf(mapCoord[1]) };
            // The coordinates are bound as their String.valueOf text. There is no country
            // condition, so stations from any country at that point are returned.
            Cursor csr = db.rawQuery("SELECT s.*, l.city, l.state, l.lat, l.lon FROM stations s, station_locations sl, locations l WHERE l.lat = ? AND l.lon = ? AND sl.station_id = s._id AND sl.location_id = l._id", strCoord);

            while (csr.moveToNext()) {

                Station station = new Station();
                station.setRowId((int) csr.getInt(csr.getColumnIndexOrThrow("_id")));
                station.setId(csr.getString(csr.getColumnIndexOrThrow("id")));
                station.setName(csr.getString(csr.getColumnIndexOrThrow("name")));
                station.setCity(csr.getString(csr.getColumnIndexOrThrow("city")));
                station.setState(csr.getString(csr.getColumnIndexOrThrow("state")));
                station.setCountry(csr.getString(csr.getColumnIndexOrThrow("country")));
                station.setStream(csr.getString(csr.getColumnIndexOrThrow("stream")));
                station.setHomepage(csr.getString(csr.getColumnIndexOrThrow("homepage")));
                station.setIsCustom((int) csr.getInt(csr.getColumnIndexOrThrow("is_custom")));
                station.setPlays((int) csr.getInt(csr.getColumnIndexOrThrow("plays")));
                station.setCoordinates(new double[]{ csr.getDouble(csr.getColumnIndexOrThrow("lat")), csr.getDouble(csr.getColumnIndexOrThrow("lon"))});

                stations.add(station);
            }

            csr.close();

            // Fetch genres
            for (Station station : stations) {
                Cursor genreCsr = db.rawQuery("SELECT g.* from genres g, station_genres sg WHERE sg.station_id = ? AND sg.genre_id = g._id", new String[]{ String.valueOf(station.getRowId()) });
                List<String> genres = new ArrayList<String>();

                while (genreCsr.moveToNext()) {
                    genres.add(genreCsr.getString((genreCsr.getColumnIndexOrThrow("genre"))));
                }

                station.setGenres(genres);
                genreCsr.close();
            }

            // Sort stations according to the station name
            if (stations.size() > 0) {
                // The size check skips the sort for an empty list. If a station has a null name,
                // compare throws, and the catch below turns the whole result into null.
                Collections.sort(stations, new Comparator<Station>() {
                    @Override
                    public int compare(Station lhs, Station rhs) {
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    }
                });
            }
        }
        catch (Exception ex)
        {
            return null;
        }
        finally {
            if (db != null) {
                db.close();
            }
        }

        return stations;
    }

    /**
     * Reports whether the stations table has at least one row. SQLite returns EXISTS as a single
     * row holding 1 or 0, so column 0 of the first row decides the answer. Any exception leaves
     * the answer false.
     */
    public static boolean hasStations(Context context) {
        boolean exists = false;

        try {
            SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();

            Cursor csr = db.rawQuery("SELECT EXISTS(SELECT 1 FROM stations)", null);
            csr.moveToFirst();

            // Only the value 1 counts as true. The result comes from the EXISTS query above, which
            // returns 1 or 0.
            exists = (csr.getInt(0) == 1)?true:false;

            csr.close();

            db.close();
        }
        catch (Exception ex) {

        }

        return exists;
    }

    /**
     * Sets the stream column of every row whose string id equals stationId. The row count from
     * update is ignored, so an id that matches nothing still returns true. false comes only from
     * an exception.
     */
    public static boolean updateStationStream(Context context, String stationId, String stream) {
        SQLiteDatabase db = null;

        try {
            db = new DatabaseHelper(context).getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("stream", stream);

            // The id is passed as a bound argument, so its text is matched exactly.
            db.update("stations", values, "id = ?", new String[]{ stationId });
        }
        catch (Exception ex) {
            return false;
        }
        finally {
            if (db != null) {
                db.close();
            }
        }

        return true;
    }

    /**
     * Deletes every custom station row (is_custom '1'), then inserts the given list as new custom
     * rows. Each row gets an empty country and homepage, is_custom 1 and plays 0. No
     * station_locations row is written here, so the queries in this class that join locations
     * return such a station only if a link exists. getCustomStations and findStationById read the
     * stations table alone.
     */
    public static boolean replaceCustomStations(Context context, List<CustomStation> stations) {
        SQLiteDatabase db = null;

        // This holds the result of the latest insert and decides the return value. -1 is the value
        // SQLiteDatabase.insert returns on failure and also the starting state. If the delete
        // throws, the value is still -1 and the method returns false.
        long id = -1;

        try {
            db = new DatabaseHelper(context).getReadableDatabase();

            // Remove existing stations
            db.execSQL("DELETE FROM stations WHERE is_custom = '1'");

            // Insert
            if (stations != null && stations.size() > 0) {
                // Stations are inserted in list order. Rows inserted before a failure stay in the
                // table.
                for(CustomStation customStation : stations) {
                    // Insert
                    ContentValues values = new ContentValues();

                    values.put("id", customStation.getId());
                    values.put("name", customStation.getName());
                    values.put("country", "");
                    values.put("stream", customStation.getStream());
                    values.put("homepage", "");
                    values.put("is_custom", 1);
                    values.put("plays", 0);

                    // The first insert that returns -1 stops the loop. The method then returns
                    // false, and no later stations are attempted.
                    id = db.insert("stations", null, values);

                    if (id == -1) {
                        break;
                    }
                }

            }
            else {
                // Nothing to insert
                return true;
            }
        }
        catch (Exception ex) {

        }
        finally {
            if (db != null) {
                db.close();
            }
        }

        // An exception thrown after at least one successful insert still returns true, because id
        // keeps the last row id. With a null or empty list the method already returned true after
        // the delete, and the finally block still closed the database.
        return (id != -1) ? true : false;
    }

    /**
     * Looks up a station by its string id in the stations table alone. City, state, coordinates
     * and genres are not set and stay at whatever Station holds by default. Only the first
     * matching row is used. The method returns null when no row matches or when anything throws.
     */
    public static Station findStationById(Context context, String stationId) {
        List<Station> stations = new LinkedList<Station>();

        SQLiteDatabase db = null;

        Station station = null;

        try {
            db = new DatabaseHelper(context).getReadableDatabase();

            Cursor csr = db.rawQuery("SELECT s.* FROM stations s WHERE s.id = ? ", new String[]{ stationId });

            // A zero count leaves station null. moveToFirst is called only when at least one row
            // exists.
            if (csr.getCount() > 0) {
                csr.moveToFirst();

                station = new Station();
                station.setRowId((int) csr.getInt(csr.getColumnIndexOrThrow("_id")));
                station.setId(csr.getString(csr.getColumnIndexOrThrow("id")));
                station.setName(csr.getString(csr.getColumnIndexOrThrow("name")));
                station.setCountry(csr.getString(csr.getColumnIndexOrThrow("country")));
                station.setStream(csr.getString(csr.getColumnIndexOrThrow("stream")));
                station.setHomepage(csr.getString(csr.getColumnIndexOrThrow("homepage")));
                station.setIsCustom((int) csr.getInt(csr.getColumnIndexOrThrow("is_custom")));
                station.setPlays((int) csr.getInt(csr.getColumnIndexOrThrow("plays")));
            }

            csr.close();
        }
        catch (Exception ex) {

        }
        finally {
            if (db != null) {
                db.close();
            }
        }

        return station;
    }

    /**
     * Returns one station with its location fields and genres, or null when no joined row exists.
     * A station with no location link finds no row in the join, so it also gives null. The
     * startsWith check is outside the try, so a null stationId throws to the caller instead of
     * being caught.
     */
    public static Station findStationDetails(Context context, String stationId) {
        // Ids starting with '#' are looked up without location data
        if (stationId.startsWith("#")) {
            return findStationById(context, stationId);
        }

        SQLiteDatabase db = null;
        Station station = null;

        try {
            db = new DatabaseHelper(context).getReadableDatabase();

            // With several location links, only the first row read below is used, so city, state
            // and coordinates come from that row.
            Cursor csr = db.rawQuery("SELECT s.*, l.city, l.state, l.lat, l.lon FROM stations s, station_locations sl, locations l WHERE s.id = ? AND sl.station_id = s._id AND sl.location_id = l._id", new String[]{ stationId });

            if (csr.getCount() > 0) {
                csr.moveToFirst();

                station = new Station();
                station.setRowId((int) csr.getInt(csr.getColumnIndexOrThrow("_id")));
                station.setId(csr.getString(csr.getColumnIndexOrThrow("id")));
                station.setName(csr.getString(csr.getColumnIndexOrThrow("name")));
                station.setCity(csr.getString(csr.getColumnIndexOrThrow("city")));
                station.setState(csr.getString(csr.getColumnIndexOrThrow("state")));
                station.setCountry(csr.getString(csr.getColumnIndexOrThrow("country")));
                station.setStream(csr.getString(csr.getColumnIndexOrThrow("stream")));
                station.setHomepage(csr.getString(csr.getColumnIndexOrThrow("homepage")));
                station.setIsCustom((int) csr.getInt(csr.getColumnIndexOrThrow("is_custom")));
                station.setPlays((int) csr.getInt(csr.getColumnIndexOrThrow("plays")));
                station.setCoordinates(new double[]{ csr.getDouble(csr.getColumnIndexOrThrow("lat")), csr.getDouble(csr.getColumnIndexOrThrow("lon"))});
            }

            csr.close();

            // Get genres
            if (station != null) {
                // Genres are fetched only after a station row was found, using its integer row
                // _id.
                Cursor genreCsr = db.rawQuery("SELECT g.* from genres g, station_genres sg WHERE sg.station_id = ? AND sg.genre_id = g._id", new String[]{ String.valueOf(station.getRowId()) });
                List<String> genres = new ArrayList<String>();

                while (genreCsr.moveToNext()) {
                    genres.add(genreCsr.getString((genreCsr.getColumnIndexOrThrow("genre"))));
                }

                station.setGenres(genres);
                genreCsr.close();
            }
        }
        catch (Exception ex) {
            // On an exception the method returns whatever was built: null if the failure came
            // before the row was read, or a station without genres if it came during the genre
            // lookup.
            return station;
        }
        finally {
            if (db != null) {
                db.close();
            }
        }

        return station;
    }

    /**
     * Returns all stations in the user's country, or in "GB" when no country is stored, with
     * genres. No ORDER BY is given, so the order is whatever SQLite produces. Any exception gives
     * null instead of a partial list.
     */
    public static List<Station> getStationsInCountry(Context context) {
        LinkedList<Station> stations = null;

        SQLiteDatabase db = null;

        try {
            stations = new LinkedList<Station>();

            db = new DatabaseHelper(context).getReadableDatabase();

            String countryCode = AppPreferences.getCountryCode(context);
            Cursor csr = db.rawQuery("SELECT s.*, l.city, l.state, l.lat, l.lon FROM stations s, station_locations sl, locations l WHERE s.country = ? AND sl.station_id = s._id AND sl.location_id = l._id", new String[]{ ((countryCode == null) ? "GB" : countryCode) });

            while (csr.moveToNext()) {

                Station station = new Station();
                station.setRowId((int) csr.getInt(csr.getColumnIndexOrThrow("_id")));
                station.setId(csr.getString(csr.getColumnIndexOrThrow("id")));
                station.setName(csr.getString(csr.getColumnIndexOrThrow("name")));
                station.setCity(csr.getString(csr.getColumnIndexOrThrow("city")));
                station.setState(csr.getString(csr.getColumnIndexOrThrow("state")));
                station.setCountry(csr.getString(csr.getColumnIndexOrThrow("country")));
                station.setStream(csr.getString(csr.getColumnIndexOrThrow("stream")));
                station.setHomepage(csr.getString(csr.getColumnIndexOrThrow("homepage")));
                station.setIsCustom((int) csr.getInt(csr.getColumnIndexOrThrow("is_custom")));
                station.setPlays((int) csr.getInt(csr.getColumnIndexOrThrow("plays")));
                station.setCoordinates(new double[]{ csr.getDouble(csr.getColumnIndexOrThrow("lat")), csr.getDouble(csr.getColumnIndexOrThrow("lon"))});

                stations.add(station);
            }

            csr.close();

            // Fetch genres
            for (Station station : stations) {
                Cursor genreCsr = db.rawQuery("SELECT g.* FROM genres g, station_genres sg WHERE sg.station_id = ? AND sg.genre_id = g._id", new String[]{ String.valueOf(station.getRowId()) });
                List<String> genres = new ArrayList<String>();

                while (genreCsr.moveToNext()) {
                    genres.add(genreCsr.getString((genreCsr.getColumnIndexOrThrow("genre"))));
                }

                station.setGenres(genres);
                genreCsr.close();
            }


        }
        catch (Exception ex)
        {
            return null;
        }
        finally {
            if (db != null) {
                db.close();
            }
        }

        return stations;
    }

    /**
     * Returns the ten most played stations in the user's country, highest plays first, with
     * genres. Stations with equal plays have no tie-break and come back in whatever order SQLite
     * produces. A null result means an exception was thrown, and an empty list means no station
     * matched.
     */
    public static List<Station> getTopStations(Context context) {
        LinkedList<Station> stations = null;

        SQLiteDatabase db = null;

        try {
            stations = new LinkedList<Station>();

            db = new DatabaseHelper(context).getReadableDatabase();

            String countryCode = AppPreferences.getCountryCode(context);
            Cursor csr = db.rawQuery("SELECT s.*, l.city, l.state, l.lat, l.lon FROM stations s, station_locations sl, locations l WHERE s.country = ? AND sl.station_id = s._id AND sl.location_id = l._id ORDER BY plays DESC LIMIT 10", new String[]{ ((countryCode == null) ? "GB" : countryCode) });

            while (csr.moveToNext()) {

                Station station = new Station();
                station.setRowId((int) csr.getInt(csr.getColumnIndexOrThrow("_id")));
                station.setId(csr.getString(csr.getColumnIndexOrThrow("id")));
                station.setName(csr.getString(csr.getColumnIndexOrThrow("name")));
                station.setCity(csr.getString(csr.getColumnIndexOrThrow("city")));
                station.setState(csr.getString(csr.getColumnIndexOrThrow("state")));
                station.setCountry(csr.getString(csr.getColumnIndexOrThrow("country")));
                station.setStream(csr.getString(csr.getColumnIndexOrThrow("stream")));
                station.setHomepage(csr.getString(csr.getColumnIndexOrThrow("homepage")));
                station.setIsCustom((int) csr.getInt(csr.getColumnIndexOrThrow("is_custom")));
                station.setPlays((int) csr.getInt(csr.getColumnIndexOrThrow("plays")));
                station.setCoordinates(new double[]{ csr.getDouble(csr.getColumnIndexOrThrow("lat")), csr.getDouble(csr.getColumnIndexOrThrow("lon"))});

                stations.add(station);
            }

            csr.close();

            // Fetch genres
            for (Station station : stations) {
                Cursor genreCsr = db.rawQuery("SELECT g.* FROM genres g, station_genres sg WHERE sg.station_id = ? AND sg.genre_id = g._id", new String[]{ String.valueOf(station.getRowId()) });
                List<String> genres = new ArrayList<String>();

                while (genreCsr.moveToNext()) {
                    genres.add(genreCsr.getString((genreCsr.getColumnIndexOrThrow("genre"))));
                }

                station.setGenres(genres);
                genreCsr.close();
            }


        }
        catch (Exception ex)
        {
            return null;
        }
        finally {
            if (db != null) {
                db.close();
            }
        }

        return stations;
    }

    /**
     * Returns stations in the user's country that have the given genre, sorted by name ignoring
     * case, with all their genres attached. The exact string "All Stations" skips the genre join
     * and returns every station in the country. Any other value must equal a genres.genre value
     * exactly. A null genre throws at equals, and the catch turns that into a null result.
     */
    public static List<Station> getStationsByGenre(Context context, String genre) {
        LinkedList<Station> stations = null;

        SQLiteDatabase db = null;

        try {
            stations = new LinkedList<Station>();

            db = new DatabaseHelper(context).getReadableDatabase();

            String countryCode = AppPreferences.getCountryCode(context);
            Cursor csr = null;

            // The fallback country is set once here, so both query branches below bind the same
            // code.
            if (countryCode == null) {
                countryCode = "GB";
            }

            if (genre.equals("All Stations")) {
                csr = db.rawQuery("SELECT s.*, l.city, l.state, l.lat, l.lon FROM stations s, station_locations sl, locations l WHERE s.country = ? AND sl.station_id = s._id AND sl.location_id = l._id", new String[]{ countryCode });
            }
            else {

                // The join through station_genres keeps only stations linked to the named genre.
                // The per-station lookup below still loads every genre the station has, not just
                // this one.
                csr = db.rawQuery("SELECT s.*, l.city, l.state, l.lat, l.lon FROM stations s, station_locations sl, locations l, genres g, station_genres sg WHERE country = ? AND g.genre = ? AND (sl.station_id = s._id AND sl.location_id = l._id) AND (sg.station_id = s._id AND sg.genre_id = g._id)", new String[]{ countryCode, genre });
            }

            while (csr.moveToNext()) {

                Station station = new Station();
                station.setRowId((int) csr.getInt(csr.getColumnIndexOrThrow("_id")));
                station.setId(csr.getString(csr.getColumnIndexOrThrow("id")));
                station.setName(csr.getString(csr.getColumnIndexOrThrow("name")));
                station.setCity(csr.getString(csr.getColumnIndexOrThrow("city")));
                station.setState(csr.getString(csr.getColumnIndexOrThrow("state")));
                station.setCountry(csr.getString(csr.getColumnIndexOrThrow("country")));
                station.setStream(csr.getString(csr.getColumnIndexOrThrow("stream")));
                station.setHomepage(csr.getString(csr.getColumnIndexOrThrow("homepage")));
                station.setIsCustom((int) csr.getInt(csr.getColumnIndexOrThrow("is_custom")));
                station.setPlays((int) csr.getInt(csr.getColumnIndexOrThrow("plays")));
                station.setCoordinates(new double[]{ csr.getDouble(csr.getColumnIndexOrThrow("lat")), csr.getDouble(csr.getColumnIndexOrThrow("lon"))});

                stations.add(station);
            }

            csr.close();

            // Fetch genres
            for (Station station : stations) {
                Cursor genreCsr = db.rawQuery("SELECT g.* from genres g, station_genres sg WHERE sg.station_id = ? AND sg.genre_id = g._id", new String[]{ String.valueOf(station.getRowId()) });
                List<String> genres = new ArrayList<String>();

                while (genreCsr.moveToNext()) {
                    genres.add(genreCsr.getString((genreCsr.getColumnIndexOrThrow("genre"))));
                }

                station.setGenres(genres);
                genreCsr.close();
            }

            // Sort stations according to the station name
            if (stations.size() > 0) {
                // This is the same name sort as in findStationsAtCoordinates. A null name makes
                // the whole method return null.
                Collections.sort(stations, new Comparator<Station>() {
                    @Override
                    public int compare(Station lhs, Station rhs) {
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    }
                });
            }
        }
        catch (Exception ex)
        {
            return null;
        }
        finally {
            if (db != null) {
                db.close();
            }
        }

        return stations;
    }

    /**
     * Returns every custom station (is_custom '1') from the stations table alone. Rows written by
     * replaceCustomStations have no location join, so no city, state, coordinates or genres are
     * set. An empty list means no custom stations, and null means an exception.
     */
    public static List<Station> getCustomStations(Context context) {
        LinkedList<Station> stations = null;
        SQLiteDatabase db = null;

        try {
            stations = new LinkedList<Station>();

            db = new DatabaseHelper(context).getReadableDatabase();

            Cursor csr = db.rawQuery("SELECT s.* FROM stations s WHERE s.is_custom = ? ", new String[]{ "1" });

            while (csr.moveToNext()) {
                Station station = new Station();
                station.setRowId((int) csr.getInt(csr.getColumnIndexOrThrow("_id")));
                station.setId(csr.getString(csr.getColumnIndexOrThrow("id")));
                station.setName(csr.getString(csr.getColumnIndexOrThrow("name")));
                station.setCountry(csr.getString(csr.getColumnIndexOrThrow("country")));
                station.setStream(csr.getString(csr.getColumnIndexOrThrow("stream")));
                station.setHomepage(csr.getString(csr.getColumnIndexOrThrow("homepage")));
                station.setIsCustom((int) csr.getInt(csr.getColumnIndexOrThrow("is_custom")));
                station.setPlays((int) csr.getInt(csr.getColumnIndexOrThrow("plays")));

                // Add
                stations.add(station);
            }

            csr.close();
        }
        catch (Exception ex)
        {
            return null;
        }
        finally {
            if (db != null) {
                db.close();
            }
        }

        return stations;
    }

    /**
     * Returns the user's favourite stations in the order of the stored favourites list, with
     * genres. When the stored list is null or empty, the method returns null without opening the
     * database, so callers must treat null both as no favourites and as an error. Favourite ids
     * with no joined row in the database are left out of the result.
     */
    public static List<Station> getStationsOrderedByFavorites(Context context) {
        List<Station> stations = null;

        SQLiteDatabase db = null;

        try {
            // This is declared final because the comparator below captures it to rank each station
            // by its position in this list.
            final List<String> stationIds = AppPreferences.getUserFavouriteStations(context);

            if (stationIds != null && stationIds.size() > 0) {
                stations = new LinkedList<Station>();

                db = new DatabaseHelper(context).getReadableDatabase();

                // The id list is joined into the IN clause by RadioUtils.quoteAndJoin rather than
                // through bound arguments, so its output must be valid SQL literals separated by
                // commas.
                Cursor csr = db.rawQuery("SELECT s.*, l.city, l.state, l.lat, l.lon FROM stations s, station_locations sl, locations l WHERE s.id IN (" + RadioUtils.quoteAndJoin(stationIds, ',')+ ") AND sl.station_id = s._id AND sl.location_id = l._id" , null);

                while (csr.moveToNext()) {
                    Station station = new Station();
                    station.setRowId((int) csr.getInt(csr.getColumnIndexOrThrow("_id")));
                    station.setId(csr.getString(csr.getColumnIndexOrThrow("id")));
                    station.setName(csr.getString(csr.getColumnIndexOrThrow("name")));
                    station.setCity(csr.getString(csr.getColumnIndexOrThrow("city")));
                    station.setState(csr.getString(csr.getColumnIndexOrThrow("state")));
                    station.setCountry(csr.getString(csr.getColumnIndexOrThrow("country")));
                    station.setStream(csr.getString(csr.getColumnIndexOrThrow("stream")));
                    station.setHomepage(csr.getString(csr.getColumnIndexOrThrow("homepage")));
                    station.setIsCustom((int) csr.getInt(csr.getColumnIndexOrThrow("is_custom")));
                    station.setPlays((int) csr.getInt(csr.getColumnIndexOrThrow("plays")));
                    station.setCoordinates(new double[]{ csr.getDouble(csr.getColumnIndexOrThrow("lat")), csr.getDouble(csr.getColumnIndexOrThrow("lon"))});

                    // Add
                    stations.add(station);
                }

                csr.close();

                // Fetch genres
                for (Station station : stations) {
                    Cursor genreCsr = db.rawQuery("SELECT g.* FROM genres g, station_genres sg WHERE sg.station_id = ? AND sg.genre_id = g._id", new String[]{ String.valueOf(station.getRowId()) });
                    List<String> genres = new ArrayList<String>();

                    while (genreCsr.moveToNext()) {
                        genres.add(genreCsr.getString((genreCsr.getColumnIndexOrThrow("genre"))));
                    }

                    station.setGenres(genres);
                    genreCsr.close();
                }

                // Sort stations according to the order of the list
                Collections.sort(stations, new Comparator<Station>() {
                    @Override
                    public int compare(Station lhs, Station rhs) {
                        // Stations are ranked by their index in the favourites list. For example,
                        // favourites [b, a, c] give b=0, a=1 and c=2, so the result is b, a, c.
                        // Each returned id came from the IN list, so indexOf finds it, and the
                        // small non-negative indexes cannot overflow when subtracted.
                        return (stationIds.indexOf(lhs.getId()) - stationIds.indexOf(rhs.getId()));
                    }
                });
            }
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            if (db != null) {
                db.close();
            }
        }

        return stations;
    }

    /**
     * Returns stations from every country that are linked to the genre named "Christmas Music", in
     * random order and without a limit, with all their genres. No country filter is applied here.
     * Any exception gives null.
     */
    public static List<Station> getChristmasStations(Context context) {
        LinkedList<Station> stations = null;

        SQLiteDatabase db = null;

        try {
            stations = new LinkedList<Station>();

            db = new DatabaseHelper(context).getReadableDatabase();

            // RANDOM() reshuffles on every call. A station with several locations still appears
            // once per location link.
            Cursor csr = db.rawQuery("SELECT s.*, l.city, l.state, l.lat, l.lon FROM stations s, station_locations sl, locations l, genres g, station_genres sg WHERE g.genre = ? AND (sl.station_id = s._id AND sl.location_id = l._id) AND (sg.station_id = s._id AND sg.genre_id = g._id) ORDER BY RANDOM()", new String[]{ "Christmas Music" });

            while (csr.moveToNext()) {

                Station station = new Station();
                station.setRowId((int) csr.getInt(csr.getColumnIndexOrThrow("_id")));
                station.setId(csr.getString(csr.getColumnIndexOrThrow("id")));
                station.setName(csr.getString(csr.getColumnIndexOrThrow("name")));
                station.setCity(csr.getString(csr.getColumnIndexOrThrow("city")));
                station.setState(csr.getString(csr.getColumnIndexOrThrow("state")));
                station.setCountry(csr.getString(csr.getColumnIndexOrThrow("country")));
                station.setStream(csr.getString(csr.getColumnIndexOrThrow("stream")));
                station.setHomepage(csr.getString(csr.getColumnIndexOrThrow("homepage")));
                station.setIsCustom((int) csr.getInt(csr.getColumnIndexOrThrow("is_custom")));
                station.setPlays((int) csr.getInt(csr.getColumnIndexOrThrow("plays")));
                station.setCoordinates(new double[]{ csr.getDouble(csr.getColumnIndexOrThrow("lat")), csr.getDouble(csr.getColumnIndexOrThrow("lon"))});

                stations.add(station);
            }

            csr.close();

            // Fetch genres
            for (Station station : stations) {
                Cursor genreCsr = db.rawQuery("SELECT g.* from genres g, station_genres sg WHERE sg.station_id = ? AND sg.genre_id = g._id", new String[]{ String.valueOf(station.getRowId()) });
                List<String> genres = new ArrayList<String>();

                while (genreCsr.moveToNext()) {
                    genres.add(genreCsr.getString((genreCsr.getColumnIndexOrThrow("genre"))));
                }

                station.setGenres(genres);
                genreCsr.close();
            }
        }
        catch (Exception ex)
        {
            return null;
        }
        finally {
            if (db != null) {
                db.close();
            }
        }

        return stations;
    }

    /**
     * Returns every genre name in the order SQLite returns the rows, with no sorting or removal of
     * duplicates. null means an exception. The list is created only after the query succeeds.
     */
    public static List<String> getGenreNames(Context context) {
        List<String> genres = null;
        SQLiteDatabase db = null;

        try {
            db = new DatabaseHelper(context).getReadableDatabase();

            Cursor csr = db.rawQuery("SELECT genre FROM genres", null);
            genres = new ArrayList<String>();

            while (csr.moveToNext()) {
                genres.add(csr.getString(csr.getColumnIndexOrThrow("genre")));
            }

            csr.close();
        }
        catch (Exception ex)
        {
            return null;
        }
        finally {
            if (db != null) {
                db.close();
            }
        }

        return genres;
    }

    /**
     * Returns the recently played stations in the order of the stored recent list, with genres.
     * The logic matches getStationsOrderedByFavorites, but it reads
     * AppPreferences.getRecentlyPlayedStations. A null or empty stored list returns null without
     * opening the database.
     */
    public static List<Station> getStationsOrderedByRecent(Context context) {
        List<Station> stations = null;

        SQLiteDatabase db = null;

        try {
            final List<String> stationIds = AppPreferences.getRecentlyPlayedStations(context);

            if (stationIds != null && stationIds.size() > 0) {
                stations = new LinkedList<Station>();

                db = new DatabaseHelper(context).getReadableDatabase();

                // The IN list comes from RadioUtils.quoteAndJoin, as in the favourites query. Ids
                // with no joined station row are left out.
                Cursor csr = db.rawQuery("SELECT s.*, l.city, l.state, l.lat, l.lon FROM stations s, station_locations sl, locations l WHERE id IN (" + RadioUtils.quoteAndJoin(stationIds, ',')+ ") AND sl.station_id = s._id AND sl.location_id = l._id" , null);

                while (csr.moveToNext()) {
                    Station station = new Station();
                    station.setRowId((int) csr.getInt(csr.getColumnIndexOrThrow("_id")));
                    station.setId(csr.getString(csr.getColumnIndexOrThrow("id")));
                    station.setName(csr.getString(csr.getColumnIndexOrThrow("name")));
                    station.setCity(csr.getString(csr.getColumnIndexOrThrow("city")));
                    station.setState(csr.getString(csr.getColumnIndexOrThrow("state")));
                    station.setCountry(csr.getString(csr.getColumnIndexOrThrow("country")));
                    station.setStream(csr.getString(csr.getColumnIndexOrThrow("stream")));
                    station.setHomepage(csr.getString(csr.getColumnIndexOrThrow("homepage")));
                    station.setIsCustom((int) csr.getInt(csr.getColumnIndexOrThrow("is_custom")));
                    station.setPlays((int) csr.getInt(csr.getColumnIndexOrThrow("plays")));
                    station.setCoordinates(new double[]{ csr.getDouble(csr.getColumnIndexOrThrow("lat")), csr.getDouble(csr.getColumnIndexOrThrow("lon"))});

                    // Add
                    stations.add(station);
                }

                csr.close();

                // Fetch genres
                for (Station station : stations) {
                    Cursor genreCsr = db.rawQuery("SELECT g.* FROM genres g, station_genres sg WHERE sg.station_id = ? AND sg.genre_id = g._id", new String[]{ String.valueOf(station.getRowId()) });
                    List<String> genres = new ArrayList<String>();

                    while (genreCsr.moveToNext()) {
                        genres.add(genreCsr.getString((genreCsr.getColumnIndexOrThrow("genre"))));
                    }

                    station.setGenres(genres);
                    genreCsr.close();
                }

                // Sort stations according to the order of the list
                Collections.sort(stations, new Comparator<Station>() {
                    @Override
                    public int compare(Station lhs, Station rhs) {
                        // Stations are ranked by their index in the recent list, so the first
                        // stored id comes first. Each id returned by the query is in that list, so
                        // indexOf never gives -1 here.
                        return (stationIds.indexOf(lhs.getId()) - stationIds.indexOf(rhs.getId()));
                    }
                });
            }
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            if (db != null) {
                db.close();
            }
        }

        return stations;
    }

    /**
     * Builds light SearchStation records holding only id, name, country, city and state, for every
     * station in every country. There are no genres or streams and no filtering or sorting. A
     * station with several location links produces one record per link. null means an exception.
     */
    public static List<SearchStation> getStationSummaries(Context context) {
        LinkedList<SearchStation> stations = null;
        SQLiteDatabase db = null;

        try {
            stations = new LinkedList<SearchStation>();

            db = new DatabaseHelper(context).getReadableDatabase();

            Cursor csr = db.rawQuery("SELECT s.id, s.name, s.country, l.city, l.state FROM stations s, station_locations sl, locations l WHERE sl.station_id = s._id AND sl.location_id = l._id", null);

            while (csr.moveToNext()) {
                SearchStation station = new SearchStation();
                station.setId(csr.getString(csr.getColumnIndexOrThrow("id")));
                station.setName(csr.getString(csr.getColumnIndexOrThrow("name")));
                station.setCity(csr.getString(csr.getColumnIndexOrThrow("city")));
                station.setState(csr.getString(csr.getColumnIndexOrThrow("state")));
                station.setCountry(csr.getString(csr.getColumnIndexOrThrow("country")));

                stations.add(station);
            }

            csr.close();
        }
        catch (Exception ex)
        {
            return null;
        }
        finally {
            if (db != null) {
                db.close();
            }
        }

        return stations;
    }

    /**
     * Returns the stations whose ids are in a fixed list of twenty quoted id literals, in random
     * order, with genres. Listed ids that are missing from the database, or have no location link,
     * are left out. null means an exception.
     */
    public static List<Station> getFeaturedStations(Context context) {
        LinkedList<Station> stations = null;

        SQLiteDatabase db = null;

        try {
            stations = new LinkedList<Station>();

            db = new DatabaseHelper(context).getReadableDatabase();

            // TextUtils.join puts commas between literals that already carry their own single
            // quotes, producing the text of the IN list. ORDER BY RANDOM() shuffles the result on
            // each call.
            Cursor csr = db.rawQuery("SELECT s.*, l.city, l.state, l.lat, l.lon FROM stations s, station_locations sl, locations l WHERE id IN (" + TextUtils.join(",", new String[]{ "'ae0a5e69'", "'59dc75ac'", "'461c0c6a'", "'1f9ef11b'", "'cc89a504'", "'73411d78'", "'af6a2e0f'", "'dbfcce6c'", "'a4d5f4bb'", "'9725b57a'", "'e83a2efb'", "'50a770a6'", "'16071d2e'", "'af39c82f'", "'eec8cc9a'", "'7b8a2365'", "'da4aab2d'", "'b459d07'", "'ed205ad8'", "'68bd883a'" }) + ") AND sl.station_id = s._id AND sl.location_id = l._id ORDER BY RANDOM()", null);

            while (csr.moveToNext()) {

                Station station = new Station();
                station.setRowId((int) csr.getInt(csr.getColumnIndexOrThrow("_id")));
                station.setId(csr.getString(csr.getColumnIndexOrThrow("id")));
                station.setName(csr.getString(csr.getColumnIndexOrThrow("name")));
                station.setCity(csr.getString(csr.getColumnIndexOrThrow("city")));
                station.setState(csr.getString(csr.getColumnIndexOrThrow("state")));
                station.setCountry(csr.getString(csr.getColumnIndexOrThrow("country")));
                station.setStream(csr.getString(csr.getColumnIndexOrThrow("stream")));
                station.setHomepage(csr.getString(csr.getColumnIndexOrThrow("homepage")));
                station.setIsCustom((int) csr.getInt(csr.getColumnIndexOrThrow("is_custom")));
                station.setPlays((int) csr.getInt(csr.getColumnIndexOrThrow("plays")));
                station.setCoordinates(new double[]{ csr.getDouble(csr.getColumnIndexOrThrow("lat")), csr.getDouble(csr.getColumnIndexOrThrow("lon"))});

                stations.add(station);
            }

            csr.close();

            // Fetch genres
            for (Station station : stations) {
                // This uses the same per-station genre lookup as the other list methods, keyed by
                // the integer row _id.
                Cursor genreCsr = db.rawQuery("SELECT g.* from genres g, station_genres sg WHERE sg.station_id = ? AND sg.genre_id = g._id", new String[]{ String.valueOf(station.getRowId()) });
                List<String> genres = new ArrayList<String>();

                while (genreCsr.moveToNext()) {
                    genres.add(genreCsr.getString((genreCsr.getColumnIndexOrThrow("genre"))));
                }

                station.setGenres(genres);
                genreCsr.close();
            }
        }
        catch (Exception ex)
        {
            return null;
        }
        finally {
            if (db != null) {
                db.close();
            }
        }

        return stations;
    }
}
