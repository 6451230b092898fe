/*
 * Stand-in for android-browser-helper's LauncherActivity (the served 2.0.0 lacks the members the
 * app calls): opens the launch URL through a TwaLauncher, with only what TwaLauncherActivity uses.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

public class LauncherActivity extends Activity {
    private TwaLauncher twaLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchTwa();
    }

    /** The intent's data, else the activity's DEFAULT_URL meta-data. */
    protected Uri getLaunchingUrl() {
        Uri data = getIntent() == null ? null : getIntent().getData();
        if (data != null) return data;
        String url = LauncherActivityMetadata.parse(this).defaultUrl;
        return url == null ? null : Uri.parse(url);
    }

    protected TwaLauncher createTwaLauncher() {
        String provider = LauncherActivityMetadata.parse(this).launchingBrowser;
        return new TwaLauncher(this, provider, SessionStore.makeSessionId(getTaskId()),
                new SharedPreferencesTokenStore(this));
    }

    protected CustomTabsCallback getCustomTabsCallback() {
        return null;
    }

    protected TwaLauncher.FallbackStrategy getFallbackStrategy() {
        return (context, builder, provider, onComplete) -> {
            context.startActivity(new android.content.Intent(
                    android.content.Intent.ACTION_VIEW, builder.getUri()));
            if (onComplete != null) onComplete.run();
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (twaLauncher != null) twaLauncher.destroy();
    }

    /** Launches the current launching URL with a fresh launcher, releasing the one before. */
    protected void launchTwa() {
        Uri url = getLaunchingUrl();
        if (url == null) { finish(); return; }
        if (twaLauncher != null) twaLauncher.destroy();
        twaLauncher = createTwaLauncher();
        twaLauncher.launch(new TrustedWebActivityIntentBuilder(url),
                getCustomTabsCallback(), null, null, getFallbackStrategy());
    }
}
