/*
 * Static helpers for a radio app: reading genre and country lists from bundled JSON assets,
 * mapping country and genre codes to localized strings and drawables, converting custom-station
 * lists to and from JSON, joining strings for display and queries, and cutting bitmaps into
 * circles. The class has no fields, so calls share no state. loadGenres is the one helper that
 * combines several sources: it reads assets through readAssetText and counts stations from
 * StationRepository. Some pairs must stay in step: getCountryName and getFlagResource accept the
 * same country codes, parseStationList and toJsonStations share the "cs" layout, and
 * joinWithCommas output splits back through parseCommaList.
 */
package am.radiogr.util;

import am.radiogr.R;
import am.radiogr.dao.StationRepository;
import am.radiogr.db.models.Station;
import am.radiogr.models.Country;
import am.radiogr.models.CustomStation;
import am.radiogr.models.Genre;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.DisplayMetrics;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RadioUtils {
    // Private methods
    private static String readAssetText(Context context, String path) {
        try {
            AssetManager assetManager = context.getAssets();
            InputStream inputStream = assetManager.open(path);
            // The whole asset is read with a single read call into a buffer sized by available(),
            // then decoded as UTF-8. On an IOException the stack trace is printed and the method
            // returns null, which the callers hand to the JSON parser inside their own catch-all
            // blocks.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            return new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // Public methods
    // Check Internet Connection
    public static boolean isNetworkAvailable(Context context) {
        // The result is false when there is no active network at all. It is true both for a live
        // connection and for one that is still being set up.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    // Get Database Name
    public static String getDatabaseName() {
        // Returns a fixed file name. Every call gives the same value, so anything that opens the
        // database by this name refers to one file.
        return "s.db";
    }

    // Decode String
    public static String decodeBase64Chars(char[] chars) {
        // Only the first element of the argument is used. It becomes the first of 32 Base64
        // characters, and the other 31 are fixed. The decoded bytes are turned into a String with
        // the platform default charset. An empty array is not decoded and comes back as an empty
        // string.
        if (chars.length > 0) {
            char[] base = new char[]{chars[0], 'l', 'R', 'I', 'S', 'G', '5', 'p', 'V', 'w', '9', 'b', 'D', 'l', 'x', 'I', 'a', 'm', 'p', 't', 'b', 'l', '5', '7', 'V', '3', 'Z', 'm', 'b', 'g', 'I', 'C'};
            byte[] data = new String(base).getBytes();
            return new String(Base64.decode(data, Base64.DEFAULT));
        } else {
            return String.valueOf(chars);
        }
    }

    public static String decodeBase64Label(char[] str) {
        // Works like decodeBase64Chars, except that the caller's first char becomes the last of
        // the 32 Base64 characters instead of the first. An empty array returns an empty string
        // without decoding.
        if (str.length > 0) {
            char[] strBase = new char[]{'G', 'n', 'g', 'j', 'G', 'h', 'E', 'c', 'e', 'i', 'M', 'e', 'e', '3', 's', 'z', 'B', 'g', '0', '7', 'e', 'i', '4', 'n', 'A', 'Q', '0', 'o', 'G', 'n', 'Z', str[0]};
            byte[] dataBase = new String(strBase).getBytes();
            return new String(Base64.decode(dataBase, Base64.DEFAULT));
        } else {
            return String.valueOf(str);
        }
    }

    public static String stripAccents(String s) {
        // NFD splits an accented letter into its base letter plus a combining mark, so "é" becomes
        // "e" followed by U+0301, and the filter below can keep the "e" and drop the mark.
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        StringBuilder stripped = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            // Every char above 127 is dropped, not only combining marks. "Café" becomes "Cafe",
            // and a name written wholly in a non-Latin script such as Greek becomes an empty
            // string.
            if (c <= 127) stripped.append(c);
        }
        return stripped.toString();
    }

    // Load Genres
    public static List<Genre> loadGenres(Context context, boolean addEmptyGenreIfNeeded) {
        // The genres are read from genres.json and then each is counted against the stations
        // returned by StationRepository. The method returns null if the stations are null, if the
        // parsed root is null, or if any exception is thrown along the way, such as a missing
        // "genres" node or a failed cast.
        List<Genre> genres = new LinkedList<>();
        try {
            String json = readAssetText(context, "genres.json");
            JSONParser parser = new JSONParser();
            JSONObject items = (JSONObject) parser.parse(json);
            if (items != null) {
                JSONObject genresNode = (JSONObject) items.get("genres");
                // The expected layout is {"genres":{"genre":[...]}}. Each element is handed whole
                // to the Genre constructor.
                JSONArray genreArray = (JSONArray) genresNode.get("genre");
                JSONObject genreNode;
                for (int i = 0; i < genreArray.size(); i++) {
                    genreNode = (JSONObject) genreArray.get(i);
                    Genre genreEntry = new Genre(genreNode);
                    genres.add(genreEntry); // Add genre to list
                }

                // Count stations per genre
                Map<Genre, Integer> genresMap = new HashMap<>(); // Map with genres and their count
                // Only genres matched by at least one station get an entry in genresMap. A genre
                // listed in the asset that no station uses is never passed to the sorter.
                List<Station> stations = StationRepository.getStationsInCountry(context);
                if (stations != null) {
                    boolean otherGenreIsNeeded = false;
                    for (Station station : stations) {
                        List<String> stationGenresList = station.getGenres();

                        // Matching is exact and case-sensitive against Genre.getName(). For
                        // example, with stations tagged ["Pop","Jazz"] and ["Pop","Polka"], Pop
                        // counts 2 and Jazz counts 1. Polka matches no asset genre, so
                        // otherGenreIsNeeded is set.
                        for (String stationGenre : stationGenresList) {
                            boolean isAdded = false;
                            for (Genre genre : genres) {
                                // The loop does not stop after a match, so two asset genres with
                                // the same name would each be counted for one station tag.
                                if (genre.getName().equals(stationGenre)) {
                                    isAdded = true;
                                    int oldValue = 0;
                                    if (genresMap.containsKey(genre)) {
                                        oldValue = genresMap.get(genre);
                                    }
                                    genresMap.put(genre, oldValue + 1);
                                }
                            }
                            if (!isAdded) otherGenreIsNeeded = true;
                        }
                    }
                    // Sorter.sortGenresByValue receives the counts. The list returned below
                    // follows the iteration order of the set it gives back.
                    Set<Genre> genresSet = Sorter.sortGenresByValue(genresMap);
                    // "Other" is added only when some station tag matched no asset genre and the
                    // caller asked for it. Its JSON node carries the same name, icon and thumbnail
                    // keys that the Genre constructor reads from asset entries.
                    if (otherGenreIsNeeded && addEmptyGenreIfNeeded) {
                        // Some station genre is unknown, add the "Other" genre
                        JSONObject otherGenreNode = new JSONObject();
                        otherGenreNode.put("name", "Other");
                        otherGenreNode.put("icon", "genre_icon_other");
                        otherGenreNode.put("thumbnail", "genre_thumbnail_other");
                        Genre genre = new Genre(otherGenreNode);
                        genresSet.add(genre);
                    }
                    // The result is copied into a new ArrayList, so callers get a list that is
                    // separate from the sorter's set.
                    return new ArrayList<>(genresSet);
                } else return null;
            } else return null;
        } catch (Exception e) {
            return null;
        }
    }

    // Load Countries
    public static List<Country> loadCountries(Context context) {
        // The countries come from countries.json in the layout
        // {"countries":{"country":[{"code":...,"latlon":[lat,lon]}]}}, in asset order. A null root
        // or any exception, such as a missing node or a failed cast, makes the method return null
        // instead of returning a partial list.
        List<Country> countries = new LinkedList<>();
        try {
            String json = readAssetText(context, "countries.json");
            JSONParser parser = new JSONParser();
            JSONObject items = (JSONObject) parser.parse(json);
            if (items != null) {
                JSONObject countriesNode = (JSONObject) items.get("countries");
                JSONArray countryArray = (JSONArray) countriesNode.get("country");
                JSONObject countryNode;
                JSONArray latLong;
                for (int i = 0; i < countryArray.size(); i++) {
                    countryNode = (JSONObject) countryArray.get(i);
                    Country country;
                    country = new Country();
                    country.setCode((String) countryNode.get("code"));
                    latLong = (JSONArray) countryNode.get("latlon");
                    double[] latLongDouble = new double[]{0, 0};
                    // Both coordinates must be written with a fraction part, for example 23.0 and
                    // not 23. json-simple reads whole numbers as Long, so the Double cast would
                    // throw and the whole load would return null. Only the first two entries of
                    // latlon are read.
                    latLongDouble[0] = (Double) latLong.get(0);
                    latLongDouble[1] = (Double) latLong.get(1);
                    country.setLatLon(latLongDouble);
                    countries.add(country);
                }
                return countries;
            } else return null;
        } catch (Exception e) {
            return null;
        }
    }

    // Get Country Name
    public static String getCountryName(Context context, String countryCode) {
        // The match is exact and case-sensitive, so "gr" does not match "GR". A null code returns
        // an empty string.
        if (countryCode == null) return "";
        if (countryCode.equals("AD")) return context.getString(R.string.AD);
        if (countryCode.equals("AE")) return context.getString(R.string.AE);
        if (countryCode.equals("AR")) return context.getString(R.string.AR);
        if (countryCode.equals("AT")) return context.getString(R.string.AT);
        if (countryCode.equals("AU")) return context.getString(R.string.AU);
        if (countryCode.equals("BB")) return context.getString(R.string.BB);
        if (countryCode.equals("BD")) return context.getString(R.string.BD);
        if (countryCode.equals("BE")) return context.getString(R.string.BE);
        if (countryCode.equals("BG")) return context.getString(R.string.BG);
        if (countryCode.equals("BR")) return context.getString(R.string.BR);
        if (countryCode.equals("BS")) return context.getString(R.string.BS);
        if (countryCode.equals("CA")) return context.getString(R.string.CA);
        if (countryCode.equals("CH")) return context.getString(R.string.CH);
        if (countryCode.equals("CL")) return context.getString(R.string.CL);
        if (countryCode.equals("CO")) return context.getString(R.string.CO);
        if (countryCode.equals("CU")) return context.getString(R.string.CU);
        if (countryCode.equals("CY")) return context.getString(R.string.CY);
        if (countryCode.equals("CZ")) return context.getString(R.string.CZ);
        if (countryCode.equals("DE")) return context.getString(R.string.DE);
        if (countryCode.equals("DK")) return context.getString(R.string.DK);
        if (countryCode.equals("DZ")) return context.getString(R.string.DZ);
        if (countryCode.equals("EE")) return context.getString(R.string.EE);
        if (countryCode.equals("EG")) return context.getString(R.string.EG);
        if (countryCode.equals("ES")) return context.getString(R.string.ES);
        if (countryCode.equals("FI")) return context.getString(R.string.FI);
        if (countryCode.equals("FJ")) return context.getString(R.string.FJ);
        if (countryCode.equals("FR")) return context.getString(R.string.FR);
        if (countryCode.equals("GB")) return context.getString(R.string.GB);
        if (countryCode.equals("GP")) return context.getString(R.string.GP);
        if (countryCode.equals("GR")) return context.getString(R.string.GR);
        if (countryCode.equals("HK")) return context.getString(R.string.HK);
        if (countryCode.equals("HR")) return context.getString(R.string.HR);
        if (countryCode.equals("HU")) return context.getString(R.string.HU);
        if (countryCode.equals("ID")) return context.getString(R.string.ID);
        if (countryCode.equals("IE")) return context.getString(R.string.IE);
        if (countryCode.equals("IL")) return context.getString(R.string.IL);
        if (countryCode.equals("IN")) return context.getString(R.string.IN);
        if (countryCode.equals("IR")) return context.getString(R.string.IR);
        if (countryCode.equals("IS")) return context.getString(R.string.IS);
        if (countryCode.equals("IT")) return context.getString(R.string.IT);
        if (countryCode.equals("JM")) return context.getString(R.string.JM);
        if (countryCode.equals("JP")) return context.getString(R.string.JP);
        if (countryCode.equals("KR")) return context.getString(R.string.KR);
        if (countryCode.equals("LV")) return context.getString(R.string.LV);
        if (countryCode.equals("MA")) return context.getString(R.string.MA);
        if (countryCode.equals("MC")) return context.getString(R.string.MC);
        if (countryCode.equals("MX")) return context.getString(R.string.MX);
        if (countryCode.equals("NG")) return context.getString(R.string.NG);
        if (countryCode.equals("NL")) return context.getString(R.string.NL);
        if (countryCode.equals("NO")) return context.getString(R.string.NO);
        if (countryCode.equals("NZ")) return context.getString(R.string.NZ);
        if (countryCode.equals("PE")) return context.getString(R.string.PE);
        if (countryCode.equals("PK")) return context.getString(R.string.PK);
        if (countryCode.equals("PH")) return context.getString(R.string.PH);
        if (countryCode.equals("PL")) return context.getString(R.string.PL);
        if (countryCode.equals("PT")) return context.getString(R.string.PT);
        if (countryCode.equals("QA")) return context.getString(R.string.QA);
        if (countryCode.equals("RO")) return context.getString(R.string.RO);
        if (countryCode.equals("RS")) return context.getString(R.string.RS);
        if (countryCode.equals("RU")) return context.getString(R.string.RU);
        if (countryCode.equals("SA")) return context.getString(R.string.SA);
        if (countryCode.equals("SE")) return context.getString(R.string.SE);
        if (countryCode.equals("SG")) return context.getString(R.string.SG);
        if (countryCode.equals("SI")) return context.getString(R.string.SI);
        if (countryCode.equals("SK")) return context.getString(R.string.SK);
        if (countryCode.equals("TH")) return context.getString(R.string.TH);
        if (countryCode.equals("TR")) return context.getString(R.string.TR);
        if (countryCode.equals("UA")) return context.getString(R.string.UA);
        if (countryCode.equals("US")) return context.getString(R.string.US);
        if (countryCode.equals("ZA")) return context.getString(R.string.ZA);
        // Any code not listed above also returns an empty string, not the code itself.
        return "";
    }

    // Get Genre Name
    public static String getGenreName(Context context, String genreCode) {
        // The match is exact and case-sensitive against the English genre keys. A null code
        // returns an empty string.
        if (genreCode == null) return "";
        if (genreCode.equals("All Stations")) return context.getString(R.string.genre_all_stations);
        if (genreCode.equals("Other")) return context.getString(R.string.genre_other);
        if (genreCode.equals("Top 40")) return context.getString(R.string.genre_top_40);
        if (genreCode.equals("Pop")) return context.getString(R.string.genre_pop);
        if (genreCode.equals("News")) return context.getString(R.string.genre_news);
        if (genreCode.equals("Sports")) return context.getString(R.string.genre_sports);
        if (genreCode.equals("R&B")) return context.getString(R.string.genre_rnb);
        if (genreCode.equals("HipHop")) return context.getString(R.string.genre_hiphop);
        if (genreCode.equals("Dance")) return context.getString(R.string.genre_dance);
        if (genreCode.equals("Rock")) return context.getString(R.string.genre_rock);
        if (genreCode.equals("Alternative")) return context.getString(R.string.genre_alternative);
        if (genreCode.equals("Classic Hits")) return context.getString(R.string.genre_classic_hits);
        if (genreCode.equals("Oldies")) return context.getString(R.string.genre_oldies);
        if (genreCode.equals("Decades")) return context.getString(R.string.genre_decades);
        if (genreCode.equals("Jazz")) return context.getString(R.string.genre_jazz);
        if (genreCode.equals("Classical")) return context.getString(R.string.genre_classical);
        if (genreCode.equals("Adult Contemporary"))
            return context.getString(R.string.genre_adult_contemporary);
        if (genreCode.equals("Easy Listening"))
            return context.getString(R.string.genre_easy_listening);
        if (genreCode.equals("Country")) return context.getString(R.string.genre_country);
        if (genreCode.equals("Talk")) return context.getString(R.string.genre_talk);
        if (genreCode.equals("Community")) return context.getString(R.string.genre_community);
        if (genreCode.equals("Public Radio"))
            return context.getString(R.string.genre_public_radio);
        if (genreCode.equals("Student Radio"))
            return context.getString(R.string.genre_student_radio);
        if (genreCode.equals("Religion")) return context.getString(R.string.genre_religion);
        if (genreCode.equals("Bollywood")) return context.getString(R.string.genre_bollywood);
        if (genreCode.equals("Hindi")) return context.getString(R.string.genre_hindi);
        if (genreCode.equals("Kannada")) return context.getString(R.string.genre_kannada);
        if (genreCode.equals("Malayalam")) return context.getString(R.string.genre_malayalam);
        if (genreCode.equals("Punjabi")) return context.getString(R.string.genre_punjabi);
        if (genreCode.equals("Tamil")) return context.getString(R.string.genre_tamil);
        if (genreCode.equals("Telugu")) return context.getString(R.string.genre_telugu);
        if (genreCode.equals("Sindhi")) return context.getString(R.string.genre_sindhi);
        // An unknown genre falls back to its own code, so an unlisted tag such as "Polka" is shown
        // as it is and not blanked.
        return genreCode;
    }

    // Dp To Px
    public static float dpToPx(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi is divided by the 160 dpi baseline. For example, at 480 dpi the factor is
        // 3.0, so 16 dp gives 48 px. The result is a float and is not rounded.
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    // Get Flag Resource
    public static int getFlagResource(String countryCode) {
        // A null or unlisted code falls back to the GB flag. The codes accepted here are the same
        // ones getCountryName accepts.
        if (countryCode == null) return R.drawable.ic_flag_gb;
        if (countryCode.equals("AD")) return R.drawable.ic_flag_ad;
        if (countryCode.equals("AE")) return R.drawable.ic_flag_ae;
        if (countryCode.equals("AR")) return R.drawable.ic_flag_ar;
        if (countryCode.equals("AT")) return R.drawable.ic_flag_at;
        if (countryCode.equals("AU")) return R.drawable.ic_flag_au;
        if (countryCode.equals("BB")) return R.drawable.ic_flag_bb;
        if (countryCode.equals("BD")) return R.drawable.ic_flag_bd;
        if (countryCode.equals("BE")) return R.drawable.ic_flag_be;
        if (countryCode.equals("BG")) return R.drawable.ic_flag_bg;
        if (countryCode.equals("BR")) return R.drawable.ic_flag_br;
        if (countryCode.equals("BS")) return R.drawable.ic_flag_bs;
        if (countryCode.equals("CA")) return R.drawable.ic_flag_ca;
        if (countryCode.equals("CH")) return R.drawable.ic_flag_ch;
        if (countryCode.equals("CL")) return R.drawable.ic_flag_cl;
        if (countryCode.equals("CO")) return R.drawable.ic_flag_co;
        if (countryCode.equals("CU")) return R.drawable.ic_flag_cu;
        if (countryCode.equals("CY")) return R.drawable.ic_flag_cy;
        if (countryCode.equals("CZ")) return R.drawable.ic_flag_cz;
        if (countryCode.equals("DE")) return R.drawable.ic_flag_de;
        if (countryCode.equals("DK")) return R.drawable.ic_flag_dk;
        if (countryCode.equals("DZ")) return R.drawable.ic_flag_dz;
        if (countryCode.equals("EE")) return R.drawable.ic_flag_ee;
        if (countryCode.equals("EG")) return R.drawable.ic_flag_eg;
        if (countryCode.equals("ES")) return R.drawable.ic_flag_es;
        if (countryCode.equals("FI")) return R.drawable.ic_flag_fi;
        if (countryCode.equals("FJ")) return R.drawable.ic_flag_fj;
        if (countryCode.equals("FR")) return R.drawable.ic_flag_fr;
        if (countryCode.equals("GB")) return R.drawable.ic_flag_gb;
        if (countryCode.equals("GP")) return R.drawable.ic_flag_gp;
        if (countryCode.equals("GR")) return R.drawable.ic_flag_gr;
        if (countryCode.equals("HK")) return R.drawable.ic_flag_hk;
        if (countryCode.equals("HR")) return R.drawable.ic_flag_hr;
        if (countryCode.equals("HU")) return R.drawable.ic_flag_hu;
        if (countryCode.equals("ID")) return R.drawable.ic_flag_id;
        if (countryCode.equals("IE")) return R.drawable.ic_flag_ie;
        if (countryCode.equals("IL")) return R.drawable.ic_flag_il;
        if (countryCode.equals("IN")) return R.drawable.ic_flag_in;
        if (countryCode.equals("IR")) return R.drawable.ic_flag_ir;
        if (countryCode.equals("IS")) return R.drawable.ic_flag_is;
        if (countryCode.equals("IT")) return R.drawable.ic_flag_it;
        if (countryCode.equals("JM")) return R.drawable.ic_flag_jm;
        if (countryCode.equals("JP")) return R.drawable.ic_flag_jp;
        if (countryCode.equals("KR")) return R.drawable.ic_flag_kr;
        if (countryCode.equals("LV")) return R.drawable.ic_flag_lv;
        if (countryCode.equals("MA")) return R.drawable.ic_flag_ma;
        if (countryCode.equals("MC")) return R.drawable.ic_flag_mc;
        if (countryCode.equals("MX")) return R.drawable.ic_flag_mx;
        if (countryCode.equals("NG")) return R.drawable.ic_flag_ng;
        if (countryCode.equals("NL")) return R.drawable.ic_flag_nl;
        if (countryCode.equals("NO")) return R.drawable.ic_flag_no;
        if (countryCode.equals("NZ")) return R.drawable.ic_flag_nz;
        if (countryCode.equals("PE")) return R.drawable.ic_flag_pe;
        if (countryCode.equals("PK")) return R.drawable.ic_flag_pk;
        if (countryCode.equals("PH")) return R.drawable.ic_flag_ph;
        if (countryCode.equals("PL")) return R.drawable.ic_flag_pl;
        if (countryCode.equals("PT")) return R.drawable.ic_flag_pt;
        if (countryCode.equals("QA")) return R.drawable.ic_flag_qa;
        if (countryCode.equals("RO")) return R.drawable.ic_flag_ro;
        if (countryCode.equals("RS")) return R.drawable.ic_flag_rs;
        if (countryCode.equals("RU")) return R.drawable.ic_flag_ru;
        if (countryCode.equals("SA")) return R.drawable.ic_flag_sa;
        if (countryCode.equals("SE")) return R.drawable.ic_flag_se;
        if (countryCode.equals("SG")) return R.drawable.ic_flag_sg;
        if (countryCode.equals("SI")) return R.drawable.ic_flag_si;
        if (countryCode.equals("SK")) return R.drawable.ic_flag_sk;
        if (countryCode.equals("TH")) return R.drawable.ic_flag_th;
        if (countryCode.equals("TR")) return R.drawable.ic_flag_tr;
        if (countryCode.equals("UA")) return R.drawable.ic_flag_ua;
        if (countryCode.equals("US")) return R.drawable.ic_flag_us;
        if (countryCode.equals("ZA")) return R.drawable.ic_flag_za;
        return R.drawable.ic_flag_gb;
    }

    // Parse Comma List
    public static List<String> parseCommaList(String comma) {
        // A null input returns null, while an empty string returns an empty list. Pieces are kept
        // untrimmed and only all-blank pieces are dropped, so "a, b,,c" gives ["a", " b", "c"].
        if (comma == null) return null;
        // String.split discards trailing empty pieces, so the trailing comma written by
        // joinWithCommas does not add an extra entry.
        String[] splits = comma.split(",");
        List<String> words = new ArrayList<>();
        for (String split : splits) {
            if (split.trim().length() > 0) words.add(split);
        }
        return words;
    }

    // Parse Response Code
    public static int parseResponseCode(String str) {
        try {
            if (str != null && str.length() > 0) {
                // The prefix "Response code: " is 15 characters long, which is why the substring
                // starts at index 15. For example, "Response code: 404" returns 404.
                if (str.startsWith("Response code: ")) {
                    String code = str.substring(15, str.length());
                    // The rest must be a bare integer. Extra spaces or trailing text make parseInt
                    // throw, and the catch below returns 0, the same value as a missing prefix or
                    // an empty input.
                    return Integer.parseInt(code);
                }
            }
            return 0;
        } catch (Exception ex) {
            return 0;
        }
    }

    // Get Logo Resource
    public static int getCustomLogoResource(String text) {
        if (text != null && text.length() > 0) {
            // The drawable is chosen from the first character after lowercasing. For example,
            // "Radio 1" gives the "r" logo and "99 FM" gives the "9" logo. Accented letters,
            // punctuation and spaces match no case.
            char ch = Character.toLowerCase(text.charAt(0));
            switch (ch) {
                case 'a':
                    return R.drawable.custom_station_logo_a;
                case 'b':
                    return R.drawable.custom_station_logo_b;
                case 'c':
                    return R.drawable.custom_station_logo_c;
                case 'd':
                    return R.drawable.custom_station_logo_d;
                case 'e':
                    return R.drawable.custom_station_logo_e;
                case 'f':
                    return R.drawable.custom_station_logo_f;
                case 'g':
                    return R.drawable.custom_station_logo_g;
                case 'h':
                    return R.drawable.custom_station_logo_h;
                case 'i':
                    return R.drawable.custom_station_logo_i;
                case 'j':
                    return R.drawable.custom_station_logo_j;
                case 'k':
                    return R.drawable.custom_station_logo_k;
                case 'l':
                    return R.drawable.custom_station_logo_l;
                case 'm':
                    return R.drawable.custom_station_logo_m;
                case 'n':
                    return R.drawable.custom_station_logo_n;
                case 'o':
                    return R.drawable.custom_station_logo_o;
                case 'p':
                    return R.drawable.custom_station_logo_p;
                case 'q':
                    return R.drawable.custom_station_logo_q;
                case 'r':
                    return R.drawable.custom_station_logo_r;
                case 's':
                    return R.drawable.custom_station_logo_s;
                case 't':
                    return R.drawable.custom_station_logo_t;
                case 'u':
                    return R.drawable.custom_station_logo_u;
                case 'v':
                    return R.drawable.custom_station_logo_v;
                case 'w':
                    return R.drawable.custom_station_logo_w;
                case 'x':
                    return R.drawable.custom_station_logo_x;
                case 'y':
                    return R.drawable.custom_station_logo_y;
                case 'z':
                    return R.drawable.custom_station_logo_z;
                case '0':
                    return R.drawable.custom_station_logo_0;
                case '1':
                    return R.drawable.custom_station_logo_1;
                case '2':
                    return R.drawable.custom_station_logo_2;
                case '3':
                    return R.drawable.custom_station_logo_3;
                case '4':
                    return R.drawable.custom_station_logo_4;
                case '5':
                    return R.drawable.custom_station_logo_5;
                case '6':
                    return R.drawable.custom_station_logo_6;
                case '7':
                    return R.drawable.custom_station_logo_7;
                case '8':
                    return R.drawable.custom_station_logo_8;
                case '9':
                    return R.drawable.custom_station_logo_9;
            }
        }
        // Null or empty text, and any first character other than a to z or 0 to 9, fall back to
        // the "a" logo.
        return R.drawable.custom_station_logo_a;
    }

    // Get Logo Url
    public static String getLogoUrl(String requestPath) {
        // requestPath is inserted exactly as given between a fixed base address and ".png". It is
        // not encoded, so the caller must pass a path that is already valid in a URL.
        return "https://app.stations.example/logos/" + requestPath + ".png";
    }

    // Get Custom Logo Url
    public static String getCustomLogoUrl(String text) {
        if (text != null && text.length() > 0) {
            // This uses the same first-character rule and "a" fallback as getCustomLogoResource, so both
            // need to change together.
            char ch = Character.toLowerCase(text.charAt(0));
            switch (ch) {
                case 'a':
                    return "https://app.stations.example/logos-custom/" + "a.png";
                case 'b':
                    return "https://app.stations.example/logos-custom/" + "b.png";
                case 'c':
                    return "https://app.stations.example/logos-custom/" + "c.png";
                case 'd':
                    return "https://app.stations.example/logos-custom/" + "d.png";
                case 'e':
                    return "https://app.stations.example/logos-custom/" + "e.png";
                case 'f':
                    return "https://app.stations.example/logos-custom/" + "f.png";
                case 'g':
                    return "https://app.stations.example/logos-custom/" + "g.png";
                case 'h':
                    return "https://app.stations.example/logos-custom/" + "h.png";
                case 'i':
                    return "https://app.stations.example/logos-custom/" + "i.png";
                case 'j':
                    return "https://app.stations.example/logos-custom/" + "j.png";
                case 'k':
                    return "https://app.stations.example/logos-custom/" + "k.png";
                case 'l':
                    return "https://app.stations.example/logos-custom/" + "l.png";
                case 'm':
                    return "https://app.stations.example/logos-custom/" + "m.png";
                case 'n':
                    return "https://app.stations.example/logos-custom/" + "n.png";
                case 'o':
                    return "https://app.stations.example/logos-custom/" + "o.png";
                case 'p':
                    return "https://app.stations.example/logos-custom/" + "p.png";
                case 'q':
                    return "https://app.stations.example/logos-custom/" + "q.png";
                case 'r':
                    return "https://app.stations.example/logos-custom/" + "r.png";
                case 's':
                    return "https://app.stations.example/logos-custom/" + "s.png";
                case 't':
                    return "https://app.stations.example/logos-custom/" + "t.png";
                case 'u':
                    return "https://app.stations.example/logos-custom/" + "u.png";
                case 'v':
                    return "https://app.stations.example/logos-custom/" + "v.png";
                case 'w':
                    return "https://app.stations.example/logos-custom/" + "w.png";
                case 'x':
                    return "https://app.stations.example/logos-custom/" + "x.png";
                case 'y':
                    return "https://app.stations.example/logos-custom/" + "y.png";
                case 'z':
                    return "https://app.stations.example/logos-custom/" + "z.png";
                case '0':
                    return "https://app.stations.example/logos-custom/" + "0.png";
                case '1':
                    return "https://app.stations.example/logos-custom/" + "1.png";
                case '2':
                    return "https://app.stations.example/logos-custom/" + "2.png";
                case '3':
                    return "https://app.stations.example/logos-custom/" + "3.png";
                case '4':
                    return "https://app.stations.example/logos-custom/" + "4.png";
                case '5':
                    return "https://app.stations.example/logos-custom/" + "5.png";
                case '6':
                    return "https://app.stations.example/logos-custom/" + "6.png";
                case '7':
                    return "https://app.stations.example/logos-custom/" + "7.png";
                case '8':
                    return "https://app.stations.example/logos-custom/" + "8.png";
                case '9':
                    return "https://app.stations.example/logos-custom/" + "9.png";
            }
        }
        // Null or empty text, and any first character with no case above, fall back to the "a"
        // image, as in getCustomLogoResource.
        return "https://app.stations.example/logos-custom/" + "a.png";
    }

    // Parse Station List
    public static List<CustomStation> parseStationList(String response) {
        // A null response returns null. Every other input returns a list, which may be empty.
        if (response == null) return null;
        List<CustomStation> customStations = new ArrayList<>();
        JSONParser parser = new JSONParser();
        JSONObject payload;
        try {
            // Only ParseException is swallowed, and malformed JSON gives an empty list. A "cs"
            // element that is not an object, or a field that is not a string, throws
            // ClassCastException to the caller instead.
            payload = (JSONObject) parser.parse(response);
            if (payload != null) {
                JSONArray stations = (JSONArray) payload.get("cs");
                // A missing or empty "cs" array leaves the list empty. A station missing "id",
                // "name" or "stream" is still added, with null in that field.
                if (stations != null && stations.size() > 0) {
                    for (Object object : stations) {
                        String id = (String) ((JSONObject) object).get("id");
                        String name = (String) ((JSONObject) object).get("name");
                        String stream = (String) ((JSONObject) object).get("stream");
                        customStations.add(new CustomStation(id, name, stream));
                    }
                }
            }
        } catch (ParseException ignored) {
        }
        return customStations;
    }

    // To Json Stations
    public static JSONObject toJsonStations(List<CustomStation> customStations) {
        // Each station is written as {"id","name","stream"}, as parseStationList reads it. A
        // null or empty list gives null, not an empty object.
        if (customStations != null && customStations.size() > 0) {
            JSONObject payload = new JSONObject();
            JSONArray stations = new JSONArray();
            for (CustomStation customStation : customStations) {
                JSONObject station = new JSONObject();
                station.put("id", customStation.getId());
                station.put("name", customStation.getName());
                station.put("stream", customStation.getStreamUrl());
                stations.add(station);
            }
            payload.put("cs", stations);
            return payload;
        } else return null;
    }

    // Join List
    public static String joinGenreNames(Context context, List<String> genreCodes) {
        // Each code is first mapped through getGenreName, so unknown codes appear as themselves
        // and null codes as empty strings.
        StringBuilder b = new StringBuilder();
        if (genreCodes != null) {
            for (String genreCode : genreCodes) {
                b.append(getGenreName(context, genreCode));
                b.append(", ");
            }
            // If the list is not empty, the builder ends with one extra ", ", and these two
            // characters are cut off. For example, ["Pop","Polka"] gives the localized Pop name
            // followed by ", Polka". A null or empty list gives an empty string.
            if (b.length() > 0)
                b.setLength(b.length() - 2);
        }
        return b.toString();
    }

    public static String quoteAndJoin(List<String> whereArgs, char delim) {
        // An empty list returns an empty string. Otherwise every element is wrapped in single
        // quotes and placed between delimiters, so ["a","b"] with ',' gives "'a','b'". The
        // elements are appended as they are, and a null list throws NullPointerException.
        if (whereArgs.isEmpty()) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            Iterator<String> iter = whereArgs.iterator();
            // The first element is written before the loop so that the delimiter only ever goes
            // between two elements and never in front.
            sb.append('\'');
            sb.append(iter.next());
            sb.append('\'');
            while (iter.hasNext()) {
                sb.append(delim);
                sb.append('\'');
                sb.append(iter.next());
                sb.append('\'');
            }
            return sb.toString();
        }
    }

    // Join With Commas
    public static String joinWithCommas(List<String> strings) {
        // A null list returns null, and an empty list returns an empty string.
        if (strings == null) return null;
        StringBuilder builder = new StringBuilder();
        for (String str : strings) {
            builder.append(str);
            // Every element, the last one included, is followed by a comma, so ["a","b"] gives
            // "a,b,". parseCommaList reads this back as ["a","b"].
            builder.append(",");
        }
        return builder.toString();
    }

    // Crop Bitmap To Circle
    public static Bitmap toCircleBitmap(Bitmap bitmap, int border) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A new ARGB_8888 bitmap of the same size is drawn into, so the source bitmap is left
        // unchanged and the alpha channel can hold the transparent corners.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, width, height);
        paint.setAntiAlias(true);
        // The output starts fully transparent, so anything outside the circle stays see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        // The circle's radius is half the width. On a square bitmap it touches all four edges. On
        // a wider-than-tall bitmap it runs past the top and bottom edges, and on a taller one it
        // leaves bands at the top and bottom.
        canvas.drawCircle(width / 2f, height / 2f, width / 2f, paint);
        // With SRC_IN, the source bitmap is kept only where the white circle already made the
        // destination opaque, and it takes that coverage as its alpha. The circle therefore acts
        // as a mask, and the order of the two draws matters.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        if (border > 0) {
            // The transfer mode is cleared so that the ring is painted over the image instead of
            // being masked by it.
            paint.setXfermode(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(border);
            paint.setAntiAlias(true);
            // A stroke is centered on its path, so pulling the radius in by half the border keeps
            // the whole ring inside the edge. For example, width 100 and border 4 give radius 48,
            // and the ring covers 46 to 50 from the center.
            canvas.drawCircle(width / 2f, height / 2f, width / 2f - border / 2f, paint);
        }
        return output;
    }
}
