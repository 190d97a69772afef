package am.radiogr.fragments;

import am.radiogr.AppInfo;
import am.radiogr.R;
import am.radiogr.RequestStationActivity;
import am.radiogr.storage2.AppPreferences;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.b_2;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import d.c.b.d0;
import d.c.b.u;

import java.text.DateFormat;
import java.util.Locale;

/**
 * Account sheet for the signed-in user. The host context must implement Callbacks, and with no
 * FirebaseUser only q0() runs.
 */
public class AccountFragment extends b_2 {

    private ImageView mImageView;
    private View mRootView;

    private d0 target;
    private AccountFragment.Callbacks mCallbacks;

    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    @Override
    public void Y() {
        super.Y();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    @Override
    public void a(Context context) {
        super.a(context);

        // Callbacks
        try {
            // A host without Callbacks fails here, with the host named in the message, rather than
            // later on a button tap.
            mCallbacks = (AccountFragment.Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AccountFragment.Callbacks");
        }
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        // b(Bundle) looks up every view through mRootView, so this must run before it.
        this.mRootView = view;
    }

    @Override
    public void a0() {
        super.a0();
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);

        // ImageView
        mImageView = mRootView.findViewById(R.id.image_view_account_photo);

        // TextView
        TextView name = mRootView.findViewById(R.id.text_view_account_name);
        TextView email = mRootView.findViewById(R.id.text_view_account_email);
        TextView plays = mRootView.findViewById(R.id.text_view_account_plays);
        TextView age = mRootView.findViewById(R.id.text_view_account_age);
        TextView btnUpgrade = mRootView.findViewById(R.id.text_view_btn_upgrade);
        TextView btnSuggestStation = mRootView.findViewById(R.id.text_view_btn_request_station);
        TextView btnSignOut = mRootView.findViewById(R.id.text_view_btn_sign_out);

        // Upgrade is only offered when the app is not enabled
        if (AppInfo.isEnabled()) {
            btnUpgrade.setVisibility(View.GONE);
        } else {
            name.setCompoundDrawables(null, null, null, null);
            btnUpgrade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallbacks.onUpgradeRequested();
                    q0();
                }
            });
        }

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().b();
        if (firebaseUser != null) {
            // Held in a field so the target stays referenced for as long as the fragment while the
            // photo loads.
            target = new d0() {
                @Override
                public void a(Bitmap bitmap, u.e_2 from) {
                    androidx.core.graphics.drawable.c_2 roundedDrawable =
                            androidx.core.graphics.drawable.d_2.a(C(), bitmap);
                    roundedDrawable.a(true);
                    // Half the shorter side: a 96x128 bitmap gives 48.0.
                    roundedDrawable.a(Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2.0f);
                    mImageView.setImageDrawable(roundedDrawable);
                }

                @Override
                public void a(Drawable errorDrawable) {

                }

                @Override
                public void b(Drawable placeHolderDrawable) {

                }
            };
            u.a(this.e())
                    .a(firebaseUser.T())
                    .a(target);

            name.setText(firebaseUser.v());
            email.setText(firebaseUser.J());
            // The play count comes from local preferences, not from the shared User.
            plays.setText(this.a(R.string.stations_played, AppPreferences.getPlays(this.e())));
            long userCreationDateInMillis;

            try {
                // A NullPointerException here means no creation time; -1 marks that, and the email
                // is shown in the age field instead.
                userCreationDateInMillis = firebaseUser.Q().y();
            } catch (NullPointerException e) {
                userCreationDateInMillis = -1;
                age.setText(firebaseUser.J());
            }

            // Any other value is shown as a long date in the device locale.
            if (userCreationDateInMillis != -1) {
                DateFormat dateFormat = DateFormat.getDateInstance(
                        DateFormat.LONG, Locale.getDefault()
                );
                age.setText(this.a(R.string.joined, dateFormat.format(userCreationDateInMillis)));
            }

            // btn Request a Station
            btnSuggestStation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AccountFragment.this.e(), RequestStationActivity.class);
                    AccountFragment.this.a(intent);
                    q0();
                }
            });

            // Sign out btn
            btnSignOut.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mCallbacks.onSignOutRequested();
                    q0();
                }
            });
        } else {
            // Without a signed-in user no listeners are set and the text fields stay unfilled.
            q0();
        }
    }

    @Override
    public void b0() {
        super.b0();
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
    }

    public interface Callbacks {
        void onUpgradeRequested();
        void onSignOutRequested();
    }
}
