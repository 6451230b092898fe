package com.cyravan.termitchat;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

/** Push-токен FCM этого телефона, сохранённый для ссылки запуска и сервера. */
final class CallPush {
    private static final String PREFS = "termitchat_call_push";
    private static final String KEY_TOKEN = "token";

    private CallPush() {}

    static void saveToken(Context ctx, String token) {
        prefs(ctx).edit().putString(KEY_TOKEN, token == null ? "" : token).apply();
    }

    /** Пустая строка, пока токена нет. */
    static String savedToken(Context ctx) {
        return prefs(ctx).getString(KEY_TOKEN, "");
    }

    /** Спрашивает у Firebase текущий токен и сохраняет его, когда он придёт. */
    static void refreshToken(Context ctx) {
        Context app = ctx.getApplicationContext();
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(token -> saveToken(app, token));
        } catch (IllegalStateException e) {
            // Firebase не настроен в этой сборке: остаётся токен из onNewToken.
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
