/*
 * Picks a browser package that exposes the Custom Tabs service and pins the Custom Tabs intent to
 * that package. When the package manager reports no such service, it hands the URI to the given
 * fallback instead.
 */
package am.radiogr.customtabs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.List;

/**
 * Opens URIs in a Custom Tab when a browser supports them.
 */
public class CustomTabsHelper {
    private static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

    /**
     * Launches the intent in the first browser that offers the Custom Tabs service; with none,
     * the fallback opens the URI.
     */
    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri, CustomTabsFallback fallback) {
        String packageName = null;
        // Any app answering this service action counts, and when several do, the package of the
        // first entry in the returned list is used.
        List<ResolveInfo> services = activity.getPackageManager()
                .queryIntentServices(new Intent(ACTION_CUSTOM_TABS_CONNECTION), 0);
        if (services != null && !services.isEmpty()) {
            packageName = services.get(0).serviceInfo.packageName;
        }

        if (packageName != null) {
            // Setting the package makes launchUrl open in that browser rather than letting the
            // system choose one.
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, uri);
        } else {
            fallback.openUri(activity, uri);
        }
    }
}
