/*
 * Presents a searchable country picker in a Material alert dialog. onCreateDialog loads the full
 * country list once and fills a CountrySelectorAdapter with it. That list stays the source for
 * every search: each text change either filters it through filterCountries or puts it back whole.
 * Picking a country reports it to the host through Callbacks and closes the dialog.
 */
package am.radiogr.fragments;

import am.radiogr.R;
import am.radiogr.models.Country;
import am.radiogr.comparators.LocalizedNameComparator;
import am.radiogr.ui.adapters.CountrySelectorAdapter;
import am.radiogr.util.RadioUtils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CountrySelectorDialogFragment extends DialogFragment {

    private RecyclerView recyclerView;
    private EditText searchEditText;
    private TextView noResultsView;
    private CountrySelectorAdapter countryAdapter;
    private View dialogView;

    /**
     * Set in onAttach. The host activity must implement Callbacks, or attaching throws.
     */
    private Callbacks callbacks;

    public CountrySelectorDialogFragment() {
    }

    public static CountrySelectorDialogFragment newInstance() {
        return new CountrySelectorDialogFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callbacks = (Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement CountrySelectorDialogFragment.Callbacks");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the builder supplies the dialog's container.
        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_country_selector, null);
        searchEditText = dialogView.findViewById(R.id.search_countries_edit_text);
        recyclerView = dialogView.findViewById(R.id.recycler_view);
        noResultsView = dialogView.findViewById(R.id.countries_no_results);
        // Final so the watcher can capture it. Filtering always starts from this full list, never
        // from the previous result, so deleting characters widens the match again.
        final List<Country> countries = RadioUtils.loadCountries(getActivity());

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // Keeps the scrollbar visible over a long list.
        recyclerView.setScrollbarFadingEnabled(false);
        countryAdapter = new CountrySelectorAdapter(new LocalizedNameComparator(getActivity()), new CountrySelectorAdapter.CountrySelectedListener() {
            @Override
            public void onCountrySelected(Country country) {
                // The host is notified before dismiss() runs.
                callbacks.onCountryPicked(country);
                dismiss();
            }
        });
        countryAdapter.addCountries(countries);
        recyclerView.setAdapter(countryAdapter);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String filterTerm = s.toString();
                // Whitespace alone counts as empty and restores the full list, while a non-blank
                // term is passed on untrimmed. For example, "  " shows every country, but " fr" is
                // filtered with its leading space.
                if (filterTerm.trim().length() > 0) {
                    List<Country> filteredCountries = countryAdapter.filterCountries(getActivity(), countries, filterTerm);
                    countryAdapter.updateCountries(filteredCountries);
                    // Returns to the top so the first match is in view after the list changes.
                    recyclerView.scrollToPosition(0);
                    if (filteredCountries.size() == 0) {
                        // The empty-result message includes the typed term, and the list is hidden
                        // in its place.
                        noResultsView.setText(getString(R.string.no_countries_match, filterTerm));
                        recyclerView.setVisibility(View.GONE);
                        noResultsView.setVisibility(View.VISIBLE);
                    } else {
                        noResultsView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                } else {
                    countryAdapter.updateCountries(countries);
                    noResultsView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    recyclerView.scrollToPosition(0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // No buttons are set, so within this code the dialog closes only when a country is picked.
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(getActivity());
        builder.setView(dialogView);
        return builder.create();
    }

    /**
     * A single-method contract that the host must implement to receive the picked country.
     */
    public interface Callbacks {

        void onCountryPicked(Country country);

    }
}
