/*
 * Stand-in for Firebase Authentication's signed-in user (see FirebaseAuth).
 */
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {
    private final String uid;
    private final String displayName;
    private final String email;
    private final Uri photoUrl;
    private final FirebaseUserMetadata metadata;

    /**
     * A public constructor, unlike Firebase, whose FirebaseUser is abstract and comes only from
     * sign-in.
     */
    public FirebaseUser(String uid, String displayName, String email, Uri photoUrl, long creationTimestamp) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl;
        this.metadata = new FirebaseUserMetadata(creationTimestamp);
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public FirebaseUserMetadata getMetadata() {
        return metadata;
    }
}
