/*
 * Polls the server every 15 seconds with the saved push token on one worker thread, and turns each
 * returned wake into an incoming-call or missed-call notification. The loop runs while poll
 * returns true; when poll returns false, the thread ends and stops the service. onStartCommand
 * only creates a thread when none is alive, so repeated starts do not stack pollers. onDestroy
 * interrupts the sleeping thread. Each 200 reply is written to ReliableCalls as the enabled flag
 * and account.
 */
package com.cyravan.termitchat;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Доставка звонков без FCM: пока сервер включает надёжные звонки для
 * сохранённого push-токена, служба забирает с него «будильники» и показывает
 * входящий или пропущенный звонок для текущего аккаунта.
 */
public final class ReliableCallService extends Service {
    private static final long POLL_MS = 15_000L;
    /**
     * Upper bound on ringing for a wake call, even when the server's expiry is later.
     */
    private static final long RING_TIMEOUT_MS = 45_000L;

    private Thread poller;

    static void start(Context context) {
        context.startService(new Intent(context, ReliableCallService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (poller == null || !poller.isAlive()) {
            poller = new Thread(() -> {
                try {
                    while (poll()) Thread.sleep(POLL_MS);
                } catch (InterruptedException ignored) {
                }
                // Reached both when poll returns false and when the sleep is interrupted.
                stopSelf();
            }, "termitchat-wake");
            poller.start();
        }
        // START_STICKY asks the system to restart the service after it is killed; onStartCommand
        // then runs again and starts a new poller.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (poller != null) poller.interrupt();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Один запрос к серверу; false — надёжные звонки выключены и служба не нужна. */
    boolean poll() {
        String token = CallPush.savedToken(this);
        // Without a token the server cannot be asked, so polling stops.
        if (token.isEmpty()) return false;
        ShiftLocationService.Response r;
        try {
            r = ShiftLocationService.post("/api/calls/wake", new JSONObject().put("token", token), null);
        } catch (JSONException e) {
            return false;
        }
        // Без связи прежнее состояние остаётся, и служба пробует снова.
        if (r.status != 200) return r.status == 0 && ReliableCalls.enabled(this);
        boolean enabled = r.json.optBoolean("enabled");
        ReliableCalls.update(this, enabled, r.json.optString("account", null));
        if (!enabled) return false;
        JSONArray wakes = r.json.optJSONArray("wakes");
        for (int i = 0; wakes != null && i < wakes.length(); i++) {
            JSONObject wake = wakes.optJSONObject(i);
            // Entries that are not objects or lack a message id are skipped.
            if (wake == null || wake.optString("message_id").isEmpty()) continue;
            String id = wake.optString("message_id");
            String chat = wake.optString("chat_id", null);
            String title = wake.optString("title", "TermitChat");
            if ("call".equals(wake.optString("push_type"))) {
                // expires_at is in epoch seconds, so it is scaled to ms before subtracting now. An
                // expiry 30 s ahead rings for about 30 000 ms; 600 s ahead is capped at 45 000; a
                // past expiry gives left <= 0 and nothing is shown.
                long left = wake.optLong("expires_at") * 1000L - System.currentTimeMillis();
                if (left > 0) {
                    IncomingCallService.showIncomingWake(this, id, chat, title,
                            Math.min(RING_TIMEOUT_MS, left));
                }
            } else if ("call_cancelled".equals(wake.optString("push_type"))) {
                // The ring is removed if it is still showing, and a missed-call notification is
                // left under the same id.
                IncomingCallService.cancelIncoming(this, id);
                IncomingCallService.showMissed(this, id, chat, title);
            }
        }
        return true;
    }
}
