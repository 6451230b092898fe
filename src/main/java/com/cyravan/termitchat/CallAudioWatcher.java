/*
 * Tracks the system's active audio recordings and keeps CallForegroundService running while any
 * capture uses a voice-call source. start registers an AudioRecordingCallback and at once checks
 * the current recordings; each callback re-checks them. stop unregisters the callback and forces
 * the off state. applyState starts or stops the service only when the answer changes, using
 * serviceRunning as the last state it pushed.
 */
package com.cyravan.termitchat;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;

import java.util.List;

/**
 * Наблюдает за тем, кто открыл микрофон на устройстве, и держит
 * foreground-службу звонка включённой, пока открыт голосовой источник.
 */
public final class CallAudioWatcher {
    private final Context context;
    private final AudioManager audioManager;
    /**
     * Last state pushed to the service; it starts false, since this watcher has started nothing
     * yet.
     */
    private boolean serviceRunning;
    private AudioManager.AudioRecordingCallback callback;

    public CallAudioWatcher(Context context) {
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start() {
        if (audioManager == null) {
            return;
        }
        // A second start without stop is ignored, so the callback is never registered twice.
        if (this.callback != null) {
            return;
        }
        this.callback = new AudioManager.AudioRecordingCallback() {
            @Override
            public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
                applyState(isVoiceCall(configs));
            }
        };
        // With a null handler the callback is delivered on the main looper.
        audioManager.registerAudioRecordingCallback(callback, null);
        // The callback fires only on changes, so a call that is already in progress at start is
        // caught by this explicit check.
        applyState(isVoiceCall(audioManager.getActiveRecordingConfigurations()));
    }

    public void stop() {
        if (audioManager != null && callback != null) {
            audioManager.unregisterAudioRecordingCallback(callback);
        }
        callback = null;
        // Stopping always reports no call, which stops the service if this watcher had started it;
        // if serviceRunning is already false, nothing happens.
        applyState(false);
    }

    /**
     * True, если хоть один активный поток захвата — голосовой:
     * VOICE_COMMUNICATION или VOICE_CALL. Прочие источники не считаются.
     */
    private static boolean isVoiceCall(List<AudioRecordingConfiguration> configs) {
        if (configs == null) {
            return false;
        }
        for (AudioRecordingConfiguration cfg : configs) {
            int source = cfg.getClientAudioSource();
            if (source == MediaRecorder.AudioSource.VOICE_COMMUNICATION
                    || source == MediaRecorder.AudioSource.VOICE_CALL) {
                return true;
            }
        }
        return false;
    }

    private void applyState(boolean callActive) {
        // Repeated callbacks with the same answer do nothing, so the service is started once when
        // a call begins and stopped once when it ends.
        if (callActive == serviceRunning) {
            return;
        }
        serviceRunning = callActive;
        if (callActive) {
            CallForegroundService.start(context);
        } else {
            CallForegroundService.stop(context);
        }
    }
}
