/*
 * Exposes contact reading to JavaScript in a WebView under the name in NAME; the static readBook
 * is also used by BookSyncActivity. Each JavaScript-visible method first asks
 * Host.isTrustedOrigin. readAddressBook either asks the host for the permission, with the answer
 * arriving later in onPermissionResult, or reads at once. Reading runs through the host's
 * background runner, and the result goes back on the UI thread by calling
 * window.__termitOnAddressBook, or __termitOnAddressBookDenied with null after a refusal.
 */
package com.cyravan.termitchat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JS-мост «книга телефона → страница»: по запросу страницы нашего origin
 * читает контакты с номерами и отдаёт их колбеку в WebView.
 */
public final class ContactsBridge {
    public static final String NAME = "TermitChatAndroid";

    /**
     * Cap on returned contacts; one extra contact is collected so that readBook can tell more
     * exist.
     */
    private static final int MAX_ENTRIES = 5000;

    private static final String CALLBACK_BOOK =
            "window.__termitOnAddressBook";
    private static final String CALLBACK_DENIED =
            "window.__termitOnAddressBookDenied";

    /** Что мосту нужно от владеющей им Activity. */
    public interface Host {
        /**
         * Asked on every JavaScript call; JavascriptInterface methods are invoked on a thread
         * owned by the WebView, not on the UI thread.
         */
        boolean isTrustedOrigin();
        void requestContactsPermission();
        void runOnUiThread(Runnable runnable);
        void runInBackground(Runnable runnable);
    }

    private final Context context;
    private final WebView webView;
    private final Host host;

    public ContactsBridge(Context context, WebView webView, Host host) {
        this.context = context.getApplicationContext();
        this.webView = webView;
        this.host = host;
    }

    /** Мост доступен только для нашего origin. */
    @JavascriptInterface
    public boolean isAvailable() {
        return host.isTrustedOrigin();
    }

    /** "granted" / "denied" / "unknown". */
    @JavascriptInterface
    public String permissionState() {
        // Pages outside the trusted origin get "unknown" rather than the real permission state.
        if (!host.isTrustedOrigin()) return "unknown";
        return hasPermission() ? "granted" : "denied";
    }

    /**
     * Запросить разрешение, если его нет, иначе отдать книгу колбеку
     * {@code __termitOnAddressBook} в виде
     * {@code {"entries":[...], "truncated":bool}}.
     */
    @JavascriptInterface
    public void readAddressBook() {
        if (!host.isTrustedOrigin()) return;
        if (!hasPermission()) {
            // Ответ придёт в onPermissionResult.
            host.requestContactsPermission();
            return;
        }
        deliverBook();
    }

    /** Итог запроса разрешения: книга при согласии, иначе колбек отказа. */
    public void onPermissionResult(boolean granted) {
        // Called by the host, not from JavaScript, so it has no origin check of its own.
        if (granted) {
            deliverBook();
        } else {
            callback(CALLBACK_DENIED, null);
        }
    }

    private boolean hasPermission() {
        return context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void deliverBook() {
        // Cursor work stays off the UI thread; evaluateJavascript must be called on the UI thread,
        // hence the hop back.
        host.runInBackground(() -> {
            String json = readBookAsJson();
            host.runOnUiThread(() -> callback(CALLBACK_BOOK, json));
        });
    }

    private String readBookAsJson() {
        return readBook(context);
    }

    /**
     * Книга телефона строкой JSON: {@code {"entries":[{"display_name","phones"}], "truncated":bool}}.
     * Берутся только контакты хотя бы с одним непустым номером; при ошибке
     * чтения возвращается пустая книга.
     */
    static String readBook(Context context) {
        // LinkedHashMap keeps contacts in cursor order, and both maps are keyed by CONTACT_ID, so
        // a contact's name comes from its first phone row.
        Map<String, JSONArray> phonesByContact = new LinkedHashMap<>();
        Map<String, String> namesByContact = new LinkedHashMap<>();
        final Uri uri = ContactsContract.CommonDataKinds.Phone
                .CONTENT_URI;
        final String[] projection = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
        };
        try (Cursor cursor = context.getContentResolver()
                .query(uri, projection, null, null, null)) {
            if (cursor == null) {
                // A null cursor gives the same empty book as a read error.
                return "{\"entries\":[],\"truncated\":false}";
            }
            int colId = cursor.getColumnIndexOrThrow(
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            int colName = cursor.getColumnIndexOrThrow(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            int colNumber = cursor.getColumnIndexOrThrow(
                    ContactsContract.CommonDataKinds.Phone.NUMBER);
            // Один контакт сверх предела читается, чтобы отметить усечение.
            while (cursor.moveToNext() && phonesByContact.size()
                    <= MAX_ENTRIES) {
                // The loop stops once the map holds MAX_ENTRIES + 1 contacts. With the 5000 limit,
                // the 5001st new id is stored and reading ends, so later rows, including extra
                // numbers of contacts already seen, are not read.
                String id = cursor.getString(colId);
                String number = cursor.getString(colNumber);
                // Rows with no id or a blank number are skipped, so a contact whose numbers are
                // all blank never appears.
                if (id == null || number == null || number.trim()
                        .isEmpty()) {
                    continue;
                }
                JSONArray phones = phonesByContact.get(id);
                if (phones == null) {
                    phones = new JSONArray();
                    phonesByContact.put(id, phones);
                    String name = cursor.getString(colName);
                    namesByContact.put(id, name == null ? ""
                            : name.trim());
                }
                // Numbers are kept as stored, neither trimmed nor deduplicated, in row order.
                phones.put(number);
            }
        } catch (RuntimeException e) {
            // Any runtime failure while querying or reading gives the empty book, such as a
            // missing column from getColumnIndexOrThrow or a SecurityException when the permission
            // is absent.
            return "{\"entries\":[],\"truncated\":false}";
        }
        List<JSONObject> entries = new ArrayList<>();
        boolean truncated = false;
        for (Map.Entry<String, JSONArray> entry : phonesByContact.entrySet()) {
            // Output stops at MAX_ENTRIES, and truncated is true only when a 5001st contact was
            // collected; exactly 5000 contacts give truncated false.
            if (entries.size() >= MAX_ENTRIES) {
                truncated = true;
                break;
            }
            JSONObject item = new JSONObject();
            try {
                item.put("display_name", namesByContact.get(entry.getKey()));
                item.put("phones", entry.getValue());
            } catch (JSONException e) {
                // A contact whose fields cannot be put into JSON is dropped, and it does not count
                // toward the limit.
                continue;
            }
            entries.add(item);
        }
        JSONObject result = new JSONObject();
        try {
            result.put("entries", new JSONArray(entries));
            result.put("truncated", truncated);
        } catch (JSONException e) {
            return "{\"entries\":[],\"truncated\":false}";
        }
        return result.toString();
    }

    private void callback(String function, String jsonOrNull) {
        // quote turns the JSON into an escaped JavaScript string literal that JSON.parse rebuilds;
        // for example, {"a":1} becomes JSON.parse("{\"a\":1}").
        String arg = jsonOrNull == null
                ? "null"
                // JSON передаётся строковым литералом и разбирается на JS-стороне.
                : "JSON.parse(" + JSONObject.quote(jsonOrNull) + ")";
        // The typeof guard skips the call when the page has not defined the callback, so no error
        // is raised in the page.
        String js = "if (typeof " + function + " === 'function') " + function +
                "(" + arg + ");";
        webView.evaluateJavascript(js, null);
    }
}
