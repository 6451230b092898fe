/*
 * Starts the notes web app as a Trusted Web Activity, adding build details, device-state flags and
 * the saved push token to the launch URL. createTwaLauncher creates a LocalNoteBridge and keeps it
 * in both an instance field and a static field. It also wraps the launcher so the bridge is
 * attached to the custom-tabs session before the browser intent builder is configured, while
 * getCustomTabsCallback hands the same bridge to the base class. onCreate runs call-related setup
 * before the base launch and then registers two dynamic shortcuts. A fallback opens MainActivity
 * with the same URI.
 */
package com.cyravan.termitchat;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import com.google.androidbrowserhelper.trusted.LauncherActivity;
import com.google.androidbrowserhelper.trusted.LauncherActivityMetadata;
import com.google.androidbrowserhelper.trusted.SessionStore;
import com.google.androidbrowserhelper.trusted.SharedPreferencesTokenStore;
import com.google.androidbrowserhelper.trusted.TwaLauncher;
import com.google.androidbrowserhelper.trusted.splashscreens.SplashScreenStrategy;

import java.util.Collections;
import java.util.List;

/**
 * Launches the web app as a Trusted Web Activity and attaches a {@link LocalNoteBridge}
 * to the custom-tabs session.
 */
public final class TwaLauncherActivity extends LauncherActivity {

    /**
     * Null until createTwaLauncher runs, so getCustomTabsCallback returns null before that point.
     */
    private LocalNoteBridge noteBridge;
    /**
     * Shared across activity instances so that a newer launcher can detach the bridge left by an
     * older one.
     */
    private static LocalNoteBridge activeNoteBridge;

    /**
     * Uses developmentURL when it is non-empty, otherwise the fixed production origin;
     * getLaunchingUrl and the bridge both take their origin from here.
     */
    private Uri notesOrigin() {
        String developmentURL = "";
        return Uri.parse(developmentURL.isEmpty()
                ? "https://app.notes-service.example"
                : developmentURL);
    }

    @Override
    protected Uri getLaunchingUrl() {
        Uri out = super.getLaunchingUrl();
        // Only URLs on the notes host are decorated; null or foreign URLs pass through unchanged.
        if (out == null || !"app.notes-service.example".equals(out.getHost())) return out;
        // A URL that already has a build parameter was decorated before, so returning early keeps
        // parameters from being appended twice.
        if (out.getQueryParameter("build") != null) return out;
        Uri.Builder b = out.buildUpon()
                .authority(notesOrigin().getAuthority())
                .appendQueryParameter("app", "android")
                .appendQueryParameter("build", String.valueOf(22))
                .appendQueryParameter("book_sync", "1")
                .appendQueryParameter("ver", "0.9.17")
                .appendQueryParameter("fsi", ReliableCalls.fullScreenAllowed(this) ? "1" : "0")
                .appendQueryParameter("bat", ReliableCalls.batteryExempt(this) ? "1" : "0")
                .appendQueryParameter("wake", ReliableCalls.enabled(this) ? "1" : "0")
                .appendQueryParameter("audio", "1")
                .appendQueryParameter("check", "1")
                .appendQueryParameter("nchk", String.valueOf(PhoneHealth.problems(
                        PhoneHealth.items(this))));
        // Pass the saved push token to the web app in the URL fragment.
        String token = CallPush.savedToken(this);
        // The token goes in only when one is saved and the URL has no fragment yet. For example,
        // the notes shortcut URL ending in #/notes keeps its fragment "/notes" and gets no token.
        if (!token.isEmpty() && out.getFragment() == null) {
            b.encodedFragment("fcm=" + Uri.encode(token));
        }
        return b.build();
    }

    @Override
    protected CustomTabsCallback getCustomTabsCallback() {
        return noteBridge;
    }

