/*
 * Hosts one WebView that loads the intent's data URI, or API_BASE when there is none, and exposes
 * ContactsBridge to its JavaScript. The shown address is kept in a volatile field that is updated
 * on every load and every page start, so the bridge's origin check, run on other threads, compares
 * against the current page. Permission requests from the bridge go through the UI thread, and
 * their result is handed back to the bridge. Bridge work runs on one background thread. The call
 * audio watcher is started in onCreate and stopped in onDestroy.
 */
package com.cyravan.termitchat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * WebView приложения: открывает ссылку из интента (или страницу сервера),
 * даёт странице нашего origin книгу телефона и держит службу звонка, пока
 * страница говорит через микрофон.
 */
public final class MainActivity extends Activity implements ContactsBridge.Host {
    /**
     * Request code that picks out the contacts permission result from other results delivered to
     * this activity.
     */
    private static final int CONTACTS_REQUEST = 4110;

    /**
     * A single thread, so bridge tasks run one after another in submission order.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private WebView web;
    private ContactsBridge bridge;
    private CallAudioWatcher callAudio;
    /** Адрес показанной страницы; JS-мост читает его не из главного потока. */
    private volatile String page = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // onPageStarted also records navigations the page starts by itself, not only the loads
        // made by load().
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                page = url;
            }
        });
        bridge = new ContactsBridge(this, web, this);
        web.addJavascriptInterface(bridge, ContactsBridge.NAME);
        setContentView(web);
        callAudio = new CallAudioWatcher(this);
        callAudio.start();
        load(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest link; load then replaces the page in the
        // same WebView.
        setIntent(intent);
        load(intent);
    }

    private void load(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        // Assigned before loadUrl so the origin check sees the new address even before
        // onPageStarted runs.
        page = data != null ? data.toString() : BuildConfig.API_BASE;
        web.loadUrl(page);
    }

    @Override
    public boolean isTrustedOrigin() {
        Uri base = Uri.parse(BuildConfig.API_BASE);
        Uri shown = Uri.parse(page);
        // Compares only scheme and authority (host and port), ignoring case; paths are not
        // compared. The same host on another port therefore does not match.
        return base.getScheme().equalsIgnoreCase(shown.getScheme())
                && base.getEncodedAuthority().equalsIgnoreCase(shown.getEncodedAuthority());
    }

    @Override
    public void requestContactsPermission() {
        runOnUiThread(() -> requestPermissions(
                new String[] { Manifest.permission.READ_CONTACTS }, CONTACTS_REQUEST));
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CONTACTS_REQUEST) return;
        // An empty grantResults, as when the request is cancelled, is passed on as denied.
        bridge.onPermissionResult(grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void runInBackground(Runnable runnable) {
        background.execute(runnable);
    }

    @Override
    protected void onDestroy() {
        // shutdown lets queued bridge tasks finish but accepts no new ones; the WebView is
        // destroyed after that.
        callAudio.stop();
        background.shutdown();
        web.destroy();
        super.onDestroy();
    }
}
