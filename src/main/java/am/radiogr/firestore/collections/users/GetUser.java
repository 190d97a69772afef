/*
 * Fetches the signed-in user's document from the Firestore "users" collection, keyed by uid, and
 * merges it into one process-wide User held in a static field. getInstance creates that User
 * lazily and resetUser drops it. init starts the asynchronous read and hands the merged shared
 * instance to the DocumentListener given to the constructor.
 */
package am.radiogr.firestore.collections.users;

import am.radiogr.firestore.collections.users.custom_objects.User;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.DocumentSnapshot;

import com.google.android.gms.tasks.OnSuccessListener;

public class GetUser {
    /**
     * Shared by every GetUser and returned by getInstance. It is null until the first getInstance
     * call, and again after resetUser.
     */
    private static User user = null;
    private final DocumentListener mListener;

    public GetUser(DocumentListener listener) {
        mListener = listener;
    }

    public static User getInstance() {
        if (user == null) {
            user = new User();
        }
        return user;
    }

    public static void resetUser() {
        user = null;
    }

    public void init(FirebaseUser fUser) {
        // Makes sure the shared User exists before the read starts, so the success callback has
        // something to merge into.
        getInstance();

        if (fUser != null) {
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            db.collection("users").document(fUser.getUid()).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                @Override
                public void onSuccess(DocumentSnapshot documentSnapshot) {
                    User fetchedUser = documentSnapshot.toObject(User.class);
                    // The listener fires only when the document maps to a User; a null fUser never
                    // calls it. A user reset meanwhile (signed out) takes nothing from it.
                    if (fetchedUser != null && user != null) {
                        user.setPlays(fetchedUser.getPlays());
                        user.setPreferenceAutoPlayRadio(fetchedUser.isPreferenceAutoPlayRadio());

                        // Plays and auto-play are always overwritten. An empty or missing
                        // favourites list, or a null customStations, leaves the local value in
                        // place. For example, a document with favouriteStations [] keeps whatever
                        // favourites the shared User already held.
                        if (fetchedUser.getFavouriteStations() != null && fetchedUser.getFavouriteStations().size() > 0) {
                            user.setFavouriteStations(fetchedUser.getFavouriteStations());
                        }

                        if (fetchedUser.getCustomStations() != null) {
                            user.setCustomStations(fetchedUser.getCustomStations());
                        }
                        // The listener gets the shared instance, not the fetched copy.
                        mListener.onSuccess(user);
                    }
                }
            });
        }
    }

    public interface DocumentListener {
        void onSuccess(User user);
    }

}
