/*
 * Holds one user's stations, play count and auto-play preference, in the shape Firestore reads
 * from and writes to the "users" collection through the getters and setters. firstSignIn copies
 * the favourites and custom stations kept in AppPreferences into a new User. It writes that User
 * under the account's uid, so a device's local choices reach the account on first sign-in.
 */
package am.radiogr.firestore.collections.users.custom_objects;

import am.radiogr.storage2.AppPreferences;

import android.content.Context;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.List;

public class User {
    /**
     * Kept as one String, not a list. GetUser copies it over only when it is non-null.
     */
    private String customStations;
    private List<String> favouriteStations;
    /**
     * Read from the document by GetUser. firstSignIn never sets it.
     */
    private int plays;
    private boolean preferenceAutoPlayRadio;

    /**
     * Nothing is written when firebaseUser is null, or when there are no favourites and
     * customStations is null.
     */
    public static void firstSignIn(Context context, FirebaseUser firebaseUser) {
        if (firebaseUser != null) {
            List<String> favouriteStations = AppPreferences.getUserFavouriteStations(context);
            String customStations = AppPreferences.getCustomStations(context);

            if ((favouriteStations != null && favouriteStations.size() > 0) || customStations != null) {
                FirebaseFirestore db = FirebaseFirestore.getInstance();
                // The new User keeps the Java defaults for plays (0) and preferenceAutoPlayRadio
                // (false). set() below is used without merge options and replaces the whole
                // document, so these defaults are what gets stored.
                User user = new User();

                // Repeats the non-empty test so that an empty list leaves the field null instead
                // of storing [].
                if (favouriteStations != null && favouriteStations.size() > 0) {
                    user.setFavouriteStations(favouriteStations);
                }

                if (customStations != null) {
                    user.setCustomStations(customStations);
                }

                // Keyed by firebaseUser.getUid(), the same key GetUser reads from.
                Task<Void> task = db.collection("users").document(firebaseUser.getUid()).set(user);

                task.addOnSuccessListener(
                        new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                            }
                        }
                );

                task.addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                            }
                        }
                );
            }
        }
    }

    public String getCustomStations() {
        return customStations;
    }

    public void setCustomStations(String customStations) {
        this.customStations = customStations;
    }

    public List<String> getFavouriteStations() {
        return favouriteStations;
    }

    public void setFavouriteStations(List<String> favouriteStations) {
        this.favouriteStations = favouriteStations;
    }

    public int getPlays() {
        return plays;
    }

    public void setPlays(int plays) {
        this.plays = plays;
    }

    public boolean isPreferenceAutoPlayRadio() {
        return preferenceAutoPlayRadio;
    }

    public void setPreferenceAutoPlayRadio(boolean preferenceAutoPlayRadio) {
        this.preferenceAutoPlayRadio = preferenceAutoPlayRadio;
    }
}
