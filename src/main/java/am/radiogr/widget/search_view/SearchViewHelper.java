/*
 * Static helper that asks InputMethodManager to hide the soft keyboard for the window holding a
 * given view.
 */
package am.radiogr.widget.search_view;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Keyboard helpers for the search box.
 */
public class SearchViewHelper {

    /**
     * Hides the soft keyboard from the window the view is attached to.
     */
    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags of 0 hide the keyboard whether it was shown implicitly or by explicit request.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
