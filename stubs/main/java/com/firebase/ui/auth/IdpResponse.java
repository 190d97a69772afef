/*
 * Stand-in for FirebaseUI's sign-in result (see AuthUI).
 */
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    private final boolean newUser;
    private final FirebaseUiException error;

    IdpResponse(boolean newUser, FirebaseUiException error) {
        this.newUser = newUser;
        this.error = error;
    }

    /**
     * Reads two plain extras, where FirebaseUI restores a parcelled response that also holds
     * provider and tokens.
     */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !resultIntent.hasExtra("newUser")) {
            return null;
        }
        int errorCode = resultIntent.getIntExtra("errorCode", -1);
        return new IdpResponse(resultIntent.getBooleanExtra("newUser", false),
                errorCode < 0 ? null : new FirebaseUiException(errorCode));
    }

    public boolean isNewUser() {
        return newUser;
    }

    public FirebaseUiException getError() {
        return error;
    }
}
