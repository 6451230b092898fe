/*
 * Robolectric tests of phone-health checks, with the device maker set to HUAWEI and a local
 * TermitServer running for each test. Helpers walk the view tree to read every label and to click
 * the n-th view that has a given text. The first test goes through the check screen: it reads the
 * status lines, opens the autostart settings, confirms them, grants a battery exemption, and
 * places a test call. The second test checks when a launch posts the nudge notification. The third
 * test counts vitals reports sent by PhoneHealth.reportIfDue as the state changes, and checks that
 * a failed send is not retried until the stored report time is aged.
 */
package com.cyravan.termitchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PhoneHealthTest {
    private TermitServer server;
    private Application app;
    /**
     * Its shadow is how the tests inspect posted notifications.
     */
    private NotificationManager manager;

    @Before public void setUp() throws Exception {
        server = TermitServer.start();
        app = RuntimeEnvironment.getApplication();
        manager = app.getSystemService(NotificationManager.class);
        // The maker is set before each test; the asserted autostart target and the nudge title
        // follow from it.
        ShadowBuild.setManufacturer("HUAWEI");
    }

    @After public void tearDown() { server.stop(); }

    /**
     * Depth-first in view order; Button extends TextView, so buttons are collected too and can be
     * found by label.
     */
    private static void texts(View view, List<TextView> out) {
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * A snapshot taken at call time, so the tests call it again after each change.
     */
    private static List<String> shown(NotificationCheckActivity screen) {
        List<TextView> views = new ArrayList<>();
        texts(screen.getWindow().getDecorView(), views);
        List<String> out = new ArrayList<>();
        for (TextView v : views) out.add(v.getText().toString());
        return out;
    }

    /** The n-th view showing this text, counted from 0. */
    private static TextView find(NotificationCheckActivity screen, String text, int n) {
        List<TextView> views = new ArrayList<>();
        texts(screen.getWindow().getDecorView(), views);
        // n drops only on matches, e.g. with n = 1 the first match turns it to 0 and is skipped,
        // and the second match is returned.
        for (TextView v : views) if (v.getText().toString().equals(text) && n-- == 0) return v;
        throw new AssertionError(text + " not shown");
    }

    @Test public void checkScreenShowsItemsOpensSettingsTakesConfirmationAndSendsATestCall() {
        ActivityController<NotificationCheckActivity> controller =
                Robolectric.buildActivity(NotificationCheckActivity.class).setup();
        NotificationCheckActivity screen = controller.get();
        List<String> shown = shown(screen);
        assertTrue(shown.contains("✓ Уведомления разрешены"));
        assertTrue(shown.contains("⚠ Автозапуск: проверьте"));
        assertTrue(shown.contains("⚠ Экономия батареи включена"));

        // The second item is autostart: its settings screen is Huawei's startup manager.
        find(screen, "Открыть настройки", 1).performClick();
        assertEquals("com.huawei.systemmanager",
                shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // Confirming the item by hand turns its line into the checked form.
        find(screen, "Проверено", 0).performClick();
        assertTrue(shown(screen).contains("✓ Автозапуск: проверено вами"));

        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Nothing else happens between the grant and the check, so the screen has to re-read its
        // items when it resumes.
        controller.pause().resume();
        assertTrue(shown(screen).contains("✓ Батарея: без ограничений"));

        // The test call posts a notification whose title matches the button label.
        find(screen, "Пробный звонок", 0).performClick();
        assertEquals("Пробный звонок", shadowOf(manager).getAllNotifications().get(0)
                .extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void launchNudgesAtMostWeeklyAndOnlyWhileReliableCallsAreOn() {
        // Reliable calls are not on yet, so this launch posts nothing.
        Robolectric.buildActivity(TwaLauncherActivity.class).setup();
        assertEquals(0, shadowOf(manager).size());

        ReliableCalls.update(app, true, "42");
        Robolectric.buildActivity(TwaLauncherActivity.class).setup();
        // The nudge is looked up under tag phone-health and id 1.
        Notification nudge = shadowOf(manager).getNotification("phone-health", 1);
        assertNotNull(nudge);
        assertEquals("Huawei может не показать звонок", nudge.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(NotificationCheckActivity.class.getName(),
                shadowOf(nudge.contentIntent).getSavedIntent().getComponent().getClassName());

        manager.cancelAll();
        // Launching again right after the nudge posts no new one, even though the first was
        // cancelled.
        Robolectric.buildActivity(TwaLauncherActivity.class).setup();
        assertNull(shadowOf(manager).getNotification("phone-health", 1));
    }

    @Test public void vitalsGoOutWhenTheCountersChangeOrADayPasses() throws Exception {
        // The first call reports, the second sees the same counters and sends nothing, and the
        // third follows the battery change, so the server should get two reports.
        PhoneHealth.reportIfDue(app);
        PhoneHealth.reportIfDue(app);
        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        PhoneHealth.reportIfDue(app);
        for (int i = 0; i < 100 && server.received.size() < 2; i++) Thread.sleep(50);
        // The extra 200 ms gives any unexpected third report time to arrive before the count is
        // checked.
        Thread.sleep(200);
        assertEquals(2, server.received.size());
        // The two reports run on their own threads and may arrive in either order.
        String both = String.join("\n", server.received);
        // A split with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of occurrences, e.g. one match gives 2 parts and 1. The battery marker is in one
        // body and the vendor marker is in both.
        assertEquals(1, both.split("android_health_battery_off", -1).length - 1);
        assertEquals(2, both.split("android_health_vendor_huawei", -1).length - 1);

        // Without a connection the report is not retried until the next change or day.
        server.stop();
        // Runs while the server is down, so this send cannot get through.
        PhoneHealth.reportIfDue(app);
        // Backdates the stored report time so that the day check counts as passed.
        app.getSharedPreferences("termitchat_phone_health", 0).edit().putLong("reported_at", 1).apply();
        server = TermitServer.start();
        PhoneHealth.reportIfDue(app);
        for (int i = 0; i < 100 && server.received.isEmpty(); i++) Thread.sleep(50);
        assertEquals(1, server.received.size());
    }
}
