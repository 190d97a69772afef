/*
 * A settings screen built from root_preferences that keeps the app's own storage and runtime state
 * in step with preference changes. While resumed it listens to the screen's SharedPreferences. A
 * theme change is copied to AppPreferences and applied as the default night mode. An auto-play
 * change is written to the signed-in user's Firestore document, and a buffer-size change is copied
 * to AppPreferences. onCreate also makes the privacy policy entry open a web page.
 */
package am.radiogr.fragments;

import am.radiogr.R;
import am.radiogr.firestore.collections.users.GetUser;
import am.radiogr.firestore.collections.users.custom_objects.User;
import am.radiogr.storage2.AppPreferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lookup works here because super.onCreate has already called onCreatePreferences; a
        // missing entry is skipped.
        Preference privacyPolicyPreference = findPreference(getString(R.string.privacy_policy_key));

        if (privacyPolicyPreference != null) {
            privacyPolicyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String url = "https://www.iubenda.com/privacy-policy/00000000";
                    // ACTION_VIEW hands the page to whichever app handles web links, and returning
                    // true marks the click as handled.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    SettingsFragment.this.startActivity(intent);
                    return true;
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause() unregisters from the same screen's preferences, so both calls must keep using one
        // instance.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Changes made while paused, as from another screen, reach none of the handlers below.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A fully transparent drawable with zero height removes the dividers between preferences.
        ColorDrawable cd = new ColorDrawable(0x00000000);
        setDivider(cd);
        setDividerHeight(0);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals("preference_theme")) {
            // When the stored value is absent, "MODE_NIGHT_FOLLOW_SYSTEM" is used, and any value
            // other than the two checked below also falls back to following the system.
            String theme = sharedPreferences.getString("preference_theme", "MODE_NIGHT_FOLLOW_SYSTEM");

            AppPreferences.setTheme(getActivity(), theme);

            if (theme.equals("MODE_NIGHT_NO")) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else if (theme.equals("MODE_NIGHT_YES")) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            }

        } else if (key.equals("preference_auto_play_radio")) {

            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

            // The change is only synced for a signed-in user with a loaded User object; otherwise
            // it stays local.
            if (firebaseAuth.getCurrentUser() != null) {

                FirebaseFirestore firestore = FirebaseFirestore.getInstance();

                User user = GetUser.getInstance();

                if (user != null) {

                    // The shared User object is changed in place, then written whole with set(),
                    // which replaces the stored document.
                    user.setPreferenceAutoPlayRadio(
                            sharedPreferences.getBoolean("preference_auto_play_radio", false)
                    );

                    Task<Void> task = firestore.collection("users").document(firebaseAuth.getCurrentUser().getUid())
                            .set(user);

                    // Both listeners are empty, so neither success nor failure of the write has
                    // any effect.
                    task.addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {

                        }
                    });

                    task.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {

                        }
                    });
                }
            }
        }

        // Checked separately from the chain above; the stored string, or "DEFAULT" when absent, is
        // copied unchanged.
        if (key.equals("preference_buffer_size")) {
            String bufferSize = sharedPreferences.getString("preference_buffer_size", "DEFAULT");

            AppPreferences.setBufferSize(getActivity(), bufferSize);
        }
    }
}
