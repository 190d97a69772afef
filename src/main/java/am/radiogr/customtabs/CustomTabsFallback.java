/*
 * Fallback path for opening a URI: a plain ACTION_VIEW intent lets the system pick any installed
 * app that handles it.
 */
package am.radiogr.customtabs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a URI when no Custom Tabs browser is installed.
 */
public class CustomTabsFallback {

    /**
     * Hands the URI to whatever app views it.
     */
    public void openUri(Activity activity, Uri uri) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
