/*
 * Value holder for a user-added station's id, name and stream URL. getUuid and getStream are extra
 * getters over id and streamUrl.
 */
package am.radiogr.models;

import java.util.UUID;

/**
 * A station the user added: stored in CUSTOM_STATIONS and as a custom row of the stations table.
 * Its id begins with '#'.
 */
public class CustomStation {
    private String id;
    private String name;
    private String streamUrl;

    public CustomStation(String id, String name, String streamUrl) {
        this.id = id;
        this.name = name;
        this.streamUrl = streamUrl;
    }

    /**
     * The id is built as '#' followed by a random UUID string, 37 characters in all. The
     * three-argument constructor keeps an id the caller already has, so the same station can be
     * rebuilt with its id.
     */
    public CustomStation(String name, String streamUrl) {
        this("#" + UUID.randomUUID().toString(), name, streamUrl);
    }

    public String getId() {
        return id;
    }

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

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getStream() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }
}
