/*
 * Receives FCM data pushes for calls and turns them into system notifications: a ringing
 * incoming-call notification with answer and decline actions, or a missed-call notification after
 * a cancellation push. The incoming notification, its cancellation and the missed notification all
 * use the hash of the message id as notification id, so a cancel push or cancelIncoming removes
 * exactly the entry the call push posted. Each method that posts first calls createChannels, then
 * builds PendingIntents that open the chat through TwaLauncherActivity, with the query built by
 * openChat. The static helpers let other classes post test, wake-driven or missed notifications
 * and clear incoming ones without a push.
 */
package com.cyravan.termitchat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Handles TermitChat call pushes delivered by FCM and shows them directly on
 * system notification channels.
 */
public final class IncomingCallService extends FirebaseMessagingService {
    static final String CHANNEL_INCOMING = "termitchat_incoming_call";
    static final String CHANNEL_MISSED = "termitchat_missed_call";
    static final String TAG_INCOMING = "incoming-call";
    /**
     * Ids from the push must be 1 to 64 ASCII letters, digits, underscores or hyphens; safe
     * returns null for anything else, including empty or missing values.
     */
    private static final Pattern SAFE_ID = Pattern.compile("[A-Za-z0-9_-]{1,64}");
    /**
     * Upper bound on how long an incoming notification rings before the system removes it; a push
     * with a later expiry is still capped at 45 seconds.
     */
    private static final long RING_TIMEOUT_MS = 45_000L;

