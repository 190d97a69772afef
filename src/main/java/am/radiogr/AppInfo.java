/*
 * Reads the installed package's version code and name once, in the constructor, into static fields
 * that the static getters then serve to the rest of the app. Until an instance has been built,
 * getVersionCode returns 0 and getVersionName returns null. The version code is compared with the
 * one stored in AppPreferences to tell whether this build has run before.
 */
package am.radiogr;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import am.radiogr.storage2.AppPreferences;

public class AppInfo {
    private static int versionCode;
    private static String versionName;
    private static boolean enabled = false;

    /**
     * Overwrites the shared static version fields; if the package lookup fails, the stack trace is
     * printed and the previous values stay.
     */
    public AppInfo(Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info;

        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * For example, version name "1.2" gives "android:am.radiogr:1.2", and a null name turns into
     * the text "null" through string concatenation.
     */
    public static String getAppId() {
        final String appIdPrefix = "android:";
        final String appIdPostfix = ":" + getVersionName();

        return appIdPrefix + "am.radiogr" + appIdPostfix;
    }

    /**
     * True only when the current code is strictly greater: 12 against a stored 11 is true, and 12
     * against 12 is false.
     */
    public static boolean isNewerThanInstalled(Context context) {
        if (AppInfo.getVersionCode() > AppPreferences.getLastVersionCodeRun(context)) {
            return true;
        }

        return false;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    public static String getVersionName() {
        return versionName;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void enable() {
        enabled = true;
    }
}
