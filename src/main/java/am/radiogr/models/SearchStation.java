/*
 * Mutable holder for a search hit. Its fields are set one by one through setters and read back
 * unchanged, and none is checked, so any of them may be null.
 */
package am.radiogr.models;

/**
 * The summary of a station that search lists: id, name and where it is.
 */
public class SearchStation {
    private String id;
    private String name;
    private String city;
    /**
     * Written by setState and read only through getRegion.
     */
    private String state;
    private String country;

    public String getId() {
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

    public void setCountry(String country) {
        this.country = country;
    }
}
