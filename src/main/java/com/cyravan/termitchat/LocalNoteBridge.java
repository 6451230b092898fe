/*
 * Serves a web page in a Custom Tabs session that sends speech audio over a postMessage channel
 * and gets back on-device transcription. The page must send begin with the total size, then
 * in-order part messages, then finish; the audio is appended to a temp file in the cache
 * directory. One upload may be open at a time, and a 20-second idle timer on the main thread
 * deletes it. The navigation counter acts as a generation number: a page load or detach bumps it,
 * which discards the open upload and silences replies from any transcription still running.
 */
package com.cyravan.termitchat;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.browser.customtabs.CustomTabsSession;

import com.google.androidbrowserhelper.trusted.QualityEnforcer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/** Keeps the short-lived audio buffer for one Custom Tabs session in app-private storage. */
final class LocalNoteBridge extends QualityEnforcer {
    /**
     * Every accepted message must carry this tag, and every outgoing message includes it.
     */
    private static final String PROTOCOL = "notes-asr/1";

    /**
     * CHUNK_BYTES caps the decoded bytes of one part; IDLE_MS is how long an upload may wait for
     * its next part before its file is deleted.
     */
    private static final int CHUNK_BYTES = 24 * 1024, IDLE_MS = 20_000;
    /**
     * Ids that are not exactly 32 lowercase hex characters are dropped without any reply.
     */
    private static final java.util.regex.Pattern REQUEST_ID =
            java.util.regex.Pattern.compile("[a-f0-9]{32}");
    private final Context context; private final LocalVoiceModel model;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable instance so removeCallbacks cancels exactly the pending timeout.
     */
    private final Runnable expireUpload = this::discardUpload;
    private final Uri origin; private CustomTabsSession session; private boolean ready;
    private int navigation; private Upload upload;

    LocalNoteBridge(Context context, Uri origin) {
        this.context = context;
        model = LocalVoiceModel.get(context);
        this.origin = origin;
    }

    void attach(CustomTabsSession session) { this.session = session; }
    /**
     * Bumping navigation here means a transcription that finishes after detach cannot reply.
     */
    void detach() {
        navigation++;
        ready = false;
        session = null;
        discardUpload();
    }

    @Override public void onNavigationEvent(int event, Bundle extras) {
        super.onNavigationEvent(event, extras);
        // A new page load makes the channel unusable until it is opened again, and the open upload
        // belonged to the old page.
        if (event == NAVIGATION_STARTED) {
            navigation++;
            ready = false;
            discardUpload();
        } else if (event == NAVIGATION_FINISHED && session != null) {
            // Each finished load asks for a fresh channel; onMessageChannelReady then marks it
            // ready and sends the greeting.
            session.requestPostMessageChannel(origin, origin, new Bundle());
        }
    }

    @Override public void onMessageChannelReady(Bundle extras) {
        ready = true;
        // The greeting has an empty id and tells the page whether the model is installed.
        send("hello", "", "installed", model.installed());
    }

    @Override public void onPostMessage(String raw, Bundle extras) {
        // Rejects messages larger than one encoded chunk plus its JSON envelope.
        if (!ready || raw.length() > 33100) return;
        // The id is declared outside the try so the catch can tie the error to the request; it is
        // still empty if parsing fails earlier, and then no error is sent.
        String id = ""; try {
            JSONObject message = new JSONObject(raw);
            if (!PROTOCOL.equals(message.optString("protocol"))) return;
            id = message.optString("id");
            if (!REQUEST_ID.matcher(id).matches()) return;
            // A missing size, offset or bytes field makes getInt or getString throw, which becomes
            // invalid_audio below; unknown ops are ignored.
            switch (message.optString("op")) {
                case "status" -> send("ok", id, "installed", model.installed());
                case "begin" -> begin(id, message.getInt("size"));
                case "part" -> part(id, message.getInt("offset"), message.getString("bytes"));
                case "finish" -> finish(id);
                case "cancel" -> { if (matches(id)) discardUpload(); }
                default -> {}
            }
        } catch (IOException | org.json.JSONException | IllegalArgumentException error) {
            // Any failed part or finish for the open upload discards it, so the page must begin
            // again.
            if (matches(id)) discardUpload();
            if (!id.isEmpty()) send("error", id, "code", "invalid_audio");
        }
    }

