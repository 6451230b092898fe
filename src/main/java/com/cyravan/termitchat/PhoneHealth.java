/*
 * Works out which phone settings can stop incoming calls and helps the user change them. items()
 * runs one detector per setting and returns Item records with a state; other parts of the app read
 * those states. open() starts the first matching settings screen for an item. nudge() uses the
 * same items to post a reminder at most once a week. reportIfDue() turns them into telemetry
 * counter names. A single private SharedPreferences file holds the nudge time, the last report and
 * the user's manual confirmations, so these paths share state through prefs().
 */
package com.cyravan.termitchat;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone settings that can stop incoming calls from arriving, per vendor.
 *
 * The screen asks "what should I check on your phone" and gets back the
 * vendor's own words, items and settings screens.
 */
final class PhoneHealth {

    private PhoneHealth() {}

    /** Item ids; they also name the telemetry counters. */
    static final String AUTOSTART = "autostart";
    static final String NOTIFY = "notify";
    static final String LOCK = "lock";
    static final String BATTERY = "battery";

    /**
     * OK and CHECKED need no action, UNKNOWN needs action, and only BAD counts in problems().
     * CHECKED means the user confirmed by hand a setting that the code could not read.
     */
    enum State { OK, BAD, UNKNOWN, CHECKED }

    static final class Item {
        final String id;
        final String title;
        /** What to do about the item; empty when it is fine. */
        final String detail;
        final State state;

        Item(String id, String title, String detail, State state) {
            this.id = id; this.title = title; this.detail = detail; this.state = state;
        }

        /**
         * UNKNOWN counts as needing action here, but problems() ignores it, so an item can be
         * flagged on screen without raising the count used for nudges and telemetry.
         */
        boolean needsAction() { return state == State.BAD || state == State.UNKNOWN; }
    }

    enum Vendor { XIAOMI, HUAWEI, HONOR, OTHER }

    /** The vendor decides which things can be detected automatically and which we can only ask about. */
    static Vendor vendor() {
        // Manufacturer and brand are joined so that either one can match. The honor test runs
        // before the huawei test, so "HUAWEI" plus "HONOR" gives "huawei honor", which is
        // classified as HONOR.
        String s = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        if (s.contains("xiaomi") || s.contains("redmi") || s.contains("poco")) return Vendor.XIAOMI;
        if (s.contains("honor")) return Vendor.HONOR;
        if (s.contains("huawei")) return Vendor.HUAWEI;
        return Vendor.OTHER;
    }

    /** True on Xiaomi, Huawei and Honor. */
    static boolean aggressive() {
        Vendor v = vendor();
        return v == Vendor.XIAOMI || v == Vendor.HUAWEI || v == Vendor.HONOR;
    }

    static String vendorName() {
        switch (vendor()) {
            case XIAOMI: return "Xiaomi";
            case HUAWEI: return "Huawei";
            case HONOR: return "Honor";
            default: return "Телефон";
        }
    }

    /** Everything that can silently stop calls, in the order the user should see it. */
    static List<Item> items(Context ctx) {
        List<Item> out = new ArrayList<>();
        out.add(notifications(ctx));
        // The autostart item is added only for the three named vendors. On Vendor.OTHER the list
        // has three items instead of four.
        if (aggressive()) out.add(autostart(ctx));
        out.add(battery(ctx));
        out.add(lockScreen(ctx));
        return out;
    }

    /**
     * Counts only BAD items. For example, notify OK, autostart BAD, battery BAD and lock UNKNOWN
     * gives 2.
     */
    static int problems(List<Item> items) {
        int n = 0;
        for (Item i : items) if (i.state == State.BAD) n++;
        return n;
    }

    /* ───────────────────────── detection ───────────────────────── */

    /** App-wide notifications first, then the incoming-call channel. */
    private static Item notifications(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // A missing NotificationManager is reported as BAD, the same as notifications being turned
        // off app-wide.
        if (nm == null || !nm.areNotificationsEnabled())
            return new Item(NOTIFY, "Уведомления выключены", "без них не будет ни сообщений, ни звонков", State.BAD);

        // Importance NONE: Android drops everything posted to the incoming-call channel.
        NotificationChannel ch = nm.getNotificationChannel(IncomingCallService.CHANNEL_INCOMING);
        // If the channel has not been created yet, getNotificationChannel returns null and the
        // item falls through to OK.
        if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE)
            return new Item(NOTIFY, "Уведомления о звонках выключены", "включите категорию «Входящие звонки»", State.BAD);