    @Override
    public void onNewToken(String token) {
        CallPush.saveToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String type = data.get("push_type");
        String messageId = safe(data.get("message_id"));
        // An invalid chat id becomes null, and the chat parameter is then left out of the opened
        // link.
        String chatId = safe(data.get("chat_id"));
        // An invalid or missing message id drops the whole push, because every notification id and
        // request code is derived from it.
        if (messageId == null) return;
        // Blank titles fall back to the app name; longer ones are trimmed and cut to 80 characters
        // by text.
        String title = text(data.get("title"), "TermitChat");

        if ("call".equals(type)) {
            long remainingMs;
            try {
                // expires_at is read as seconds since the epoch and scaled to milliseconds; a
                // missing or non-numeric value, null included, makes Long.parseLong throw
                // NumberFormatException.
                long expiresAt = Long.parseLong(data.get("expires_at")) * 1000L;
                remainingMs = expiresAt - System.currentTimeMillis();
            } catch (NumberFormatException ignored) {
                // Without a usable expiry the call still rings, with the default 45-second
                // timeout, no decline extra and no account parameter.
                showIncoming(this, messageId, chatId, title);
                return;
            }
            // A call whose expiry has already passed is dropped without any notification.
            if (remainingMs <= 0) return;
            // Ring time is the smaller of the cap and the time left: an expiry 20 seconds away
            // gives Math.min(45000, 20000) = 20000 ms, while one 2 minutes away is cut to 45000
            // ms.
            showIncoming(this, messageId, chatId, title, data.get("decline_ticket"),
                    Math.min(RING_TIMEOUT_MS, remainingMs), data.get("recipient_id"));
        } else if ("call_cancelled".equals(type)) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Same tag and messageId.hashCode() id that showIncoming posts with, so this removes
            // the ringing notification for that call before the missed one is added.
            manager.cancel(TAG_INCOMING, messageId.hashCode());
            // The missed notification uses its own tag and channel, so it can share the numeric id
            // with the incoming one without replacing it.
            showMissed(this, messageId, chatId, title, data.get("recipient_id"));
        }
    }

    /**
     * Entry for callers without expiry data: full 45-second ring, no decline extra and no account
     * id.
     */
    static void showIncoming(Context context, String messageId, String chatId, String title) {
        showIncoming(context, messageId, chatId, title, null, RING_TIMEOUT_MS, null);
    }

    /**
     * Shows an incoming call from a wake delivery for the current account,
     * ringing for at most the given time.
     */
    static void showIncomingWake(Context context, String messageId, String chatId,
                                 String title, long wakeTimeoutMs) {
        // Unlike the push path, the account id comes from ReliableCalls.account, so the opened
        // link can carry it when it is numeric.
        showIncoming(context, messageId, chatId, title, null, wakeTimeoutMs,
                ReliableCalls.account(context));
    }

    /**
     * Posts a sample notification on the incoming channel with only a tap action; it removes
     * itself after 15 seconds and does nothing when notifications are disabled.
     */
    static void showTest(Context context, String messageId) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) return;
        createChannels(manager);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.chat.example/chat/"),
                context, TwaLauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code and notification id both come from the message id, so repeating a test with
        // the same id replaces the earlier notification and its PendingIntent.
        PendingIntent open = PendingIntent.getActivity(context, messageId.hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context, CHANNEL_INCOMING)
                .setSmallIcon(R.drawable.ic_stat_termit)
                .setContentTitle("Пробный звонок")
                .setContentText("Так придёт входящий, когда TermitChat закрыт")
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(open)
                .setAutoCancel(true)
                .setTimeoutAfter(15_000L)
                .build();
        try {
            // A SecurityException from notify is swallowed; the notification is then simply not
            // shown.
            manager.notify(TAG_INCOMING, messageId.hashCode(), notification);
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Removes one ringing notification by the same tag and hashed id the show methods use; without
     * a NotificationManager it does nothing.
     */
    static void cancelIncoming(Context context, String messageId) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.cancel(TAG_INCOMING, messageId.hashCode());
    }

    /**
     * Builds the ringing notification: tap, full-screen and answer all use openIntent, while
     * decline sends a broadcast to IncomingCallDeclineReceiver with the call id and the push's
     * decline extra. With notifications disabled it returns before creating channels.
     */
    private static void showIncoming(Context context, String messageId, String chatId,
                                     String title, String declineTicket,
                                     long timeoutMs, String accountId) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) return;
        createChannels(manager);

        // Activity and broadcast PendingIntents can share this request code because a
        // PendingIntent's identity includes its kind; FLAG_UPDATE_CURRENT refreshes the extras
        // when the same call is posted again.
        int requestCode = messageId.hashCode();
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent openIntent = PendingIntent.getActivity(context, requestCode,
                openChat(context, chatId, messageId, accountId), flags);
        Intent declineIntent = new Intent(context, IncomingCallDeclineReceiver.class)
                .putExtra("call_id", messageId)
                .putExtra("decline_ticket", declineTicket);
        PendingIntent declinePending = PendingIntent.getBroadcast(context, requestCode,
                declineIntent, flags);

        // Ongoing keeps the ring from being swiped away, auto-cancel clears it when tapped, and
        // setTimeoutAfter has the system remove it once timeoutMs passes.
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_INCOMING)
                .setSmallIcon(R.drawable.ic_stat_termit)
                .setContentTitle(title)
                .setContentText("Входящий звонок")
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(openIntent)
                .setOngoing(true)
                .setAutoCancel(true)
                .setTimeoutAfter(timeoutMs);
        // Builds whose application id ends in .notifyqa never get a full-screen intent.
        boolean debugBuild = BuildConfig.APPLICATION_ID.endsWith(".notifyqa");
        // From Android 14 the full-screen intent also needs canUseFullScreenIntent to be true;
        // earlier versions skip that check.
        boolean fullScreenAllowed = !debugBuild
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                || manager.canUseFullScreenIntent());
        if (fullScreenAllowed) builder.setFullScreenIntent(openIntent, true);
        // CallStyle exists from Android 12 and is used only together with the full-screen intent;
        // otherwise two plain actions, decline then answer, are added with the same
        // PendingIntents.
        if (fullScreenAllowed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Notification.CallStyle call = Notification.CallStyle.forIncomingCall(
                    new android.app.Person.Builder().setName(title).setImportant(true).build(),
                    declinePending, openIntent);
            builder.setStyle(call);
        } else {
            builder.addAction(new Notification.Action.Builder(null, "Отклонить",
                    declinePending).build());
            builder.addAction(new Notification.Action.Builder(null, "Ответить",
                    openIntent).build());
        }
        try {
            manager.notify(TAG_INCOMING, requestCode, builder.build());
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Overload that attaches the account id from ReliableCalls.account.
     */
    static void showMissed(Context context, String messageId, String chatId, String title) {
        showMissed(context, messageId, chatId, title, ReliableCalls.account(context));
    }

    /**
     * Posts a tap-to-open missed-call notification under the missed-call tag; its link carries
     * chat and account but never an incoming_call parameter.
     */
    static void showMissed(Context context, String messageId, String chatId,
                           String title, String accountId) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        createChannels(manager);
        int requestCode = messageId.hashCode();
        PendingIntent open = PendingIntent.getActivity(context, requestCode,
                openChat(context, chatId, null, accountId),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context, CHANNEL_MISSED)
                .setSmallIcon(R.drawable.ic_stat_termit)
                .setContentTitle(title)
                .setContentText("Пропущенный звонок")
                .setCategory(Notification.CATEGORY_MISSED_CALL)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        try {
            manager.notify("missed-call", requestCode, notification);
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Cancels every visible incoming-call notification.
     */
    static void cancelAllIncoming(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // getActiveNotifications returns only this app's notifications; filtering by tag leaves
        // missed-call and other notifications in place.
        for (StatusBarNotification active : manager.getActiveNotifications()) {
            if (TAG_INCOMING.equals(active.getTag())) {
                manager.cancel(active.getTag(), active.getId());
            }
        }
    }

    /**
     * Builds the chat link as an ACTION_VIEW intent aimed explicitly at TwaLauncherActivity; each
     * parameter is added only when present, so chat abc, call m1 and account 42 give
     * ?chat=abc&incoming_call=m1&account=42.
     */
    private static Intent openChat(Context context, String chatId, String incomingCallId,
                                   String accountId) {
        Uri.Builder uri = Uri.parse("https://app.chat.example/chat/").buildUpon();
        if (chatId != null) uri.appendQueryParameter("chat", chatId);
        if (incomingCallId != null) uri.appendQueryParameter("incoming_call", incomingCallId);
        // Only a numeric account id is passed on to the opened page.
        if (accountId != null && accountId.matches("[0-9]{1,18}")) {
            uri.appendQueryParameter("account", accountId);
        }
        return new Intent(Intent.ACTION_VIEW, uri.build(), context, TwaLauncherActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Creates each channel only if it does not exist yet. The platform ignores later changes to
     * sound, vibration or importance of an existing channel, so edits here reach only fresh
     * installs or new channel ids.
     */
    static void createChannels(NotificationManager manager) {
        if (manager.getNotificationChannel(CHANNEL_INCOMING) == null) {
            NotificationChannel incoming = new NotificationChannel(CHANNEL_INCOMING,
                    "Входящие звонки", NotificationManager.IMPORTANCE_HIGH);
            incoming.setDescription("Звонок, когда приложение закрыто");
            // The incoming channel plays the default ringtone with ringtone audio attributes.
            incoming.setSound(android.media.RingtoneManager.getDefaultUri(
                    android.media.RingtoneManager.TYPE_RINGTONE),
                    new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            incoming.enableVibration(true);
            // Pattern alternates off and on durations in milliseconds: no delay, then three 600 ms
            // buzzes separated by 300 ms pauses.
            incoming.setVibrationPattern(new long[] {0, 600, 300, 600, 300, 600});
            incoming.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(incoming);
        }
        if (manager.getNotificationChannel(CHANNEL_MISSED) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_MISSED,
                    "Пропущенные звонки", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    private static String safe(String value) {
        return value != null && SAFE_ID.matcher(value).matches() ? value : null;
    }

    /**
     * Trims, replaces null or blank with the fallback and keeps at most 80 characters, so a
     * 100-character title shows only its first 80.
     */
    private static String text(String value, String fallback) {
        if (value == null || value.trim().isEmpty()) return fallback;
        String trimmed = value.trim();
        return trimmed.length() > 80 ? trimmed.substring(0, 80) : trimmed;
    }
}
