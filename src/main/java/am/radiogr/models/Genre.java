/*
 * Immutable genre read from one json-simple JSONObject. Each field is cast to String, so a missing
 * key gives null and a value that is not a string throws ClassCastException.
 */
package am.radiogr.models;

import org.json.simple.JSONObject;

/**
 * A genre of genres.json: its name and the names of its icon and thumbnail drawables.
 */
public class Genre {
    private final String name;
    private final String icon;
    private final String thumbnail;

    public Genre(JSONObject node) {
        this.name = (String) node.get("name");
        this.icon = (String) node.get("icon");
        this.thumbnail = (String) node.get("thumbnail");
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
