/*
 * Shows a bottom-sheet form with a name field and a stream field for adding a custom station or
 * editing one. newInstance passes an id, a name and a stream, which onCreate reads only when all
 * three keys are present. newEmptyInstance passes nothing, leaving the id null. onActivityCreated
 * prefills the form when an id exists and wires the button, which checks that both fields are
 * non-blank, builds a CustomStation and reports it to the host as added or updated before
 * dismissing the sheet.
 */
package am.radiogr.fragments;

import am.radiogr.R;
import am.radiogr.models.CustomStation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.snackbar.Snackbar;

public class CustomStationBottomSheetDialog extends BottomSheetDialogFragment {

    private View rootView;
    /**
     * Null means insert mode. It decides both the prefill and which callback the button calls.
     */
    private String stationId;
    private String stationName;
    private String stationStream;
    private Callbacks callbacks;

    public CustomStationBottomSheetDialog() {
    }

    /**
     * A null stationId still stores the key, so onCreate reads null and the form opens empty in
     * insert mode.
     */
    public static CustomStationBottomSheetDialog newInstance(String stationId, String stationName, String stationStream) {
        final CustomStationBottomSheetDialog dialog = new CustomStationBottomSheetDialog();
        Bundle args = new Bundle();
        args.putString("CUSTOM_STATION_ID", stationId);
        args.putString("CUSTOM_STATION_NAME", stationName);
        args.putString("CUSTOM_STATION_STREAM", stationStream);
        dialog.setArguments(args);

        return dialog;
    }

    private boolean isNotBlank(String text) {
        // Blank means null, empty or only whitespace: "  " fails and " a " passes. The text handed
        // to CustomStation is not trimmed.
        return text != null && text.trim().length() > 0;
    }

    /**
     * No arguments are set, so onCreate leaves every field null and the form opens in insert mode.
     */
    public static CustomStationBottomSheetDialog newEmptyInstance() {
        return new CustomStationBottomSheetDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_sheet_dialog_fragment_custom_station, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callbacks = (Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement CustomStationBottomSheetDialog.Callbacks");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // Fills the form in edit mode and handles the add/edit button
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final EditText nameEditText = rootView.findViewById(R.id.edit_text_station_name);
        final EditText streamEditText = rootView.findViewById(R.id.edit_text_station_stream);
        Button addStationButton = rootView.findViewById(R.id.btn_add_station);

        // The form is prefilled only in edit mode. onCreate sets all three fields together, or none of
        // them.
        if (stationId != null) {
            nameEditText.setText(stationName);
            streamEditText.setText(stationStream);
            addStationButton.setText(R.string.edit);
        }

        addStationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These locals shadow the fields and hold the current text, so what is typed in
                // the form is what gets saved.
                String stationName = nameEditText.getText().toString();
                String stationStream = streamEditText.getText().toString();
                if (isNotBlank(stationName) && isNotBlank(stationStream)) {
                    CustomStation myStation = new CustomStation(stationName, stationStream);
                    if (stationId == null) {
                        // Insert mode
                        callbacks.onCustomStationAdded(myStation);
                    } else {
                        // Update mode
                        myStation.setId(stationId);
                        // Only the update path sets an id, taken from the arguments. The added
                        // station has no id set here.
                        callbacks.onCustomStationUpdated(myStation);
                    }
                    dismiss();
                } else {
                    // Anchored to the dialog window's decor view. The sheet stays open so the
                    // fields can be completed.
                    Snackbar.make(getDialog().getWindow().getDecorView(), getString(R.string.form_incomplete), Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // Reads the station to edit from the arguments
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three keys must be present. Otherwise every field stays null and the sheet acts in
        // insert mode.
        if (getArguments() != null && getArguments().containsKey("CUSTOM_STATION_ID") && getArguments().containsKey("CUSTOM_STATION_NAME") && getArguments().containsKey("CUSTOM_STATION_STREAM")) {
            stationId = getArguments().getString("CUSTOM_STATION_ID");
            stationName = getArguments().getString("CUSTOM_STATION_NAME");
            stationStream = getArguments().getString("CUSTOM_STATION_STREAM");
        }
    }

    /**
     * The host activity must implement this interface, or onAttach throws a ClassCastException
     * naming it.
     */
    public interface Callbacks {
        void onCustomStationAdded(CustomStation station);

        void onCustomStationUpdated(CustomStation updatedStation);
    }

}
