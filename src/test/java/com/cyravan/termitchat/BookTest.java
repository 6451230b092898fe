/*
 * Robolectric tests of the phone book. The book link activity reads contacts from a provider
 * defined here; the test then decrypts what the server stored, using the key from the started chat
 * link, and compares it with the expected JSON. It also checks the no-connection and
 * denied-permission paths. Finally it checks that MainActivity's bridge gives the book only while
 * the page matches API_BASE.
 */
package com.cyravan.termitchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookTest {
    /** The phone's contacts: Аня with two numbers, Боря with one, and a row without a number. */
    public static final class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection, and each row lists id, name and number in
            // that order, so this depends on the caller asking for exactly these three columns in
            // this order.
            MatrixCursor rows = new MatrixCursor(projection);
            // The padded name, the second number of contact 1 and the blank number of contact 3
            // are compared against BOOK. That checks names are trimmed, numbers of one contact are
            // joined under one entry, and a contact with a blank number is left out.
            rows.addRow(new Object[] {"1", " Аня ", "+7 900 000-00-01"});
            rows.addRow(new Object[] {"2", "Боря", "+7 900 000-00-02"});
            rows.addRow(new Object[] {"1", "Аня", "+7 900 000-00-03"});
            rows.addRow(new Object[] {"3", "Без номера", " "});
            return rows;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Expected plain JSON: Аня with both numbers in row order, then Боря, no entry for the
     * numberless row, and truncated false.
     */
    private static final String BOOK = "{\"entries\":[{\"display_name\":\"Аня\",\"phones\":"
            + "[\"+7 900 000-00-01\",\"+7 900 000-00-03\"]},{\"display_name\":\"Боря\",\"phones\":"
            + "[\"+7 900 000-00-02\"]}],\"truncated\":false}";

    private TermitServer server;
    private Application app;

    @Before public void setUp() throws Exception {
        server = TermitServer.start();
        app = RuntimeEnvironment.getApplication();
        // Registered under the contacts authority so ContactsContract queries reach this provider.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
    }

    @After public void tearDown() { server.stop(); }

    private BookSyncActivity openBookLink(boolean rotated) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("termitchat://book"));
        link.setComponent(link.resolveActivity(app.getPackageManager()));
        ActivityController<BookSyncActivity> controller = Robolectric.buildActivity(BookSyncActivity.class, link).setup();
        // Rotating before the dialog is confirmed checks that the flow still completes after a
        // configuration change.
        if (rotated) {
            Configuration turned = new Configuration(app.getResources().getConfiguration());
            turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
            controller.configurationChange(turned);
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private Intent awaitStart(BookSyncActivity activity) throws InterruptedException {
        // Waits at most 200 × 25 ms = 5 s for the activity to finish, idling the main looper each
        // round so callbacks posted from background threads run.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(app).getNextStartedActivity();
    }

    @Test public void bookLinkSealsThePhoneBookAndOpensTheChatWithItsIdAndKey() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        BookSyncActivity rotated = openBookLink(true);
        Intent chat = awaitStart(rotated);
        assertTrue(rotated.isFinishing());
        assertEquals(TwaLauncherActivity.class.getName(), chat.getComponent().getClassName());
        Uri uri = chat.getData();
        assertEquals("book1", uri.getQueryParameter("book"));
        // The key travels in the URL fragment after "bk=", as URL-safe Base64.
        byte[] key = Base64.decode(uri.getFragment().substring("bk=".length()), Base64.URL_SAFE);
        JSONObject sealed = server.books.get("book1");
        // GCM with a 128-bit tag over the stored iv and data; doFinal throws if the key or tag
        // does not match, so equal plaintext proves the link's key sealed this upload.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128,
                Base64.decode(sealed.getString("iv"), Base64.URL_SAFE)));
        byte[] plain = cipher.doFinal(Base64.decode(sealed.getString("data"), Base64.URL_SAFE));
        assertEquals(BOOK, new String(plain, StandardCharsets.UTF_8));
    }

    @Test public void bookLinkTellsOfNoConnectionAndOfDenial() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // With the server stopped, no activity is expected to start and the no-connection toast
        // must show.
        server.stop();
        assertNull(awaitStart(openBookLink(false)));
        assertEquals("Нет связи с TermitChat — попробуйте ещё раз", ShadowToast.getTextOfLatestToast());

        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        BookSyncActivity denied = openBookLink(false);
        // The request code is taken from the activity's own request, so the result is routed the
        // way the activity expects.
        int code = shadowOf(denied).getLastRequestedPermission().requestCode;
        denied.onRequestPermissionsResult(code, new String[] {Manifest.permission.READ_CONTACTS},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Без доступа к контактам"));
        assertTrue(denied.isFinishing());
    }

    @Test public void webPageGetsTheBookOnlyOnTheTrustedOrigin() throws Exception {
        MainActivity web = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        ContactsBridge bridge = (ContactsBridge) shadowOf(view).getJavascriptInterface(ContactsBridge.NAME);
        // After setup the page is API_BASE, so the bridge reports itself available; without the
        // grant the state reads "denied".
        assertTrue(bridge.isAvailable());
        assertEquals("denied", bridge.permissionState());
        bridge.readAddressBook();
        shadowOf(Looper.getMainLooper()).idle();
        int code = shadowOf(web).getLastRequestedPermission().requestCode;
        web.onRequestPermissionsResult(code, new String[] {Manifest.permission.READ_CONTACTS},
                new int[] {PackageManager.PERMISSION_DENIED});
        // After denial, the page's denied callback is called with null, guarded by a typeof check
        // so a page without that callback does not throw.
        assertEquals("if (typeof window.__termitOnAddressBookDenied === 'function') "
                + "window.__termitOnAddressBookDenied(null);", shadowOf(view).getLastEvaluatedJavascript());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        web.onRequestPermissionsResult(code, new String[] {Manifest.permission.READ_CONTACTS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The book is read in the background; this waits up to 100 × 25 ms for the script holding
        // it.
        for (int i = 0; i < 100 && !shadowOf(view).getLastEvaluatedJavascript().contains("Боря"); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The book reaches the page as a quoted JSON string literal with the same text as BOOK.
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains(JSONObject.quote(BOOK)));

        // Moving to another origin switches the bridge off and reports the permission state as
        // "unknown".
        web.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/")));
        assertEquals(false, bridge.isAvailable());
        assertEquals("unknown", bridge.permissionState());
    }
}
