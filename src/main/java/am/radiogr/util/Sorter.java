/*
 * Static helpers that order stations, custom stations and map entries. The list methods sort the
 * caller's list in place with Collections.sort and return that same list, so the argument itself
 * is changed. The two map methods copy the entries into a list and sort it by value in descending
 * order. They then collect the keys into a LinkedHashSet so iteration follows that order, casting
 * the keys to Genre or String, which the caller must supply.
 */
package am.radiogr.util;

import am.radiogr.db.models.Station;
import am.radiogr.models.CustomStation;
import am.radiogr.models.Genre;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for sorting several models
 * by different aspects and parameters.
 */
public class Sorter {
	/**
	 * Sorts a list of custom station models by their names
	 * 
	 * @param models The model collection
	 */
	public static List<CustomStation> sortModelsByName(List<CustomStation> models) {
		// The comparison ignores case, and Collections.sort is stable, so names differing only in
		// case keep their input order; a null name throws NullPointerException.
		Collections.sort(models, new Comparator<CustomStation>() {
		  @Override
		  public int compare(CustomStation firstModel, CustomStation secondModel) {
			  return firstModel.getName().compareToIgnoreCase(secondModel.getName());
		  }
		});
		
		return models;
	}
	
	/**
	 * Sorts the genres by descending value, language genres last
	 */
    public static <K, V extends Comparable<? super V>> Set<Genre> sortGenresByValue(Map<K, V> map) {
    	List<Map.Entry<K, V>> list = new LinkedList<Map.Entry<K, V>>(map.entrySet());

        // Entries whose Genre icon equals genre_icon_language form a block after every other
        // entry, and within each block larger values come first; for example A=5, B=9 and language
        // L=20 give B, A, L.
        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
            	// Both are language genres
				if (((Genre)o1.getKey()).getIcon().equals("genre_icon_language") && ((Genre)o2.getKey()).getIcon().equals("genre_icon_language")) {
					// Proceed with the comparison
	                return o2.getValue()
	                        .compareTo(o1.getValue());
				} else if (((Genre)o1.getKey()).getIcon().equals("genre_icon_language")) {
					// Language genres go after all others
					return 1;
				} else if (((Genre)o2.getKey()).getIcon().equals("genre_icon_language")) {
					// Language genres go after all others
					return -1;
				} else {
					// Proceed with the comparison
	                return o2.getValue()
	                        .compareTo(o1.getValue());
				}
            }
        });

        // LinkedHashSet keeps the sorted order; a key that is not a Genre throws
        // ClassCastException in the comparator or here.
        Set<Genre> result = new LinkedHashSet<Genre>();
        for (Iterator<Map.Entry<K, V>> it = list.iterator(); it.hasNext();) {
            Map.Entry<K, V> entry = it.next();
            result.add((Genre) entry.getKey());
        }

        return result;
    }
    
	/**
	 * Sorts a list of stations by their names
	 * 
	 * @param stations The station collection
	 */
	public static List<Station> sortStationsByName(List<Station> stations) {
		Collections.sort(stations, new Comparator<Station>() {
		  @Override
		  public int compare(Station firstStation, Station secondStation) {
			  return firstStation.getName().compareToIgnoreCase(secondStation.getName());
		  }
		});
		
		return stations;
	}
    
    /**
     * Same descending-by-value order as sortGenresByValue but without the language rule, so {x=1,
     * y=3} yields y, x; keys must be Strings.
     */
    public static <K, V extends Comparable<? super V>> Set<String> sortKeysByValue(Map<K, V> map) {
    	List<Map.Entry<K, V>> list = new LinkedList<Map.Entry<K, V>>(map.entrySet());

        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                return o2.getValue()
                        .compareTo(o1.getValue());
            }
        });

        Set<String> result = new LinkedHashSet<String>();
        for (Iterator<Map.Entry<K, V>> it = list.iterator(); it.hasNext();) {
            Map.Entry<K, V> entry = it.next();
            result.add((String) entry.getKey());
        }

        return result;
    }
    
	/**
	 * Sorts in place by city, ignoring case; a null city throws.
	 */
	public static List<Station> sortStationsByCity(List<Station> stations) {
		Collections.sort(stations, new Comparator<Station>() {
		  @Override
		  public int compare(Station firstStation, Station secondStat) {
			  return firstStation.getCity().compareToIgnoreCase(secondStat.getCity());
		  }
		});
		
		return stations;
	}

	/**
	 * Sorts in place by the country string, ignoring case.
	 */
	public static List<Station> sortByCountry(List<Station> stations) {
		Collections.sort(stations, new Comparator<Station>() {
		  @Override
		  public int compare(Station firstStation, Station secondStation) {
			  return firstStation.getCountry().compareToIgnoreCase(secondStation.getCountry());
		  }
		});
		
		return stations;
	}
}
