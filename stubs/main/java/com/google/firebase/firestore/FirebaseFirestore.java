/*
 * Stand-in for Cloud Firestore (a server no registry serves): it keeps, for this process, the
 * documents it is given, as maps of their bean properties, and returns them through Tasks.
 */
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();
    /**
     * Only in memory; real Firestore syncs documents with its server.
     */
    final Map<String, Map<String, Object>> documents = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }
}
