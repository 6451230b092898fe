/*
 * Stand-in for android-browser-helper's TwaLauncher: opens a Trusted Web Activity in a browser
 * that offers a custom-tabs service, else hands the launch to the fallback strategy.
 */
package com.google.androidbrowserhelper.trusted;

import android.content.ComponentName;
import android.content.Context;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import com.google.androidbrowserhelper.trusted.splashscreens.SplashScreenStrategy;

public class TwaLauncher {
    /** Opens the launch some other way when no trusted-web browser is there. */
    public interface FallbackStrategy {
        void launch(Context context, TrustedWebActivityIntentBuilder builder,
                    String providerPackage, Runnable onComplete);
    }

    private final Context context;
    private final String providerPackage;
    private final int sessionId;
    private final SharedPreferencesTokenStore tokenStore;
    private CustomTabsServiceConnection connection;

    public TwaLauncher(Context context, String providerPackage, int sessionId,
                       SharedPreferencesTokenStore tokenStore) {
        this.context = context;
        this.sessionId = sessionId;
        this.tokenStore = tokenStore;
        // Falls back to the stored package, then the system's default custom-tabs browser, where
        // the library chooses with its provider picker.
        String known = providerPackage != null ? providerPackage : tokenStore.load();
        this.providerPackage = known != null ? known : CustomTabsClient.getPackageName(context, null);
    }

    public String getProviderPackage() {
        return providerPackage;
    }

    public void launch(TrustedWebActivityIntentBuilder builder, CustomTabsCallback callback,
                       SplashScreenStrategy splash, Runnable onComplete,
                       FallbackStrategy fallback) {
        // Passes the launch URL here, where the library hands the splash strategy the provider
        // package.
        if (splash != null) splash.onTwaLaunchInitiated(builder.getUri().toString(), builder);
        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name,
                                                     CustomTabsClient client) {
                tokenStore.store(providerPackage);
                CustomTabsSession session = client.newSession(callback, sessionId);
                Runnable open = () -> {
                    builder.build(session).launchTrustedWebActivity(context);
                    if (onComplete != null) onComplete.run();
                };
                if (splash != null) splash.configureTwaBuilder(builder, session, open);
                else open.run();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        boolean bound = providerPackage != null
                && CustomTabsClient.bindCustomTabsService(context, providerPackage, connection);
        if (!bound) {
            connection = null;
            fallback.launch(context, builder, providerPackage, onComplete);
        }
    }

    /** Unbinds the custom-tabs service that launch bound, if any. */
    public void destroy() {
        if (connection != null) context.unbindService(connection);
        connection = null;
    }
}
