/*
 * Compound view inflated from search_view_layout that swaps between a collapsed bar and an
 * expanded editor. expand and collapse are the only state changes. Each one fires onStart and
 * onFinish around four steps: swapping visibility and background, adding or removing the results
 * fragment, and flipping expanded. Text edits are forwarded one by one to the SearchBoxListener,
 * and the IME search action goes to the SearchListener. setUp must run before the first expand, or
 * no results fragment is shown.
 */
package am.radiogr.widget.search_view;

import am.radiogr.R;
import am.radiogr.storage2.AppPreferences;
import am.radiogr.util.RadioUtils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * A search box with two states. Collapsed it shows a hint and the country flag; a tap expands it
 * into an edit text with the results fragment given to setUp below. The edit text stays disabled
 * until setSearchEditTextEnabled(true).
 */
public class SearchViewLayout extends FrameLayout {

    public interface SearchListener {
        void onSearch(String query);
    }

    public interface SearchBoxListener {
        void onCountrySelectorClicked();

        void beforeTextChanged(CharSequence s, int start, int count, int after);

        void onTextChanged(CharSequence s, int start, int before, int count);

        void afterTextChanged(Editable s);
    }

    public interface OnToggleAnimationListener {
        void onStart(boolean expanding);

        void onFinish(boolean expanded);
    }

    private final View collapsedView;
    private final TextView collapsedHintView;
    private final View expandedView;
    private final EditText searchEditText;

    private AppCompatActivity activity;
    private Fragment resultsFragment;
    /**
     * Both stay null until setTransitionDrawables is called; until then, expand and collapse leave
     * the background as it is.
     */
    private ColorDrawable collapsedDrawable;
    private ColorDrawable expandedDrawable;
    private SearchListener searchListener;
    private SearchBoxListener searchBoxListener;
    private OnToggleAnimationListener toggleListener;
    /**
     * Decides which state is showing; expand and collapse return early when it already matches, so
     * repeated taps do nothing.
     */
    private boolean expanded;

    public SearchViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.search_view_layout, this);

        collapsedView = findViewById(R.id.search_view_collapsed);
        collapsedHintView = findViewById(R.id.search_box_collapsed_hint);
        expandedView = findViewById(R.id.search_view_expanded);
        searchEditText = findViewById(R.id.search_view_edit_text);
        ImageButton countrySelector = findViewById(R.id.btn_country_selector);

        // The flag is read once, from the saved country code, and nothing in this class updates it
        // afterwards.
        countrySelector.setImageResource(RadioUtils.getFlagResource(AppPreferences.getCountryCode(context)));
        countrySelector.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchBoxListener != null) {
                    searchBoxListener.onCountrySelectorClicked();
                }
            }
        });
        collapsedView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                expand();
            }
        });
        findViewById(R.id.search_view_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                collapse();
            }
        });

        // Starts disabled, and expand only gives it focus once the host has enabled it.
        searchEditText.setEnabled(false);
        // Each callback is passed on only when a SearchBoxListener is set; with none set, edits go
        // unheard, including the setText("") in collapse.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (searchBoxListener != null) {
                    searchBoxListener.beforeTextChanged(s, start, count, after);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchBoxListener != null) {
                    searchBoxListener.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (searchBoxListener != null) {
                    searchBoxListener.afterTextChanged(s);
                }
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed and forwarded with the current
                // text; returning false for any other action lets the default handling run.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (searchListener != null) {
                        searchListener.onSearch(v.getText().toString());
                    }
                    // Returns true even with no listener, so the search action is still consumed.
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The fragment is put into the results container, with the activity's fragment manager, each
     * time the box expands, and taken out when it collapses, so every expansion loads it afresh.
     */
    public void setUp(AppCompatActivity activity, Fragment resultsFragment) {
        this.activity = activity;
        this.resultsFragment = resultsFragment;
    }

    public void setCollapsedHint(String hint) {
        collapsedHintView.setHint(hint);
    }

    public void setExpandedHint(String hint) {
        searchEditText.setHint(hint);
    }

    /**
     * Backgrounds of the two states; the collapsed one is shown at once unless expanded.
     */
    public void setTransitionDrawables(ColorDrawable collapsed, ColorDrawable expanded) {
        collapsedDrawable = collapsed;
        expandedDrawable = expanded;
        setBackground(this.expanded ? expandedDrawable : collapsedDrawable);
    }

    public void setSearchListener(SearchListener listener) {
        searchListener = listener;
    }

    /**
     * Enabling while expanded also requests focus, which covers expand having run before the edit
     * text was enabled.
     */
    public void setSearchEditTextEnabled(boolean enabled) {
        searchEditText.setEnabled(enabled);
        if (enabled && expanded) {
            searchEditText.requestFocus();
        }
    }

    public void setSearchBoxListener(SearchBoxListener listener) {
        searchBoxListener = listener;
    }

    public void setOnToggleAnimationListener(OnToggleAnimationListener listener) {
        toggleListener = listener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Puts the text in the edit text (the SearchBoxListener hears the change) with the cursor at
     * its end.
     */
    public void setExpandedText(String text) {
        searchEditText.setText(text);
        // A null text empties the field and skips setSelection, since null has no length.
        if (text != null) {
            searchEditText.setSelection(text.length());
        }
    }

    private void expand() {
        if (expanded) {
            return;
        }
        if (toggleListener != null) {
            toggleListener.onStart(true);
        }
        // The isAdded check avoids adding a fragment that is still attached, and replace also
        // drops anything else in the container. commit is scheduled rather than immediate, so the
        // fragment is attached shortly after expand returns.
        if (activity != null && resultsFragment != null && !resultsFragment.isAdded()) {
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.search_view_results_container, resultsFragment)
                    .commit();
        }
        collapsedView.setVisibility(GONE);
        expandedView.setVisibility(VISIBLE);
        if (expandedDrawable != null) {
            setBackground(expandedDrawable);
        }
        // Focus is requested only when the edit text is enabled; otherwise
        // setSearchEditTextEnabled(true) requests it later.
        if (searchEditText.isEnabled()) {
            searchEditText.requestFocus();
        }
        // Set before onFinish so the listener already sees isExpanded() as true.
        expanded = true;
        if (toggleListener != null) {
            toggleListener.onFinish(true);
        }
    }

    /**
     * Back to the collapsed bar: hides the keyboard, clears the text and takes the results out;
     * the edit text stays disabled until they have loaded again.
     */
    public void collapse() {
        if (!expanded) {
            return;
        }
        if (toggleListener != null) {
            toggleListener.onStart(false);
        }
        // The keyboard is hidden first, while the edit text is still visible and attached to the
        // window.
        SearchViewHelper.hideKeyboard(searchEditText);
        // Clearing fires the TextWatcher, so a SearchBoxListener hears an empty text before the
        // results are removed.
        searchEditText.setText("");
        searchEditText.setEnabled(false);
        if (activity != null && resultsFragment != null && resultsFragment.isAdded()) {
            // commitNowAllowingStateLoss removes the fragment synchronously and does not throw
            // after state is saved, so the next expand sees isAdded as false and adds the fragment
            // again.
            activity.getSupportFragmentManager().beginTransaction().remove(resultsFragment).commitNowAllowingStateLoss();
        }
        expandedView.setVisibility(GONE);
        collapsedView.setVisibility(VISIBLE);
        if (collapsedDrawable != null) {
            setBackground(collapsedDrawable);
        }
        // Cleared before onFinish(false) so listeners already see the collapsed state.
        expanded = false;
        if (toggleListener != null) {
            toggleListener.onFinish(false);
        }
    }
}