    @Override
    protected TwaLauncher createTwaLauncher() {
        // Each launcher gets a fresh bridge bound to the notes origin.
        LocalNoteBridge bridge = new LocalNoteBridge(getApplicationContext(), notesOrigin());
        // Detaching the previous bridge first leaves at most one bridge attached at a time.
        if (activeNoteBridge != null) activeNoteBridge.detach();
        activeNoteBridge = bridge;
        noteBridge = bridge;
        String provider = LauncherActivityMetadata.parse(this).launchingBrowser;
        return new TwaLauncher(this, provider,
                SessionStore.makeSessionId(getTaskId()),
                new SharedPreferencesTokenStore(this)) {
            @Override
            public void launch(TrustedWebActivityIntentBuilder builder,
                               CustomTabsCallback customTabsCallback,
                               SplashScreenStrategy splashScreenStrategy,
                               Runnable onComplete,
                               FallbackStrategy fallbackStrategy) {
                // When a provider package is known, the client connection is started here before
                // the base launch runs.
                String service = getProviderPackage();
                if (service != null) {
                    CustomTabsClient.connectAndInitialize(
                            TwaLauncherActivity.this.getApplicationContext(), service);
                }
                // The caller's splash strategy is wrapped rather than replaced, so splash
                // behaviour is kept while the bridge gets the session.
                super.launch(builder, customTabsCallback, new SplashScreenStrategy() {
                    @Override
                    public void onTwaLaunchInitiated(String url,
                                                     TrustedWebActivityIntentBuilder intentBuilder) {
                        if (splashScreenStrategy != null) {
                            splashScreenStrategy.onTwaLaunchInitiated(url, intentBuilder);
                        }
                    }

                    @Override
                    public void configureTwaBuilder(TrustedWebActivityIntentBuilder intentBuilder,
                                                    CustomTabsSession session,
                                                    Runnable callback) {
                        // Attaches the bridge before configuration continues, so it is bound to
                        // the session before the callback resumes the launch.
                        bridge.attach(session);
                        if (splashScreenStrategy != null) {
                            splashScreenStrategy.configureTwaBuilder(intentBuilder, session, callback);
                        } else {
                            // Without a splash strategy nothing else would run the callback, so it
                            // is run directly to let the launch proceed.
                            callback.run();
                        }
                    }
                }, onComplete, fallbackStrategy);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Dismiss any pending incoming-call notifications before the app opens.
        IncomingCallService.cancelAllIncoming(this);
        // These steps run before super.onCreate because the base class starts the launch from
        // there.
        CallPush.refreshToken(this);
        ReliableCallService.start(this);
        super.onCreate(savedInstanceState);
        // Shortcuts are registered after the base setup and have no effect on the current launch.
        registerNotesShortcut();
        registerCheckShortcut();
        PhoneHealth.reportIfDue(this);
        PhoneHealth.nudge(this);
    }

    /** Adds the notification-check shortcut unless it exists or the shortcut limit is reached. */
    private void registerCheckShortcut() {
        ShortcutManager shortcuts = getSystemService(ShortcutManager.class);
        // Skipped silently when the shortcut service is missing or rate-limited; the next onCreate
        // tries again.
        if (shortcuts == null || shortcuts.isRateLimitingActive()) return;
        List<ShortcutInfo> existing = shortcuts.getDynamicShortcuts();
        for (ShortcutInfo s : existing) {
            // An existing shortcut with this id means there is nothing to do, so it is never added
            // twice.
            if ("notification-check".equals(s.getId())) return;
        }
        // Adding past the per-activity maximum would fail, so it stops here instead.
        if (existing.size()
                >= shortcuts.getMaxShortcutCountPerActivity()) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, null, this,
                NotificationCheckActivity.class);
        shortcuts.addDynamicShortcuts(Collections.singletonList(new ShortcutInfo.Builder(this,
                "notification-check")
                .setShortLabel(getString(R.string.notification_check_shortcut))
                .setIcon(Icon.createWithResource(this, R.drawable.termit_launcher))
                .setIntent(intent).setRank(1).build()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later reads of getIntent see the new data.
        setIntent(intent);
        // Only the notes shortcut URI triggers a relaunch; other new intents just update the
        // stored intent.
        if (isNotesShortcutIntent(intent)) launchTwa();
    }

    private boolean isNotesShortcutIntent(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        // Matches the URI built in registerNotesShortcut: scheme and host ignore case, while path
        // "/web/" and fragment "/notes" must match exactly.
        return uri != null && "https".equalsIgnoreCase(uri.getScheme())
                && "app.notes-service.example".equalsIgnoreCase(uri.getHost())
                && "/web/".equals(uri.getPath())
                && "/notes".equals(uri.getFragment());
    }

    private void registerNotesShortcut() {
        ShortcutManager shortcuts = getSystemService(ShortcutManager.class);
        if (shortcuts == null || shortcuts.isRateLimitingActive()) return;
        List<ShortcutInfo> existing = shortcuts.getDynamicShortcuts();
        for (ShortcutInfo item : existing) {
            if ("personal-notes".equals(item.getId())) return;
        }
        // Same guards as the check shortcut: no duplicate id and no adding past the count limit.
        if (existing.size() >= shortcuts.getMaxShortcutCountPerActivity()) return;
        // Explicit component so the shortcut opens this launcher.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app.notes-service.example/web/#/notes"), this,
                TwaLauncherActivity.class);
        shortcuts.addDynamicShortcuts(Collections.singletonList(new ShortcutInfo.Builder(this,
                "personal-notes")
                .setShortLabel(getString(R.string.personal_notes_shortcut))
                .setIcon(Icon.createWithResource(this, R.drawable.termit_launcher))
                .setIntent(intent)
                .build()));
    }

    @Override
    protected TwaLauncher.FallbackStrategy getFallbackStrategy() {
        // Opens MainActivity with the URI the trusted launch would have used, then runs the
        // completion runnable if one was given.
        return (context, intentBuilder, fallbackListener, runnable) -> {
            Uri uri = intentBuilder.getUri();
            Intent intent = new Intent(context, MainActivity.class);
            intent.setData(uri);
            context.startActivity(intent);
            if (runnable != null) runnable.run();
        };
    }
}
