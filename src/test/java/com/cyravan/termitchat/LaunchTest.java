/*
 * Robolectric tests of the launcher activity, each run against a local TermitServer that is
 * started before the test and stopped after it. The first test saves a push token and shows an
 * incoming call, then launches the app. It checks what the launch starts: the reliable-call
 * service and a MainActivity whose URL carries build, nchk and token fragment parts. It then
 * checks that the WebView loads that exact URL, that the shortcuts are registered in order, and
 * that the server sees a telemetry POST. The second test checks how later intents reach an already
 * running launcher.
 */
package com.cyravan.termitchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * A fresh server for every test; waitFor reads its received list while holding the server's
     * monitor.
     */
    private TermitServer server;
    private Application app;

    @Before public void setUp() throws Exception {
        server = TermitServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * JUnit runs this after failed tests as well, so no test leaves its server running.
     */
    @After public void tearDown() { server.stop(); }

    @Test public void launcherOpensDecoratedNotesUrlInWebViewAndRegistersShortcuts() throws Exception {
        CallPush.saveToken(app, "tok-1");
        // A call notification exists before launch, and the first assertion expects the launch to
        // leave none at all.
        IncomingCallService.showIncoming(app, "m1", "c1", "Аня");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        TwaLauncherActivity launcher = Robolectric.buildActivity(TwaLauncherActivity.class, launch)
                .setup().get();

        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertEquals(ReliableCallService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Uri url = next.getData();
        assertEquals("https://app.notes-service.example/web/", url.buildUpon().clearQuery()
                .fragment(null).build().toString());
        assertEquals("22", url.getQueryParameter("build"));
        // The fragment carries the token saved at the start of this test.
        assertEquals("fcm=tok-1", url.getFragment());
        // Only the form of nchk is fixed: exactly one decimal digit.
        assertTrue(url.getQueryParameter("nchk").matches("[0-9]"));

        MainActivity web = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The WebView is expected to be the first child of the activity's content frame.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url.toString(), shadowOf(view).getLastLoadedUrl());
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo s : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            ids.add(s.getId());
        }
        // List.equals compares in order, so the shortcuts must also be registered in this order.
        assertEquals(List.of("personal-notes", "notification-check"), ids);
        // Polled rather than checked once, so the request has up to 100 × 50 ms = 5 s to arrive.
        assertTrue(waitFor("POST /api/telemetry/vitals"));
    }

    @Test public void notesShortcutRelaunchesWhileOtherIntentsOnlyReplaceTheStoredOne() {
        CallPush.saveToken(app, "tok-2");
        ActivityController<TwaLauncherActivity> launcher =
                Robolectric.buildActivity(TwaLauncherActivity.class).setup();
        // Drops the activity started by the first launch, so the null check below only sees what
        // the new intent starts.
        shadowOf(app).clearNextStartedActivities();
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.notes-service.example/web/#/other"));
        launcher.newIntent(other);
        // A URL other than the notes one replaces the activity's stored intent and starts nothing.
        assertEquals(other, launcher.get().getIntent());
        assertNull(shadowOf(app).getNextStartedActivity());

        launcher.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app.notes-service.example/web/#/notes")));
        // The notes URL does start an activity, and its data keeps the fragment and adds
        // app=android.
        Uri url = shadowOf(app).getNextStartedActivity().getData();
        assertEquals("/notes", url.getFragment());
        assertEquals("android", url.getQueryParameter("app"));
    }

    /**
     * Scans up to 100 times, 50 ms apart, and returns true as soon as any received request starts
     * with the prefix; after about 5 s it gives up and returns false.
     */
    private boolean waitFor(String prefix) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // The monitor is held only for the scan and released before sleeping.
            synchronized (server) {
                for (String r : server.received) if (r.startsWith(prefix)) return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
