/*
 * Mutable holder filled through its setters. getCoordinates returns the very array passed to
 * setLatLon, or null before that call.
 */
package am.radiogr.models;

/**
 * A country of countries.json: its ISO code and the position the map starts on.
 */
public class Country {
    private String code;
    private double[] latLon;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public double[] getCoordinates() {
        return latLon;
    }

    public void setLatLon(double[] latLon) {
        this.latLon = latLon;
    }
}
