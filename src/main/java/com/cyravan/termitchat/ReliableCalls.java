/*
 * Keeps the reliable-call state, enabled flag and account, in its own preferences file, written
 * from server replies. It also offers two live checks of system settings: exemption from battery
 * optimisation and permission for full-screen intents.
 */
package com.cyravan.termitchat;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;

/** Состояние надёжных звонков: включены ли они, для какого аккаунта и что им мешает. */
final class ReliableCalls {
    private static final String PREFS = "termitchat_reliable_calls";

    private ReliableCalls() {}

    static boolean enabled(Context ctx) {
        return prefs(ctx).getBoolean("enabled", false);
    }

    /** Id текущего аккаунта; null, пока сервер его не назвал. */
    static String account(Context ctx) {
        return prefs(ctx).getString("account", null);
    }

    /** Запоминает ответ сервера для токена этого телефона. */
    static void update(Context ctx, boolean enabled, String account) {
        // A null account removes the key, so account then returns its null default.
        prefs(ctx).edit().putBoolean("enabled", enabled).putString("account", account).apply();
    }

    static boolean batteryExempt(Context ctx) {
        PowerManager power = ctx.getSystemService(PowerManager.class);
        return power != null && power.isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    static boolean fullScreenAllowed(Context ctx) {
        // Before Android 14 full-screen intents need no runtime grant, so this reports them as
        // allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        NotificationManager manager = ctx.getSystemService(NotificationManager.class);
        return manager != null && manager.canUseFullScreenIntent();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
