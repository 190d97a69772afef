/*
 * Stand-in for FirebaseUI's sign-in (a sign-in service no registry serves). The sign-in intent
 * opens SignInActivity, which signs the given account in to the FirebaseAuth stand-in.
 */
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class AuthUI {
    private static final AuthUI instance = new AuthUI();

    public static AuthUI getInstance() {
        return instance;
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return com.google.android.gms.tasks.Tasks.forResult(null);
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    public static class SignInIntentBuilder {
        private int theme;

        /**
         * The providers are ignored in this stub, unlike FirebaseUI, where they decide which
         * sign-in methods the screen offers.
         */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public Intent build() {
            return new Intent().setClassName("am.radiogr", SignInActivity.class.getName()).putExtra("theme", theme);
        }
    }
}
