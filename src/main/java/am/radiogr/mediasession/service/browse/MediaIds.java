/*
 * Static helpers join and split media ids, where '/' separates a section from an optional
 * sub-section and '|' separates that path from a station id.
 */
package am.radiogr.mediasession.service.browse;

import am.radiogr.core.BrowseSection;
import am.radiogr.db.models.Station;

/**
 * Builds and parses the hierarchical media ids of the form "section/subSection|stationId".
 */

public class MediaIds {

    /**
     * A null subSection drops the '/' part, so the result has the same shape as buildKey applied
     * to the enum's name.
     */
    public static final String buildTypedKey(BrowseSection section, String subSection, Station value) {
        return subSection != null ? section.name() + '/' + subSection + '|' + value.getId() : section.name() + '|' + value.getId();
    }

    public static final String buildKey(String section, Station value) {
        return section + '|' + value.getId();
    }

    public static final String buildPath(String section, String subSection) {
        return section + '/' + subSection;
    }

    public static final String buildPathKey(String section, String subSection, Station value) {
        return section + '/' + subSection + '|' + value.getId();
    }

    /**
     * Returns {section, subSection}: "GENRE/Jazz|42" gives {"GENRE", "Jazz"}, "RECENTS|7" gives
     * {"RECENTS", null}, and an id with neither separator gives two nulls.
     */
    public static final String[] splitKey(String key) {
        if (key.indexOf('/') >= 0) {
            String pathKey = key.indexOf('|') >= 0 ? key.split("\\|")[0] : key;
            return pathKey.split("/", 2);
        }
        if (key.indexOf('|') >= 0) {
            return new String[]{key.split("\\|")[0], null};
        }
        return new String[]{null, null};
    }

    /**
     * Returns everything after the first '|', so "GENRE/Jazz|42" yields "42"; null when no '|'
     * exists.
     */
    public static final String extractValue(String key) {
        String[] typeValue = key.split("\\|", 2);
        return typeValue.length == 2 ? typeValue[1] : null;
    }
}
