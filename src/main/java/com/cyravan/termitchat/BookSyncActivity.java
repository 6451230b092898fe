package com.cyravan.termitchat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Открывается по ссылке {@code termitchat://book}: с согласия пользователя
 * читает книгу телефона, шифрует её AES-256-GCM случайным ключом, выкладывает
 * шифропакет на /api/book-handoff и открывает TermitChat ссылкой
 * {@code ?book=<id>#bk=<key>} — id пакета в запросе, ключ во фрагменте.
 */
public final class BookSyncActivity extends Activity {

    /**
     * Request code matched in onRequestPermissionsResult, so results of other permission requests
     * are ignored.
     */
    private static final int PERMISSION_REQUEST = 4109;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any intent whose data is not exactly scheme termitchat and host book closes the activity
        // at once; the path and query are not inspected.
        Uri data = getIntent() != null ? getIntent().getData() : null;
        if (data == null
                || !"termitchat".equals(data.getScheme())
                || !"book".equals(data.getHost())) {
            finish();
            return;
        }
        // When the activity is recreated from saved state, the dialog is not built a second time.
        if (savedInstanceState != null) return;
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Найти знакомых в книге телефона?")
                .setMessage(
                    "TermitChat прочитает контакты этого телефона и покажет, "
                  + "кто из них уже здесь. Номера превратятся в шифр прямо "
                  + "на телефоне — на сервер уйдут только короткие кусочки "
                  + "шифра, без имён и номеров.")
                .setPositiveButton("Разрешить", (d, w) -> start())
                .setNegativeButton("Не сейчас", (d, w) -> finish())
                .setOnCancelListener(d -> finish())
                .show();
    }

    /**
     * If READ_CONTACTS is already granted, reading starts straight away; otherwise the system
     * prompt answers later in onRequestPermissionsResult.
     */
    private void start() {
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            readAndHandOff();
            return;
        }
        requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST) return;
        // Only the first result is checked because start requests exactly one permission; an empty
        // array, as after an interrupted request, counts as denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            readAndHandOff();
        } else {
            done("Без доступа к контактам книгу не прочитать — "
                 + "можно отметить людей вручную", null);
        }
    }

    /**
     * Reading, encryption and the network call block, so they run on a separate named thread. The
     * outcome comes back as a message, a URI, or both null, and done receives it on the UI thread.
     */
    private void readAndHandOff() {
        Toast.makeText(this, "Читаем книгу телефона…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            String message = null;
            Uri uri = null;
            try {
                byte[] plain = ContactsBridge.readBook(this).getBytes(StandardCharsets.UTF_8);
                // 32 bytes form an AES-256 key and 12 bytes the GCM nonce; both are fresh for each
                // hand-off, so a key and IV pair is not reused.
                byte[] key = new byte[32];
                byte[] iv = new byte[12];
                SecureRandom random = new SecureRandom();
                random.nextBytes(key);
                random.nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // doFinal appends the 128-bit tag to the ciphertext, so data holds the ciphertext
                // plus 16 tag bytes; for example, 1000 bytes of JSON become 1016 bytes before
                // base64.
                cipher.init(Cipher.ENCRYPT_MODE,
                        new SecretKeySpec(key, "AES"),
                        new GCMParameterSpec(128, iv));
                byte[] sealed = cipher.doFinal(plain);
                JSONObject body = new JSONObject();
                body.put("iv", b64(iv));
                body.put("data", b64(sealed));
                ShiftLocationService.Response r = ShiftLocationService.post(
                        "/api/book-handoff", body, null);
                // Success needs both HTTP 200 and a non-empty id; status 0 is reported as no
                // connection, and any other failure gets the generic retry message.
                String id = r.json.optString("id", "");
                if (r.status != 200 || id.isEmpty()) {
                    message = r.status == 0
                            ? "Нет связи с TermitChat — попробуйте ещё раз"
                            : "Не удалось передать книгу — попробуйте ещё раз";
                } else {
                    // Ключ уходит только во фрагменте ссылки, base64url без паддинга.
                    uri = Uri.parse("https://app.messenger.example/termitchat/?book=" + Uri.encode(id)
                            + "#bk=" + b64(key));
                }
            } catch (GeneralSecurityException | org.json.JSONException | RuntimeException e) {
                // Any crypto or JSON error, or any runtime exception inside the try, ends with the
                // same message and no URI.
                message = "Не удалось прочитать книгу телефона";
            }
            // The results are copied into final locals so the lambda passed to runOnUiThread can
            // capture them.
            final String finalMessage = message;
            final Uri finalUri = uri;
            runOnUiThread(() -> done(finalMessage, finalUri));
        }, "termit-book-sync").start();
    }

    /**
     * URL-safe alphabet, with no line breaks and no '=' padding, so the values fit in JSON and in
     * a URL fragment; 32 key bytes become 43 characters and 12 IV bytes become 16.
     */
    private static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** Показать короткое сообщение (если есть) и переходить — или закрыться. */
    private void done(String message, Uri uri) {
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        if (uri != null) {
            // This activity finishes right after startActivity, so the link is opened in
            // TwaLauncherActivity as ACTION_VIEW in a new task.
            Intent launch = new Intent(this, TwaLauncherActivity.class);
            launch.setAction(Intent.ACTION_VIEW);
            launch.setData(uri);
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launch);
        }
        // finish runs in every outcome, so the activity never stays open after a hand-off attempt.
        finish();
    }
}
