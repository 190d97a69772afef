/*
 * Keeps a sorted list of countries for a RecyclerView and shows each one as a flag and a localised
 * name. The SortedList orders items with the comparator given to the constructor and forwards each
 * insert, remove, move and change to the adapter's notify methods. Callers therefore change the
 * contents through addCountries and updateCountries, not through the adapter's notify calls.
 * filterCountries builds a filtered copy of a list it is given and leaves the adapter's contents
 * as they are.
 */
package am.radiogr.ui.adapters;

import am.radiogr.R;
import am.radiogr.models.Country;
import am.radiogr.util.RadioUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class CountrySelectorAdapter extends RecyclerView.Adapter<CountrySelectorAdapter.CountryViewHolder> {

    private final SortedList<Country> countries;
    private final Comparator<Country> comparator;
    private final CountrySelectedListener listener;

    public CountrySelectorAdapter(Comparator<Country> comparator, CountrySelectedListener listener) {
        // The callback reads the comparator field, which is assigned after this call. This works
        // because compare runs only once items are added, after the constructor has finished.
        countries = new SortedList<>(Country.class, new SortedList.Callback<Country>() {
            @Override
            public int compare(Country o1, Country o2) {
                return CountrySelectorAdapter.this.comparator.compare(o1, o2);
            }

            @Override
            public void onChanged(int position, int count) {
                CountrySelectorAdapter.this.notifyItemRangeChanged(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                CountrySelectorAdapter.this.notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onInserted(int position, int count) {
                CountrySelectorAdapter.this.notifyItemRangeInserted(position, count);
            }

            @Override
            public boolean areItemsTheSame(Country o1, Country o2) {
                // Entries count as the same country when their codes are equal. Adding a country
                // whose code is already present updates that entry instead of adding a second one.
                return o1.getCode().equals(o2.getCode());
            }

            @Override
            public boolean areContentsTheSame(Country o1, Country o2) {
                // Always false, so every matched country that is added again is reported as
                // changed and its row is rebound.
                return false;
            }

            @Override
            public void onMoved(int position, int count) {
                CountrySelectorAdapter.this.notifyItemMoved(position, count);
            }
        });
        this.comparator = comparator;
        this.listener = listener;
    }

    public static class CountryViewHolder extends RecyclerView.ViewHolder {
        public ImageView flag;
        public TextView countryName;

        public CountryViewHolder(View itemView) {
            super(itemView);

            flag = (ImageView) itemView.findViewById(R.id.flag);
            countryName = (TextView) itemView.findViewById(R.id.country_name);
        }

        public void bind(final Country country, final CountrySelectedListener listener) {
            flag.setImageResource(RadioUtils.getFlagResource(country.getCode()));
            countryName.setText(RadioUtils.getCountryName(itemView.getContext(), country.getCode()));

            // The click handler is replaced on every bind so it points at the country now shown in
            // this row.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCountrySelected(country);
                }
            });

        }
    }

    public void addCountries(List<Country> cs) {
        // The SortedList places each country by the comparator and sends the insert notifications
        // itself.
        countries.addAll(cs);
    }

    @Override
    public void onBindViewHolder(final CountryViewHolder holder, final int position) {
        holder.bind(countries.get(position), listener);
    }

    @Override
    public int getItemCount() { return countries.size(); }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.country_selector_adapter, parent, false);
        return new CountryViewHolder(view);
    }

    /**
     * Removes the countries that are not in the given list and adds the given ones,
     * all within one batch of updates.
     */
    public void updateCountries(final List<Country> cs) {
        countries.beginBatchedUpdates();
        // Walks from the end so that removing an entry does not shift the entries still to be
        // visited.
        for (int i = countries.size() - 1; i >= 0; i--) {
            Country c = countries.get(i);
            // Membership comes from the list's contains, so it depends on Country's equals, not on
            // the code match used by areItemsTheSame.
            if (!cs.contains(c)) {
                countries.remove(c);
            }
        }
        // Countries that are still present are matched by code and updated in place, and new ones
        // are inserted in order. Between begin and end the SortedList collects the notifications
        // and sends them when the batch closes.
        countries.addAll(cs);
        countries.endBatchedUpdates();
    }

    public List<Country> filterCountries(Context context, List<Country> countries, String filter) {
        // The filter and every name go through the same lowercasing and RadioUtils.stripAccents,
        // so both are compared in one form. An empty filter keeps every country, since every
        // string contains the empty string.
        filter = RadioUtils.stripAccents(filter.toLowerCase());
        List<Country> filteredCountries = new ArrayList<>();
        // The countries parameter hides the field of the same name, so this loop runs over the
        // caller's list, not the adapter's.
        for (Country c : countries) {
            String countryName = RadioUtils.stripAccents(RadioUtils.getCountryName(context, c.getCode()).toLowerCase());
            if (countryName.contains(filter)) {
                filteredCountries.add(c);
            }
        }
        return filteredCountries;

    }

    public interface CountrySelectedListener {
        void onCountrySelected(Country country);
    }

    @Override
    public void onViewRecycled(CountryViewHolder holder) {
        super.onViewRecycled(holder);
    }
}
