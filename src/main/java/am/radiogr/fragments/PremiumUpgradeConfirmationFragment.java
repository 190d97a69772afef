/*
 * A dialog with a fixed layout and one restart button that asks the host activity to restart
 * whenever it is dismissed. onAttach binds the host through Callbacks, onCreateDialog builds the
 * Material alert dialog, and onDismiss sends onRestartRequested, so the button is not the only
 * path to the restart.
 */
package am.radiogr.fragments;

import am.radiogr.R;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PremiumUpgradeConfirmationFragment extends androidx.fragment.app.DialogFragment {

    private View dialogView;
    private Callbacks callbacks;

    public PremiumUpgradeConfirmationFragment() {
        // Required empty public constructor
    }

    public static PremiumUpgradeConfirmationFragment newInstance() {
        return new PremiumUpgradeConfirmationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getDialog() is null when the fragment is not shown as a dialog. Otherwise outside
        // touches no longer close it, leaving the button or a cancel as the ways out.
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(false);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void onAttach(Context context) {
        super.onAttach(context);

        try {

            // The host must implement Callbacks; otherwise attaching fails at once with a message
            // naming the interface.
            callbacks = (PremiumUpgradeConfirmationFragment.Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement PremiumUpgradeConfirmationFragment.Callbacks");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflated without a parent because the alert dialog supplies its own container for the
        // view.
        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_premium_upgrade_confirmation, null);

        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(getActivity());
        builder.setView(dialogView);
        // The button only dismisses; the restart request itself is sent from onDismiss.
        builder.setPositiveButton(getString(R.string.restart), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                PremiumUpgradeConfirmationFragment.this.dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        dialog.cancel();
        // callbacks is set in onAttach(Context), so this relies on the fragment having been attached.
        callbacks.onRestartRequested();
    }

    public interface Callbacks {

        void onRestartRequested();
    }
}
