/*
 * Robolectric test used as a runner. It builds an intent from the component and data system
 * properties, starts that activity, and runs each service it started. It then follows every next
 * started activity while it stays in this package. Afterwards it prints the front activity's
 * visible views, the latest dialog, notifications, dynamic shortcuts and toasts, plus every
 * request the server received, and then stops the server.
 */
package com.cyravan.termitchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Android's part for the README's start command: starts the launcher, or the given
 * -Dcomponent and -Ddata, with the stand-in server running, follows the activities and services
 * it starts and prints what the user would see.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test public void start() throws Exception {
        TermitServer server = TermitServer.start();
        Application app = RuntimeEnvironment.getApplication();
        String component = System.getProperty("component", "");
        String data = System.getProperty("data", "");
        Intent intent = new Intent(Intent.ACTION_VIEW, data.isEmpty() ? null : Uri.parse(data));
        if (!component.isEmpty()) {
            // A component starting with a dot is relative to the package, so ".MainActivity" is
            // prefixed with the package name.
            intent.setClassName(app, component.startsWith(".") ? app.getPackageName() + component : component);
        } else if (data.isEmpty()) {
            // With neither property set, the launcher intent of the package is used.
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            // With only data set, the activity that handles the URI is resolved from the manifest;
            // if none does, the null component ends the loop below at once.
            intent.setComponent(intent.resolveActivity(app.getPackageManager()));
        }
        Activity front = null;
        // The loop ends at an intent without a component or for another package; such an intent is
        // printed below as opening outside the app.
        while (intent != null && intent.getComponent() != null
                && intent.getComponent().getPackageName().equals(app.getPackageName())) {
            System.out.println("start: " + intent);
            front = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            // Each started service is created and given one start command, so its notifications
            // and requests happen before the next activity.
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
                System.out.println("start service: " + s.getComponent().getShortClassName());
                Robolectric.buildService(Class.forName(s.getComponent().getClassName())
                        .asSubclass(Service.class), s).create().startCommand(0, 1);
            }
            // Gives background threads time to finish their network calls; idle then runs whatever
            // they posted to the main looper.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedActivity();
        }
        if (intent != null) System.out.println("opens outside the app: " + intent);
        if (front != null) {
            // The finished mark shows an activity that closed itself, for example after handing
            // off to another one.
            System.out.println("front: " + front.getClass().getSimpleName() + (front.isFinishing() ? " (finished)" : ""));
            print(front.getWindow().getDecorView());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / "
                    + shadowOf((AlertDialog) dialog).getMessage());
        }
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (ShortcutInfo s : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            System.out.println("shortcut: " + s.getId() + " «" + s.getShortLabel() + "» " + s.getIntent());
        }
        if (!shadowOf(app).getShownToasts().isEmpty()) {
            System.out.println("toasts: " + shadowOf(app).getShownToasts().size()
                    + ", the last: " + ShadowToast.getTextOfLatestToast());
        }
        synchronized (server) {
            for (String r : server.received) System.out.println("server received: " + r);
        }
        server.stop();
    }

    private static void print(View view) {
        // Hidden views and their whole subtrees are skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        // A WebView's content is not a view tree, so its last loaded URL is printed instead.
        if (view instanceof WebView) System.out.println("  web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        if (view instanceof TextView) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