        return new Item(NOTIFY, "Уведомления разрешены", "", State.OK);
    }

    /** On Xiaomi the autostart op can be read; otherwise the user has to confirm it. */
    private static Item autostart(Context ctx) {
        Vendor v = vendor();
        if (v == Vendor.XIAOMI) {
            // A null mode means the op could not be read; control then drops to manual(). Any
            // readable mode other than MODE_ALLOWED counts as BAD.
            Integer mode = miuiOp(ctx, MIUI_OP_AUTO_START);
            if (mode != null)
                return mode == AppOpsManager.MODE_ALLOWED
                        ? new Item(AUTOSTART, "Автозапуск включён", "", State.OK)
                        : new Item(AUTOSTART, "Автозапуск выключен", "без него звонок не придёт после перезагрузки", State.BAD);
        }
        // Nothing readable: ask the user to check it by hand.
        return manual(ctx, AUTOSTART, "Автозапуск", "включите для TermitChat — без него звонок не придёт после перезагрузки");
    }

    private static Item battery(Context ctx) {
        // Read before the background-restriction check but used only after it. A restricted app is
        // reported BAD even when it is exempt from battery optimisation.
        boolean exempt = ReliableCalls.batteryExempt(ctx);

        // Background restriction (API 28+) is a separate switch from battery optimisation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ActivityManager am = ctx.getSystemService(ActivityManager.class);
            if (am != null && am.isBackgroundRestricted())
                return new Item(BATTERY, "Работа в фоне запрещена", "нужно «Без ограничений»", State.BAD);
        }

        if (exempt)
            return new Item(BATTERY, "Батарея: без ограничений", "", State.OK);
        if (vendor() == Vendor.XIAOMI)
            return new Item(BATTERY, "Батарея: включена экономия",
                    "выберите «Нет ограничений» — иначе телефон усыпит звонки", State.BAD);
        return new Item(BATTERY, "Экономия батареи включена",
                "нужно «Без ограничений» — иначе телефон усыпит звонки", State.BAD);
    }

    private static Item lockScreen(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // On API 34+ a denied full-screen-intent permission takes priority over every
        // vendor-specific check below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && nm != null && !nm.canUseFullScreenIntent())
            return new Item(LOCK, "Звонок поверх блокировки запрещён", "Android спрашивает это отдельно", State.BAD);

        Vendor v = vendor();
        if (v == Vendor.XIAOMI) {
            // MIUI has its own "show on lock screen" separate from the channel
            // and from the system one.
            Integer lock = miuiOp(ctx, MIUI_OP_SHOW_WHEN_LOCKED);
            Integer bg = miuiOp(ctx, MIUI_OP_BACKGROUND_START);
            // Each op is judged separately: a readable non-allowed lock op wins first, then a
            // readable non-allowed background-start op. Only when neither is readable-and-denied
            // does a null send the user to manual confirmation.
            if (lock != null && lock != AppOpsManager.MODE_ALLOWED)
                return new Item(LOCK, "Показ на экране блокировки выключен",
                        "входящий не всплывёт на заблокированном экране", State.BAD);
            if (bg != null && bg != AppOpsManager.MODE_ALLOWED)
                return new Item(LOCK, "Всплывающие окна в фоне запрещены",
                        "без них экран звонка не откроется", State.BAD);
            // If both ops read as allowed, the code goes on to the channel visibility check
            // instead of returning OK straight away.
            if (lock == null || bg == null)
                return manual(ctx, LOCK, "Экран блокировки",
                        "разрешите «Показ на экране блокировки» и «Всплывающие окна в фоне»");
        }

        if (nm != null) {
            NotificationChannel ch = nm.getNotificationChannel(IncomingCallService.CHANNEL_INCOMING);
            // VISIBILITY_SECRET hides the notification on the lock screen. Any other visibility,
            // or a channel that does not exist, passes.
            if (ch != null && ch.getLockscreenVisibility() == Notification.VISIBILITY_SECRET)
                return new Item(LOCK, "Звонки скрыты на экране блокировки",
                        "включите показ в категории «Входящие звонки»", State.BAD);
        }
        // These vendors offer nothing readable for lock-screen banners, so the result always
        // depends on the user's confirmation.
        if (v == Vendor.HUAWEI || v == Vendor.HONOR)
            return manual(ctx, LOCK, "Экран блокировки",
                    "в уведомлениях TermitChat включите «Экран блокировки» и «Баннеры»");
        return new Item(LOCK, "Показ на экране блокировки", "", State.OK);
    }

    private static Item manual(Context ctx, String id, String title, String hint) {
        // The key is the prefix plus the item id, for example "checked_autostart". Any stored time
        // above 0 turns the item into CHECKED and replaces the hint with a prompt to reopen it.
        if (prefs(ctx).getLong(KEY_CHECKED + id, 0) > 0)
            return new Item(id, title + ": проверено вами", "если звонки не приходят — откройте ещё раз", State.CHECKED);
        return new Item(id, title + ": проверьте", hint, State.UNKNOWN);
    }

    /** The user confirms a setting we cannot read, so we take their word for it. */
    static void markChecked(Context ctx, String id) {
        // Stores the current time under the same key that manual() reads. An id that never goes
        // through manual() is written but never read.
        prefs(ctx).edit().putLong(KEY_CHECKED + id, System.currentTimeMillis()).apply();
    }

    /* ───────────────────────── MIUI internals ───────────────────────── */

    /**
     * Reads a MIUI-specific app op by reflection; these op codes have no
     * constants in the public SDK. Any failure is treated as "unknown" (null).
     */
    private static Integer miuiOp(Context ctx, int op) {
        try {
            AppOpsManager aom = ctx.getSystemService(AppOpsManager.class);
            if (aom == null) return null;
            // The method is looked up by its name and the signature (int, int, String), so the raw
            // integer op code can be passed. The result is the op's mode as an Integer, compared
            // against AppOpsManager.MODE_ALLOWED.
            java.lang.reflect.Method m = AppOpsManager.class.getMethod(
                    "checkOpNoThrow", int.class, int.class, String.class);
            Object r = m.invoke(aom, op, android.os.Process.myUid(), ctx.getPackageName());
            // Anything other than an Integer result, and any reflective or runtime exception,
            // becomes null, which the callers read as unknown.
            return r instanceof Integer ? (Integer) r : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /* ───────────────────────── fixing ───────────────────────── */

    /**
     * Open the settings screen for one item. Every item carries a list of
     * candidate screens and we walk it until something opens, ending on the
     * app info page.
     */
    static boolean open(Context ctx, String id) {
        String pkg = ctx.getPackageName();
        List<Intent> tries = new ArrayList<>();
        // The candidate intents go in most-specific first. An id outside the four constants
        // matches no case, so only appDetails() is tried.
        switch (id) {
            case AUTOSTART:
                // The final else covers both Vendor.HUAWEI and Vendor.OTHER. In practice the
                // screen only shows this item when aggressive() is true.
                if (vendor() == Vendor.XIAOMI) {
                    tries.add(component("com.miui.securitycenter",
                            "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                } else if (vendor() == Vendor.HONOR) {
                    tries.add(component("com.hihonor.systemmanager",
                            "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
                    tries.add(component("com.huawei.systemmanager",
                            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
                } else {
                    tries.add(component("com.huawei.systemmanager",
                            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
                    tries.add(component("com.huawei.systemmanager",
                            "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"));
                    tries.add(component("com.huawei.systemmanager",
                            "com.huawei.systemmanager.optimize.process.ProtectActivity"));
                }
                break;
            case NOTIFY:
                tries.add(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, pkg));
                break;
            case BATTERY:
                // The direct exemption request is queued only while the app is not exempt. Once
                // exempt, the vendor screen or the general optimisation list is tried first.
                if (!ReliableCalls.batteryExempt(ctx))
                    tries.add(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                            .setData(Uri.parse("package:" + pkg)));
                // Vendor battery screens.
                if (vendor() == Vendor.XIAOMI) {
                    tries.add(component("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
                            .putExtra("package_name", pkg).putExtra("package_label", "TermitChat"));
                } else if (vendor() == Vendor.HUAWEI) {
                    tries.add(component("com.huawei.systemmanager", "com.huawei.systemmanager.power.ui.HwPowerManagerActivity"));
                } else if (vendor() == Vendor.HONOR) {
                    tries.add(component("com.hihonor.systemmanager", "com.hihonor.systemmanager.power.ui.HwPowerManagerActivity"));
                }
                tries.add(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                break;
            case LOCK:
                NotificationManager nm = ctx.getSystemService(NotificationManager.class);
                // Mirrors the API 34+ check in lockScreen(), so the screen that fixes a denied
                // full-screen-intent permission comes first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && nm != null && !nm.canUseFullScreenIntent())
                    tries.add(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
                            .setData(Uri.parse("package:" + pkg)));
                if (vendor() == Vendor.XIAOMI) {
                    // MIUI permissions editor, under either of its known class names.
                    tries.add(new Intent("miui.intent.action.APP_PERM_EDITOR")
                            .setClassName("com.miui.securitycenter",
                                    "com.miui.permcenter.permissions.PermissionsEditorActivity")
                            .putExtra("extra_pkgname", pkg));
                    tries.add(new Intent("miui.intent.action.APP_PERM_EDITOR")
                            .setClassName("com.miui.securitycenter",
                                    "com.miui.permcenter.permissions.AppPermissionsEditorActivity")
                            .putExtra("extra_pkgname", pkg));
                }
                // Opens the incoming-call channel itself, where its lock-screen visibility and
                // importance can be changed.
                tries.add(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
                        .putExtra(Settings.EXTRA_CHANNEL_ID, IncomingCallService.CHANNEL_INCOMING));
                break;
        }
        // The app-details page is always last, so every id has at least one candidate.
        tries.add(appDetails(ctx));
        for (Intent i : tries) {
            try {
                // FLAG_ACTIVITY_NEW_TASK is needed because ctx may be a non-Activity context. The
                // first start that does not throw wins.
                ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            } catch (ActivityNotFoundException | SecurityException e) { /* next */ }
        }
        return false;
    }

    static Intent appDetails(Context ctx) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:" + ctx.getPackageName()));
    }

    private static Intent component(String pkg, String cls) {
        return new Intent().setComponent(new ComponentName(pkg, cls));
    }

    /* ───────────────────────── nudging ───────────────────────── */

    /** Nudges are shown at most once a week. */
    private static final long WEEK = 7 * 86_400_000L;
    private static final long DAY = 86_400_000L;
    private static final String PREFS = "termitchat_phone_health";
    private static final String KEY_NUDGED_AT = "nudged_at";
    private static final String KEY_REPORTED_AT = "reported_at";
    private static final String KEY_REPORTED = "reported";
    private static final String KEY_CHECKED = "checked_";
    /**
     * Raw op codes passed to miuiOp(); they are only meaningful to checkOpNoThrow on devices that
     * define them.
     */
    private static final int MIUI_OP_AUTO_START = 10008;
    private static final int MIUI_OP_SHOW_WHEN_LOCKED = 10020;
    private static final int MIUI_OP_BACKGROUND_START = 10021;

    /** Low-importance channel for tips, separate from the incoming-call channel. */
    static final String CHANNEL_TIPS = "termitchat_tips";

    static boolean shouldNudge(Context ctx) {
        // Nudging is limited to the three named vendors and requires ReliableCalls to be enabled.
        // UNKNOWN items do not count, so a phone whose only issues are unconfirmed settings is
        // never nudged.
        if (!aggressive() || !ReliableCalls.enabled(ctx)) return false;
        if (problems(items(ctx)) == 0) return false;
        // With no stored time, last is 0, so the difference is always greater than WEEK and the
        // first nudge is allowed.
        long last = prefs(ctx).getLong(KEY_NUDGED_AT, 0);
        return System.currentTimeMillis() - last > WEEK;
    }

    static void markNudged(Context ctx) {
        prefs(ctx).edit().putLong(KEY_NUDGED_AT, System.currentTimeMillis()).apply();
    }

    /** Posts the weekly reminder to fix the problems found on this phone. */
    static void nudge(Context ctx) {
        if (!shouldNudge(ctx)) return;
        // The time is recorded before the notification checks below. A return on disabled
        // notifications therefore still waits a full week before the next attempt.
        markNudged(ctx);

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null || !nm.areNotificationsEnabled()) return;

        // The tips channel is created on first use. Later calls find it already there and leave
        // the user's own channel settings alone.
        if (nm.getNotificationChannel(CHANNEL_TIPS) == null)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_TIPS,
                    "Подсказки", NotificationManager.IMPORTANCE_LOW));

        // Items are checked again after shouldNudge(), so the count reflects the state at posting
        // time.
        int bad = problems(items(ctx));
        Intent open = new Intent(ctx, NotificationCheckActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT with the fixed request code replaces an earlier pending intent
        // instead of stacking new ones. FLAG_IMMUTABLE keeps the intent from being altered by the
        // notification system.
        PendingIntent pi = PendingIntent.getActivity(ctx, 4213, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The fixed tag and id mean a new nudge replaces the previous notification rather than
        // adding a second one.
        nm.notify("phone-health", 1, new Notification.Builder(ctx, CHANNEL_TIPS)
                .setSmallIcon(R.drawable.ic_stat_termit)
                .setContentTitle(vendorName() + " может не показать звонок")
                .setContentText("Исправьте " + bad + (bad == 1 ? " пункт" : bad < 5 ? " пункта" : " пунктов")
                        + " в проверке уведомлений")
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build());
    }

    /* ───────────────────────── telemetry ───────────────────────── */

    /** Reports the counters when they changed or a day has passed since the last report. */
    static void reportIfDue(Context ctx) {
        Context app = ctx.getApplicationContext();
        List<String> counters = counters(items(app));
        // The joined counter list is the fingerprint compared with the last report. Any change in
        // the BAD items or the vendor counter changes the string.
        String now = String.join(",", counters);

        SharedPreferences p = prefs(app);
        long lastAt = p.getLong(KEY_REPORTED_AT, 0);
        // The report is skipped only when the fingerprint is unchanged and under DAY has passed.
        // Either a change or 24 hours triggers a send. On first run the stored string is empty and
        // lastAt is 0, so a report goes out.
        if (now.equals(p.getString(KEY_REPORTED, "")) && System.currentTimeMillis() - lastAt < DAY)
            return;
        // The fingerprint and time are saved before the network call and on the calling thread, so
        // a failed post is not retried until the next change or day.
        p.edit().putLong(KEY_REPORTED_AT, System.currentTimeMillis()).putString(KEY_REPORTED, now).apply();

        // The body is built and posted off the calling thread because ShiftLocationService.post is
        // a network call.
        new Thread(() -> {
            JSONObject body = new JSONObject();
            try {
                JSONArray metrics = new JSONArray();
                for (String name : counters) {
                    JSONObject m = new JSONObject();
                    m.put("name", name);
                    // Each counter is sent by name with the value 0. The name is what carries the
                    // information.
                    m.put("value", 0);
                    metrics.put(m);
                }
                body.put("metrics", metrics);
                body.put("platform", "android-app");
            } catch (JSONException e) { return; }
            ShiftLocationService.post("/api/telemetry/vitals", body, null);
        }, "termitchat-phone-health").start();
    }

    /**
     * Telemetry counter names: an aggregate first, then one per bad item,
     * then the vendor on Xiaomi, Huawei and Honor.
     */
    static List<String> counters(List<Item> items) {
        List<String> out = new ArrayList<>();
        boolean sleepy = false;
        for (Item i : items) {
            // Only BAD items produce an "_off" counter, so UNKNOWN and CHECKED items send nothing
            // of their own.
            if (i.state != State.BAD) continue;
            out.add("android_health_" + i.id + "_off");
            sleepy = true;
        }
        // The aggregate is always sent, including when everything is fine.
        out.add(0, sleepy ? "android_health_sleepy" : "android_health_ok");
        if (aggressive()) out.add("android_health_vendor_" + vendor().name().toLowerCase(Locale.ROOT));
        return out;
    }

    private static SharedPreferences prefs(Context ctx) {
        // Going through the application context means any caller's context reaches the same
        // private file, so the nudge, report and checked_ keys are shared.
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
