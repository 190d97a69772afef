/*
 * Stand-in for FirebaseUI's email sign-in screen (see AuthUI): a name and an email field and a
 * button. Signing in with an email seen for the first time creates the account (a new user).
 * Without a network the sign-in fails with error code 1 (no network), as FirebaseUI does.
 */
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.HashMap;
import java.util.Map;

public class SignInActivity extends Activity {
    /**
     * Accounts live only in this static map for the life of the process, unlike Firebase, which
     * keeps them on its servers.
     */
    private static final Map<String, FirebaseUser> accounts = new HashMap<>();
    public EditText nameField;
    public EditText emailField;
    public Button signInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        nameField = new EditText(this);
        nameField.setHint("Name");
        emailField = new EditText(this);
        emailField.setHint("Email");
        signInButton = new Button(this);
        signInButton.setText("Sign in");
        signInButton.setOnClickListener(v -> signIn());
        layout.addView(nameField);
        layout.addView(emailField);
        layout.addView(signInButton);
        setContentView(layout);
    }

    private void signIn() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        Intent result = new Intent();
        if (network == null || !network.isConnected()) {
            setResult(RESULT_CANCELED, result.putExtra("newUser", false).putExtra("errorCode", 1));
        } else {
            // Any email, even an empty one, signs in here with no password or server check;
            // FirebaseUI's email flow asks for a password and checks the account with Firebase.
            String email = emailField.getText().toString().trim();
            boolean newUser = !accounts.containsKey(email);
            if (newUser) {
                accounts.put(email, new FirebaseUser("uid-" + accounts.size() + "-" + email.hashCode(),
                        nameField.getText().toString().trim(), email, null, System.currentTimeMillis()));
            }
            FirebaseAuth.getInstance().updateCurrentUser(accounts.get(email));
            setResult(RESULT_OK, result.putExtra("newUser", newUser));
        }
        finish();
    }
}
