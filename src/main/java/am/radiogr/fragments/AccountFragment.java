/*
 * Shows a bottom sheet with the current Firebase account's photo, name, email, play count and join
 * date, plus buttons to upgrade, request a station and sign out. onAttach binds the host's
 * Callbacks and onViewCreated keeps the root view. onActivityCreated then fills the views and
 * wires the buttons from FirebaseAuth's current user. Upgrade and sign-out are passed to the host
 * through Callbacks, while request-station starts RequestStationActivity. Each button dismisses
 * the sheet afterwards.
 */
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

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.Locale;

/**
 * Account sheet for the signed-in user. The host context must implement Callbacks, and with no
 * FirebaseUser only dismiss() runs.
 */
public class AccountFragment extends BottomSheetDialogFragment {

    private ImageView mImageView;
    private View mRootView;

    /**
     * Picasso keeps only a weak reference to a Target, so this field keeps the loader callback
     * alive until the photo arrives. A local variable could be collected first, and the photo
     * would never be set.
     */
    private Target target;
    private AccountFragment.Callbacks mCallbacks;

    /**
     * Takes no arguments; everything shown is read from FirebaseAuth and AppPreferences when the
     * view is set up.
     */
    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Callbacks
        try {
            // Fails fast with a message naming the host. A host without the interface therefore
            // breaks at attach time rather than on the first button click.
            mCallbacks = (AccountFragment.Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AccountFragment.Callbacks");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onActivityCreated looks up every view through mRootView, so this must run before it.
        this.mRootView = view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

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
                    dismiss();
                }
            });
        }

        // With no signed-in user, none of the fields are filled and the sheet closes at once
        // through the else branch.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // A photo that arrives after the sheet has closed is dropped: getResources
                    // would throw on the detached fragment.
                    if (!isAdded()) return;
                    androidx.core.graphics.drawable.RoundedBitmapDrawable roundedDrawable =
                            androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                    roundedDrawable.setAntiAlias(true);
                    // Half the shorter side gives a circle for a square photo: 96x96 gives radius
                    // 48. A 120x80 photo gets radius 40 and shows with fully rounded ends.
                    roundedDrawable.setCornerRadius(Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2.0f);
                    mImageView.setImageDrawable(roundedDrawable);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
            // The load runs asynchronously, and the bitmap reaches onBitmapLoaded later, possibly
            // after the sheet is gone. A failed load leaves the view's existing image, since
            // onBitmapFailed does nothing.
            Picasso.with(this.getActivity())
                    .load(firebaseUser.getPhotoUrl())
                    .into(target);

            name.setText(firebaseUser.getDisplayName());
            email.setText(firebaseUser.getEmail());
            // The count comes from local AppPreferences, not from the Firestore User.
            plays.setText(this.getString(R.string.stations_played, AppPreferences.getPlays(this.getActivity())));
            long userCreationDateInMillis;

            try {
                // getMetadata() may return null; the resulting NullPointerException is caught
                // below.
                userCreationDateInMillis = firebaseUser.getMetadata().getCreationTimestamp();
            } catch (NullPointerException e) {
                // -1 marks the missing timestamp. The age row then shows the email instead of a
                // join date.
                userCreationDateInMillis = -1;
                age.setText(firebaseUser.getEmail());
            }

            // Otherwise the epoch-millisecond timestamp is formatted as a long-style date in the
            // device locale and placed into the joined string.
            if (userCreationDateInMillis != -1) {
                DateFormat dateFormat = DateFormat.getDateInstance(
                        DateFormat.LONG, Locale.getDefault()
                );
                age.setText(this.getString(R.string.joined, dateFormat.format(userCreationDateInMillis)));
            }

            // btn Request a Station
            btnSuggestStation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AccountFragment.this.getActivity(), RequestStationActivity.class);
                    AccountFragment.this.startActivity(intent);
                    dismiss();
                }
            });

            // Sign out btn
            btnSignOut.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The host performs the sign-out; the sheet only reports the request and
                    // closes.
                    mCallbacks.onSignOutRequested();
                    dismiss();
                }
            });
        } else {
            // Runs during setup, so the sheet closes before showing any account data.
            dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public interface Callbacks {
        void onUpgradeRequested();
        void onSignOutRequested();
    }
}
