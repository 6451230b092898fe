/* Stand-in for android-browser-helper's LauncherActivityMetadata: the launcher's meta-data. */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class LauncherActivityMetadata {
    static final String DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";
    static final String LAUNCHING_BROWSER = "android.support.customtabs.trusted.LAUNCHING_BROWSER";

    final String defaultUrl;
    /** Package of the browser to launch in; null lets the launcher pick one. */
    public final String launchingBrowser;

    /**
     * Reads only the default URL and launching browser, where the library's parser also reads
     * colours, splash-screen and other launcher settings.
     */
    private LauncherActivityMetadata(Bundle meta) {
        defaultUrl = meta == null ? null : meta.getString(DEFAULT_URL);
        launchingBrowser = meta == null ? null : meta.getString(LAUNCHING_BROWSER);
    }

    public static LauncherActivityMetadata parse(Activity activity) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(
                    activity.getComponentName(), PackageManager.GET_META_DATA);
            return new LauncherActivityMetadata(info.metaData);
        } catch (PackageManager.NameNotFoundException e) {
            return new LauncherActivityMetadata(null);
        }
    }
}