    private boolean matches(String id) { return upload != null && id.equals(upload.id); }

    private void begin(String id, int size) throws IOException {
        // A second begin while an upload is open gets busy and leaves the open upload untouched.
        if (upload != null || model.recognizing()) { send("error", id, "code", "busy"); return; }
        if (!model.installed()) { send("error", id, "code", "model_missing"); return; }
        // Sizes range from 1 byte to 16 MiB (16,777,216 bytes).
        if (size < 1 || size > 16 * 1024 * 1024) {
            send("error", id, "code", "invalid_audio"); return;
        }
        upload = new Upload(id, size, File.createTempFile("notes-twa-", ".audio", context.getCacheDir()));
        renewUploadTimeout();
        send("ok", id, "offset", 0);
    }

    private void part(String id, int offset, String encoded) throws IOException {
        // Parts must arrive in order: after two full 24576-byte parts the next offset must be
        // 49152.
        if (!matches(id) || offset != upload.received || encoded.length() > CHUNK_BYTES / 3 * 4) {
            throw new IllegalArgumentException("unexpected chunk");
        }
        byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
        // The last part may be short but may not run past the declared size.
        if (data.length == 0 || data.length > Math.min(CHUNK_BYTES, upload.size - upload.received)) {
            throw new IllegalArgumentException("unexpected chunk length");
        }
        // Append mode, so each part extends the file written by the previous ones.
        try (FileOutputStream out = new FileOutputStream(upload.file, true)) { out.write(data); }
        upload.received += data.length;
        renewUploadTimeout();
        send("ok", id, "offset", upload.received);
    }

    private void finish(String id) {
        if (!matches(id) || upload.received != upload.size) {
            throw new IllegalArgumentException("incomplete audio");
        }
        // Returns null while the model is downloading, being removed, already recognizing or not
        // installed; otherwise it marks the model as recognizing.
        File pack = model.openForRecognition();
        File audio = upload.file; final int generation = navigation;
        // The timer is cancelled and the upload cleared here because the audio file now belongs to
        // the recognition thread, which deletes it.
        main.removeCallbacks(expireUpload); upload = null;
        if (pack == null) {
            audio.delete();
            send("error", id, "code", model.installed() ? "busy" : "model_missing");
            return;
        }
        // Recognition runs off the main thread; the finally deletes the audio and releases the
        // model on every outcome.
        new Thread(() -> {
            try {
                String text = LocalVoiceTranscriber.transcribe(pack, audio);
                if (text.trim().isEmpty()) reply(generation, "error", id, "code", "no_speech");
                else reply(generation, "done", id, "text", text);
            } catch (IOException | RuntimeException | LinkageError
                    | OutOfMemoryError error) {
                reply(generation, "error", id, "code", "recognition_failed");
            } finally { audio.delete(); model.closeAfterRecognition(); }
        }, "notes-twa-asr").start();
    }

    private void reply(int generation, String op, String id, String key, String value) {
        // Posted to the main thread, where navigation changes; dropped if the page has navigated
        // since finish was received.
        main.post(() -> { if (navigation == generation) send(op, id, key, value); });
    }

    private void send(String op, String id, String key, Object value) {
        // Messages are silently dropped while no channel is open.
        if (!ready || session == null) return; try {
            JSONObject message = new JSONObject()
                    .put("protocol", PROTOCOL).put("op", op).put("id", id).put(key, value);
            session.postMessage(message.toString(), null);
        } catch (org.json.JSONException ignored) {}
    }

    private void renewUploadTimeout() {
        // Removing before posting keeps at most one pending timeout.
        main.removeCallbacks(expireUpload); main.postDelayed(expireUpload, IDLE_MS);
    }

    private void discardUpload() {
        main.removeCallbacks(expireUpload);
        if (upload != null) upload.file.delete();
        upload = null;
    }

    /**
     * received counts the bytes already appended, from 0 up to size.
     */
    private static final class Upload {
        final String id; final int size; final File file; int received;
        Upload(String id, int size, File file) {
            this.id = id; this.size = size; this.file = file;
        }
    }
}
