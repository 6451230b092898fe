/*
 * Foreground service kept alive for a voice call. On start it posts an ongoing low-importance
 * notification that reopens MainActivity, switches the audio mode to MODE_IN_COMMUNICATION and
 * requests transient audio focus. On destroy it abandons focus and restores the earlier mode. The
 * static start and stop helpers drive it, and onCreate creates the channel before onStartCommand
 * posts a notification on it.
 */
package com.cyravan.termitchat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground-служба на время голосового вызова: показывает в шторке, что
 * идёт разговор, переводит звук в режим связи и держит аудиофокус.
 */
public final class CallForegroundService extends Service {
    private static final String CHANNEL_ID = "termitchat_call";
    /**
     * A fixed id, so every startForeground call replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 0x1069;

    private AudioManager audioManager;
    /**
     * Saved when focus is taken; if focus was never taken it stays MODE_NORMAL, and onDestroy then
     * sets normal mode.
     */
    private int previousAudioMode = AudioManager.MODE_NORMAL;
    private AudioFocusRequest focusRequest;

    public static void start(Context context) {
        // startForegroundService obliges the service to call startForeground soon, which
        // onStartCommand does before anything else.
        context.startForegroundService(new Intent(context, CallForegroundService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, CallForegroundService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startInForeground();
        takeAudioFocus();
        // Not sticky: if the process is killed, the system does not recreate the service on its
        // own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releaseAudioFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void createChannel() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // An existing channel is left untouched, so settings the user changed on it are kept.
        if (nm == null || nm.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Звонки",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Показывает, что идёт разговор и микрофон занят");
        channel.setShowBadge(false);
        // The channel has no sound and no badge; together with IMPORTANCE_LOW, the call
        // notification stays quiet.
        channel.setSound(null, null);
        nm.createNotificationChannel(channel);
    }

    private void startInForeground() {
        Intent openApp = new Intent(this, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity forward instead of
        // stacking a new copy.
        openApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(
                this,
                0,
                openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("TermitChat")
                .setContentText("Идёт звонок")
                .setSmallIcon(R.drawable.ic_stat_termit)
                .setContentIntent(pending)
                .setOngoing(true)
                .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // С API 34 тип foreground-службы указывается явно.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void takeAudioFocus() {
        AudioManager am = audioManager;
        // focusRequest is set after the first call, so repeated onStartCommand calls neither
        // request focus twice nor overwrite previousAudioMode with MODE_IN_COMMUNICATION.
        if (am == null || focusRequest != null) {
            return;
        }
        // Запоминаем прежний режим, чтобы вернуть его после звонка.
        previousAudioMode = am.getMode();
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);

        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        // A transient gain asks other apps to pause for the duration of the call rather than stop
        // for good.
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs)
                .build();
        am.requestAudioFocus(focusRequest);
    }

    private void releaseAudioFocus() {
        AudioManager am = audioManager;
        if (am == null) {
            return;
        }
        if (focusRequest != null) {
            am.abandonAudioFocusRequest(focusRequest);
            focusRequest = null;
        }
        // The mode is restored even when no focus request was held; in that case previousAudioMode
        // is still its MODE_NORMAL default.
        am.setMode(previousAudioMode);
    }
}
