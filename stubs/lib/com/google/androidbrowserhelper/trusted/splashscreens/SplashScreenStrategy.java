/* Stand-in for android-browser-helper's SplashScreenStrategy. */
package com.google.androidbrowserhelper.trusted.splashscreens;

import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

public interface SplashScreenStrategy {
    void onTwaLaunchInitiated(String url, TrustedWebActivityIntentBuilder builder);

    /** Configures the builder for the session, then runs onReady to go on with the launch. */
    void configureTwaBuilder(TrustedWebActivityIntentBuilder builder, CustomTabsSession session,
                             Runnable onReady);
}
