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

import androidx.preference.Preference;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

/**
 * Mirrors preference changes into AppPreferences and the app-wide night mode. For a signed-in user
 * it also writes them to the user's Firestore document.
 */
public class SettingsFragment extends androidx.preference.g_2
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void a(Bundle savedInstanceState, String rootKey) {
        a(R.xml.root_preferences, rootKey);
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);

        Preference privacyPolicyPreference = a(a(R.string.privacy_policy_key));

        if (privacyPolicyPreference != null) {
            privacyPolicyPreference.a(new Preference.d_2() {
                @Override
                public boolean a(Preference preference) {
                    String url = "https://www.iubenda.com/privacy-policy/00000000";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    SettingsFragment.this.a(intent);
                    return true;
                }
            });
        }
    }

    @Override
    public void Z() {
        super.Z();

        // Y() unregisters from the same t0().h() preferences, so both calls must keep using one
        // instance.
        t0().h().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void Y() {
        super.Y();

        t0().h().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

        ColorDrawable cd = new ColorDrawable(0x00000000);
        a(cd);
        f(0);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals("preference_theme")) {
            // Any value other than "MODE_NIGHT_NO" or "MODE_NIGHT_YES", including the default,
            // selects follow-system.
            String theme = sharedPreferences.getString("preference_theme", "MODE_NIGHT_FOLLOW_SYSTEM");

            AppPreferences.setTheme(e(), theme);

            // Night mode values: 1 = off, 2 = on, -1 = follow system
            if (theme.equals("MODE_NIGHT_NO")) {
                androidx.appcompat.app.e_2.e(1);
            } else if (theme.equals("MODE_NIGHT_YES")) {
                androidx.appcompat.app.e_2.e(2);
            } else {
                androidx.appcompat.app.e_2.e(-1);
            }

        } else if (key.equals("preference_auto_play_radio")) {

            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

            // The setting reaches Firestore only when a user is signed in and GetUser has a cached
            // User. Otherwise only the local preference changes.
            if (firebaseAuth.b() != null) {

                FirebaseFirestore firestore = FirebaseFirestore.e();

                User user = GetUser.getInstance();

                if (user != null) {

                    user.setPreferenceAutoPlayRadio(
                            sharedPreferences.getBoolean("preference_auto_play_radio", false)
                    );

                    d.b.b.b.h.i_2<Void> task = firestore.a("users").a(firebaseAuth.b().V())
                            .a(user);

                    // Both listeners are empty, so neither success nor failure of the write has
                    // any effect here.
                    task.a(new d.b.b.b.h.f_2<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {

                        }
                    });

                    task.a(new d.b.b.b.h.e_2() {
                        @Override
                        public void onFailure(Exception e) {

                        }
                    });
                }
            }
        }

        // This is a separate if, not an else-if, but only one key matches per call. Any value,
        // including "DEFAULT", is copied to AppPreferences.
        if (key.equals("preference_buffer_size")) {
            String bufferSize = sharedPreferences.getString("preference_buffer_size", "DEFAULT");

            AppPreferences.setBufferSize(e(), bufferSize);
        }
    }
}
