/*
 * Mutable holder that the data layer fills from a stations row. Every getter returns its field as
 * stored, and several getters are extra names for the same field, so callers using either name see
 * one value. Coordinates and genres stay null unless the query set them.
 */
package am.radiogr.db.models;

import java.util.List;

/**
 * One row of the stations table, with its location and genre names when the query joins them.
 */
public class Station {
    private int rowId;
    private String id;
    private String name;
    private String city;
    private String state;
    private String country;
    private String stream;
    private String homepage;
    /**
     * Holds the raw integer column value; only 1 counts as custom, and any other number reads as
     * false in both isCustom and hasLocalLogo.
     */
    private int isCustom;
    private int plays;
    /**
     * getLocation returns this same array, not a copy, so a caller that changes its elements
     * changes the station.
     */
    private double[] coordinates;
    private List<String> genres;

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public String getId() {
        return id;
    }

    /**
     * Another name for getId; both return id.
     */
    public String getUuid() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegion() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Another name for getCountry; it returns whatever the country column held.
     */
    public String getCountryCode() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getStreamUrl() {
        return stream;
    }

    /**
     * getStreamUrl, getCustomUrl and getCastUrl all return the one stream field, so setStream
     * changes all three at once.
     */
    public String getCustomUrl() {
        return stream;
    }

    public String getCastUrl() {
        return stream;
    }

    public void setStream(String stream) {
        this.stream = stream;
    }

    public String getHomepage() {
        return homepage;
    }

    public void setHomepage(String homepage) {
        this.homepage = homepage;
    }

    public boolean isCustom() {
        return isCustom == 1;
    }

    public boolean hasLocalLogo() {
        return isCustom == 1;
    }

    public void setIsCustom(int isCustom) {
        this.isCustom = isCustom;
    }

    public void setPlays(int plays) {
        this.plays = plays;
    }

    public double[] getLocation() {
        return coordinates;
    }

    public void setCoordinates(double[] coordinates) {
        this.coordinates = coordinates;
    }

    public List<String> getGenres() {
        return genres;
    }

    public void setGenres(List<String> genres) {
        this.genres = genres;
    }
}
