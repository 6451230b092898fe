/*
 * Robolectric tests of call delivery. FCM-style pushes go into IncomingCallService, and decline
 * goes through the notification's pending intent. ReliableCallService polls the test server, and
 * MainActivity's audio watcher starts and stops CallForegroundService. Notifications are looked up
 * by tag and by the hash of the message id.
 */
package com.cyravan.termitchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private TermitServer server;
    private Application app;
    private NotificationManager manager;
    private IncomingCallService service;

    @Before public void setUp() throws Exception {
        server = TermitServer.start();
        app = RuntimeEnvironment.getApplication();
        manager = app.getSystemService(NotificationManager.class);
        service = Robolectric.buildService(IncomingCallService.class).create().get();
    }

    @After public void tearDown() { server.stop(); }

    /**
     * Wraps the map as a RemoteMessage data payload and hands it straight to the service.
     */
    private void push(Map<String, String> data) {
        service.onMessageReceived(new RemoteMessage.Builder("termitchat@fcm.googleapis.com")
                .setData(data).build());
    }

    private StatusBarNotification active(String tag, String id) {
        for (StatusBarNotification n : manager.getActiveNotifications()) {
            // The expected notification id is message_id.hashCode(); the tag tells a ringing call
            // from a missed one.
            if (tag.equals(n.getTag()) && n.getId() == id.hashCode()) return n;
        }
        return null;
    }

    @Test public void callPushRingsUntilItsExpiryThenCancelLeavesAMissedCall() {
        service.onNewToken("tok-7");
        assertEquals("tok-7", CallPush.savedToken(app));
        // The expiry is 20 s ahead in epoch seconds; time passes before the notification is built,
        // so the timeout must lie above 18 000 and at most 20 000 ms.
        long in20s = System.currentTimeMillis() / 1000 + 20;
        push(Map.of("push_type", "call", "message_id", "m-1", "chat_id", "c1",
                "title", "  Аня  ", "expires_at", String.valueOf(in20s)));
        Notification ring = active("incoming-call", "m-1").getNotification();
        assertEquals("Аня", ring.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(ring.getTimeoutAfter() > 18_000 && ring.getTimeoutAfter() <= 20_000);

        push(Map.of("push_type", "call_cancelled", "message_id", "m-1", "chat_id", "c1"));
        assertNull(active("incoming-call", "m-1"));
        Notification missed = active("missed-call", "m-1").getNotification();
        assertEquals("Пропущенный звонок", missed.extras.getString(Notification.EXTRA_TEXT));
        // The cancel push has no title, so the missed call falls back to the app name.
        assertEquals("TermitChat", missed.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void callPushesRingForAtMost45sAndDropExpiredOrUnsafeIds() {
        push(Map.of("push_type", "call", "message_id", "m-2",
                "expires_at", String.valueOf(System.currentTimeMillis() / 1000 + 600)));
        // A 600 s expiry is capped at 45 000 ms, and an unparseable expiry also gets 45 000.
        assertEquals(45_000, active("incoming-call", "m-2").getNotification().getTimeoutAfter());
        push(Map.of("push_type", "call", "message_id", "m-3", "expires_at", "not a number"));
        assertEquals(45_000, active("incoming-call", "m-3").getNotification().getTimeoutAfter());
        push(Map.of("push_type", "call", "message_id", "m-4",
                "expires_at", String.valueOf(System.currentTimeMillis() / 1000 - 1)));
        push(Map.of("push_type", "call", "message_id", "bad id!"));
        // Only m-2 and m-3 are left: m-4 is already expired and "bad id!" is dropped, giving 2.
        assertEquals(2, manager.getActiveNotifications().length);
    }

    @Test public void declineRemovesTheRingAndTellsTheServer() throws Exception {
        push(Map.of("push_type", "call", "message_id", "m-5", "decline_ticket", "t-5",
                "expires_at", String.valueOf(System.currentTimeMillis() / 1000 + 30)));
        Notification ring = active("incoming-call", "m-5").getNotification();
        // The decline intent is read from the call-style extra, with the first action as fallback
        // when that extra is absent.
        PendingIntent decline = ring.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class);
        if (decline == null) decline = ring.actions[0].actionIntent;
        decline.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(active("incoming-call", "m-5"));
        // The receiver posts from its own thread, so this waits up to 100 × 50 ms for the server
        // to record it.
        for (int i = 0; i < 100 && !server.declines.containsKey("m-5"); i++) Thread.sleep(50);
        assertEquals("t-5", server.declines.get("m-5"));
    }

    @Test public void wakeDeliveriesRingThenMissForTheServersAccount() throws Exception {
        CallPush.saveToken(app, "tok-9");
        // The server's reply for tok-9 names account "42" and carries this wake.
        server.queueWake("tok-9", "42", new JSONObject().put("push_type", "call")
                .put("message_id", "w-1").put("chat_id", "c9").put("title", "Боря")
                .put("expires_at", System.currentTimeMillis() / 1000 + 30));
        // startCommand starts the poller thread; the loop below waits for its first poll to show
        // the ring.
        ReliableCallService wake = Robolectric.buildService(ReliableCallService.class)
                .create().startCommand(0, 1).get();
        for (int i = 0; i < 100 && active("incoming-call", "w-1") == null; i++) Thread.sleep(50);
        assertTrue(ReliableCalls.enabled(app));
        Intent open = shadowOf(active("incoming-call", "w-1").getNotification().contentIntent)
                .getSavedIntent();
        // The content intent's URI carries the account and the incoming call id.
        assertEquals("42", open.getData().getQueryParameter("account"));
        assertEquals("w-1", open.getData().getQueryParameter("incoming_call"));

        server.queueWake("tok-9", "42", new JSONObject().put("push_type", "call_cancelled")
                .put("message_id", "w-1").put("chat_id", "c9").put("title", "Боря"));
        // Calling poll directly avoids waiting out the 15 s interval.
        assertTrue(wake.poll());
        assertNull(active("incoming-call", "w-1"));
        Intent missed = shadowOf(active("missed-call", "w-1").getNotification().contentIntent)
                .getSavedIntent();
        assertEquals("42", missed.getData().getQueryParameter("account"));
        // The server no longer knows the token: reliable calls switch off and the service ends.
        CallPush.saveToken(app, "tok-unknown");
        // The server does not know the new token, so poll returns false and the stored flag is
        // cleared.
        assertFalse(wake.poll());
        assertFalse(ReliableCalls.enabled(app));
    }

    @Test public void webCallKeepsTheForegroundServiceWhileAVoiceRecordingIsOpen() {
        ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
        ActivityController<MainActivity> web = Robolectric.buildActivity(MainActivity.class).setup();
        // A MIC recording on its own must not start the foreground service.
        audio.setActiveRecordingConfigurations(List.of(audio.createActiveRecordingConfiguration(
                1, MediaRecorder.AudioSource.MIC, app.getPackageName())), true);
        assertNull(shadowOf(app).getNextStartedService());
        audio.setActiveRecordingConfigurations(List.of(audio.createActiveRecordingConfiguration(
                2, MediaRecorder.AudioSource.VOICE_COMMUNICATION, app.getPackageName())), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CallForegroundService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Destroying the activity stops the watcher, which must stop the foreground service too.
        web.destroy();
        assertEquals(CallForegroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
