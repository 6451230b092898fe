/*
 * Robolectric tests of the notes-page bridge: a fake browser package is registered with a view
 * activity and a custom-tabs service, so launching TwaLauncherActivity opens a trusted session in
 * that browser. The Browser service keeps the session token and parses each message the app posts
 * to the page into JSON. Tests play the page side by feeding messages through the session
 * callback's onPostMessage, and read the app's newest reply from Browser.page. Uploads follow
 * begin, then parts, then finish, with base64 chunks and a fixed request id. Model setup and the
 * WAV shadow come from VoiceTest.
 */
package com.cyravan.termitchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The notes page in a trusted-web browser talks to LocalNoteBridge over postMessage. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceTest.WavExtractor.class)
public class NoteBridgeTest {
    /**
     * Package of the fake browser; both its activity and its tabs service live under it, and the
     * launch must target it.
     */
    private static final String BROWSER = "org.example.browser";
    /**
     * Request id sent in every message; the transcription test expects the final reply to carry it
     * back.
     */
    private static final String ID = "0123456789abcdef0123456789abcdef";

    /** A browser's custom-tabs service that keeps what the page is sent. */
    public static final class Browser extends CustomTabsService {
        /**
         * Static so the test can read what the bound service instance recorded; setUp clears it
         * before each test.
         */
        static final List<JSONObject> page = new ArrayList<>();
        /**
         * Set by newSession; the last session opened is the one whose callback the tests drive.
         */
        static CustomTabsSessionToken session;

        @Override protected boolean warmup(long flags) { return true; }
        @Override protected boolean newSession(CustomTabsSessionToken token) { session = token; return true; }
        @Override protected boolean mayLaunchUrl(CustomTabsSessionToken t, Uri u, Bundle b, List<Bundle> l) { return true; }
        @Override protected Bundle extraCommand(String command, Bundle args) { return null; }
        @Override protected boolean updateVisuals(CustomTabsSessionToken t, Bundle b) { return false; }
        /**
         * Grants the channel at once by reporting it ready with no extras.
         */
        @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken t, Uri origin) {
            t.getCallback().onMessageChannelReady(null);
            return true;
        }
        /**
         * Each message to the page must be JSON; anything else fails the test through the
         * AssertionError.
         */
        @Override protected int postMessage(CustomTabsSessionToken t, String message, Bundle extras) {
            try {
                page.add(new JSONObject(message));
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
            return RESULT_SUCCESS;
        }
        @Override protected boolean validateRelationship(CustomTabsSessionToken t, int r, Uri o, Bundle b) { return false; }
        @Override protected boolean receiveFile(CustomTabsSessionToken t, Uri u, int p, Bundle b) { return false; }
    }

    private Application app;

