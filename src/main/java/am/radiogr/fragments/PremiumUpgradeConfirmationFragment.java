package am.radiogr.fragments;

import am.radiogr.R;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Asks for a restart. Every dismissal path, not only the button, ends in onRestartRequested.
 */
public class PremiumUpgradeConfirmationFragment extends androidx.fragment.app.b_2 {

    private View dialogView;
    private Callbacks callbacks;

    public PremiumUpgradeConfirmationFragment() {
        // Required empty public constructor
    }

    public static PremiumUpgradeConfirmationFragment newInstance() {
        return new PremiumUpgradeConfirmationFragment();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (s0() != null) {
            s0().setCanceledOnTouchOutside(false);
        }

        return super.a(inflater, container, savedInstanceState);
    }

    public void a(Context context) {
        super.a(context);

        try {

            // The host must implement Callbacks, or attaching fails with a ClassCastException.
            callbacks = (PremiumUpgradeConfirmationFragment.Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement PremiumUpgradeConfirmationFragment.Callbacks");
        }
    }

    @Override
    public Dialog n(Bundle savedInstanceState) {

        dialogView = LayoutInflater.from(e()).inflate(R.layout.fragment_premium_upgrade_confirmation, null);

        d.b.b.c.s.b_2 builder = new d.b.b.c.s.b_2(e());
        builder.b(dialogView);
        builder.b(a(R.string.restart), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The button only dismisses. The restart request itself is made in onDismiss.
                PremiumUpgradeConfirmationFragment.this.q0();
            }
        });

        return builder.a();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        dialog.cancel();
        // callbacks is set in a(Context), so this relies on the fragment having been attached.
        callbacks.onRestartRequested();
    }

    public interface Callbacks {

        void onRestartRequested();
    }
}
