/*
 * Handles the decline action of an incoming call. It removes the ringing notification at once,
 * then posts the call id and decline ticket to the server on a separate thread while goAsync keeps
 * the broadcast open.
 */
package com.cyravan.termitchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/** Кнопка «Отклонить» входящего: убирает звонок и сообщает серверу об отказе. */
public final class IncomingCallDeclineReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String callId = intent.getStringExtra("call_id");
        // A broadcast without a call id has nothing to cancel or report, so it is dropped.
        if (callId == null) return;
        IncomingCallService.cancelIncoming(context, callId);
        String ticket = intent.getStringExtra("decline_ticket");
        // The finally block calls finish whether the request succeeds or building the JSON fails,
        // so the broadcast is always released.
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject().put("call_id", callId)
                        .put("decline_ticket", ticket);
                ShiftLocationService.post("/api/calls/decline", body, null);
            } catch (JSONException ignored) {
            } finally {
                pending.finish();
            }
        }, "termitchat-decline").start();
    }
}