    @Before public void setUp() {
        // Resets the model and registers the raw-audio decoder before the browser is set up.
        app = VoiceTest.prepare();
        Browser.page.clear();
        ComponentName view = new ComponentName(BROWSER, BROWSER + ".Main");
        // The view activity is registered with an ACTION_VIEW filter for the http scheme.
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(view);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(view, http);
        ComponentName tabs = new ComponentName(BROWSER, BROWSER + ".Tabs");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(tabs);
        // The connection-action filter lets a custom-tabs service lookup find this service.
        shadowOf(app.getPackageManager()).addIntentFilterForService(tabs,
                new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        // Binding to the tabs component hands back the binder of a real Browser instance, so the
        // app's session calls reach the overrides above.
        shadowOf(app).setComponentNameAndServiceForBindService(tabs,
                Robolectric.buildService(Browser.class).create().get().onBind(new Intent()));
    }

    /** Launches the app in the browser and loads the notes page; returns the page's greeting. */
    private JSONObject openNotesPage() {
        Robolectric.buildActivity(TwaLauncherActivity.class).setup();
        idle();
        Intent trusted = shadowOf(app).getNextStartedActivity();
        assertEquals(BROWSER, trusted.getPackage());
        assertEquals("app.notes-service.example", trusted.getData().getHost());
        // Reports that the page finished loading; the greeting the app posts in response is what
        // last() returns.
        Browser.session.getCallback().onNavigationEvent(CustomTabsCallback.NAVIGATION_FINISHED, null);
        idle();
        return last();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws IndexOutOfBoundsException if nothing has been posted to the page yet.
     */
    private static JSONObject last() {
        return Browser.page.get(Browser.page.size() - 1);
    }

    /**
     * Extra arguments alternate key and value, e.g. send("part", "offset", 0, "bytes", "AAA=")
     * sends protocol, op, id, offset and bytes. An odd count makes pairs[i + 1] throw.
     */
    private static JSONObject send(String op, Object... pairs) throws Exception {
        JSONObject message = new JSONObject().put("protocol", "notes-asr/1").put("op", op).put("id", ID);
        for (int i = 0; i < pairs.length; i += 2) message.put((String) pairs[i], pairs[i + 1]);
        // As JSON.stringify writes it, without org.json's escaped slashes.
        Browser.session.getCallback().onPostMessage(message.toString().replace("\\/", "/"), null);
        // Runs the work this message queued on the main looper before the newest reply is read.
        idle();
        return last();
    }

    @Test public void notesPageGetsTheTextOfTheAudioItSends() throws Exception {
        // The model is installed before the page opens, so the greeting reports it as installed.
        VoiceTest.installModel(app);
        assertTrue(openNotesPage().getBoolean("installed"));
        byte[] audio = VoiceTest.wav();
        assertEquals(0, send("begin", "size", audio.length).getInt("offset"));
        // Sends 24 KiB chunks; the 64,044-byte clip goes out at offsets 0, 24,576 and 49,152, and
        // the last chunk is 14,892 bytes.
        for (int offset = 0; offset < audio.length; offset += 24 * 1024) {
            byte[] part = Arrays.copyOfRange(audio, offset, Math.min(audio.length, offset + 24 * 1024));
            send("part", "offset", offset, "bytes", Base64.encodeToString(part, Base64.NO_WRAP));
        }
        send("finish");
        // Waits up to 200 × 25 ms = 5 s, idling the looper on each pass, until the newest message
        // has op done.
        for (int i = 0; i < 200 && !"done".equals(last().optString("op")); i++) {
            Thread.sleep(25);
            idle();
        }
        // The text expected for the clip with one second of tone between silences.
        assertEquals("[речь 1.00 с]", last().getString("text"));
        assertEquals(ID, last().getString("id"));
    }

    @Test public void notesPageGetsErrorCodesForBadUploadsAndAMissingModel() throws Exception {
        assertEquals(false, openNotesPage().getBoolean("installed"));
        // With no model files, begin is refused whatever the size.
        assertEquals("model_missing", send("begin", "size", 10).getString("code"));
        VoiceTest.installModel(app);
        assertEquals("invalid_audio", send("begin", "size", 0).getString("code"));
        assertEquals("ok", send("begin", "size", 4).getString("op"));
        // A second begin while an upload is open is refused.
        assertEquals("busy", send("begin", "size", 4).getString("code"));
        // "AAA=" decodes to two bytes, sent at offset 2 when nothing has arrived at offset 0.
        assertEquals("invalid_audio", send("part", "offset", 2, "bytes", "AAA=").getString("code"));
        // The failed part discarded the upload, so the page has to begin again.
        assertEquals("ok", send("begin", "size", 4).getString("op"));
        // "AAAAAAA=" decodes to five bytes, one more than the declared size of 4.
        assertEquals("invalid_audio", send("part", "offset", 0, "bytes", "AAAAAAA=").getString("code"));
        send("begin", "size", 4);
        // "AAAAAA==" decodes to exactly four zero bytes, which matches the declared size.
        send("part", "offset", 0, "bytes", "AAAAAA==");
        send("finish");
        // Waits up to 5 s for an error reply, since recognition finishes later than the finish
        // message.
        for (int i = 0; i < 200 && !"error".equals(last().optString("op")); i++) {
            Thread.sleep(25);
            idle();
        }
        // Four bytes that are no audio file: the recognition fails.
        assertEquals("recognition_failed", last().getString("code"));
    }
}
