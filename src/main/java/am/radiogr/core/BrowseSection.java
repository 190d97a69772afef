/*
 * Names the browsing areas that a station selection can come from, passed along with station
 * clicks.
 */
package am.radiogr.core;

public enum BrowseSection {
    COUNTRY_TOP,
    GENRE,
    FAVORITES,
    RECENTS,
    LOCAL,
    CUSTOM,
    FEATURED,
    TOP_20,
    RANDOM;

    private BrowseSection() {
    }
}
