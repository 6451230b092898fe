/*
 * Lets the user pick one audio document and transcribes it on the device, showing progress, the
 * text or an error. A Job copies the document into a cache file on a background thread, runs
 * LocalVoiceTranscriber with the model pack opened through LocalVoiceModel, and sets finished
 * last. The job sends no callback; render polls it every 350 ms while it runs, and onStop halts
 * the polling. The running Job crosses configuration changes as the non-configuration instance,
 * while only a finished result goes into saved state, so a job cut off by process death leaves the
 * initial prompt.
 */
package com.cyravan.termitchat;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Explicit on-device transcription for a user-selected audio document. */
public final class LocalAudioTranscriptionActivity extends Activity {
    private static final int PICK_AUDIO = 1;

    private TextView status;
    private TextView transcript;
    private Button pick;
    private Button copy;
    /**
     * Null until the first pick; replaced by a new Job on each successful pick, after which an
     * earlier job's result is never shown.
     */
    private Job job;

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // A rotation hands back the same Job, even one still running, so its thread keeps filling
        // the object this activity polls.
        job = (Job) getLastNonConfigurationInstance();
        // After process recreation only a finished result is in the bundle; it is rebuilt as an
        // already finished Job so render shows it without rerunning recognition.
        if (job == null && state != null && state.containsKey("result")) {
            job = new Job();
            job.text = state.getString("result", "");
            job.error = state.getString("error", "");
            job.finished = true;
        }

        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(56), dp(20), dp(32));
        scroll.addView(root);
        setContentView(scroll);

        Button back = new Button(this);
        back.setText("Назад");
        back.setOnClickListener(v -> finish());
        root.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));

        TextView title = new TextView(this);
        title.setText("Расшифровка аудиофайла");
        title.setTextSize(25);
        title.setPadding(0, dp(16), 0, dp(12));
        root.addView(title);

        pick = new Button(this);
        pick.setText("Выбрать аудиозапись");
        pick.setMinHeight(dp(48));
        // ACTION_OPEN_DOCUMENT yields a content URI, the only scheme Job.run accepts.
        pick.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("audio/*"), PICK_AUDIO));
        root.addView(pick);

        status = new TextView(this);
        status.setTextSize(15);
        status.setPadding(0, dp(10), 0, dp(12));
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status);

        transcript = new TextView(this);
        transcript.setTextSize(18);
        transcript.setTextIsSelectable(true);
        root.addView(transcript);

        copy = new Button(this);
        copy.setText("Скопировать текст");
        copy.setMinHeight(dp(48));
        copy.setOnClickListener(v -> {
            ClipData data = ClipData.newPlainText("Расшифровка", transcript.getText());
            PersistableBundle extras = new PersistableBundle();
            // Marks the clip as sensitive so the system clipboard preview can hide the transcript.
            extras.putBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, true);
            data.getDescription().setExtras(extras);
            getSystemService(ClipboardManager.class).setPrimaryClip(data);
            // Android 13 and later show their own copy confirmation, so the toast appears only on
            // older versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                Toast.makeText(this, "Текст скопирован", Toast.LENGTH_SHORT).show();
            }
        });
        root.addView(copy);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restarts the polling loop that onStop cancelled.
        render();
    }

    @Override
    protected void onStop() {
        // Stops polling while hidden; a running Job keeps working on its own thread.
        handler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return job;
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Only finished jobs are saved; a job in progress has nothing final to restore.
        if (job != null && job.finished) {
            state.putString("result", job.text);
            state.putString("error", job.error);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker or an empty result leaves the current job and its shown result
        // untouched.
        if (request == PICK_AUDIO && result == RESULT_OK && data != null && data.getData() != null) {
            job = new Job();
            // The application context keeps the worker thread from holding this activity.
            job.start(getApplicationContext(), data.getData());
            render();
        }
    }

    private void render() {
        // Clears any pending render first so only one poll loop runs, however often render is
        // called.
        handler.removeCallbacksAndMessages(null);
        boolean processing = job != null && !job.finished;
        pick.setEnabled(!processing);
        String text = job != null && job.finished ? job.text : "";
        // Setting text only when it changed avoids needless updates, such as losing the user's
        // selection in the selectable transcript.
        if (!text.contentEquals(transcript.getText())) transcript.setText(text);
        copy.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        String statusText;
        // Checks run in order: no job, still running, error, empty transcript, success; an error
        // wins even though the text stays empty.
        if (job == null) statusText = "До 5 минут и 16 МБ. Аудио обрабатывается на телефоне.";
        else if (processing) statusText = "Распознаём речь на телефоне…";
        else if (!job.error.isEmpty()) statusText = job.error;
        else if (text.isEmpty()) statusText = "Речь не распознана. Попробуйте другую запись.";
        else statusText = "Расшифровка готова.";
        if (!statusText.contentEquals(status.getText())) status.setText(statusText);
        // Schedules the next check 350 ms later while the job runs; the loop ends on the first
        // render that sees finished.
        if (processing) handler.postDelayed(this::render, 350);
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels, e.g. dp(20) at density 2.625 is 52.5,
        // rounded to 53.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static final class Job {
        /**
         * Written last by the worker, after text or error; because it is volatile, a reader that
         * sees true also sees those earlier writes.
         */
        volatile boolean finished;
        String text = "";
        String error = "";

        /**
         * If the model pack cannot be opened, the job fails at once on the calling thread and no
         * worker starts.
         */
        void start(Context context, Uri uri) {
            LocalVoiceModel model = LocalVoiceModel.get(context);
            File pack = model.openForRecognition();
            if (pack == null) {
                error = "Проверьте, что модель установлена и не занята другой записью.";
                finished = true;
                return;
            }
            new Thread(() -> run(context, uri, model, pack), "notes-local-asr").start();
        }

        private void run(Context context, Uri uri, LocalVoiceModel model, File pack) {
            File source = null;
            try {
                // Any scheme other than content ends in the generic failure message.
                if (!"content".equals(uri.getScheme())) throw new IOException("expected a document URI");
                // The document is copied into a temporary cache file because the transcriber takes
                // a File.
                source = File.createTempFile("notes-asr-", ".audio", context.getCacheDir());
                try (InputStream in = context.getContentResolver().openInputStream(uri);
                     FileOutputStream out = new FileOutputStream(source)) {
                    // A null stream is turned into an IOException so it reaches the generic error.
                    if (in == null) throw new IOException("could not read document");
                    byte[] buffer = new byte[64 * 1024];
                    long copied = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Bytes are counted before writing, so a document of exactly 16,777,216
                        // bytes passes, while the first chunk that pushes the total past it stops
                        // the copy unwritten.
                        copied += read;
                        if (copied > 16 * 1024 * 1024) {
                            throw new LocalVoiceTranscriber.InvalidRecording("Аудиофайл больше 16 МБ.");
                        }
                        out.write(buffer, 0, read);
                    }
                }
                text = LocalVoiceTranscriber.transcribe(pack, source);
            } catch (LocalVoiceTranscriber.InvalidRecording exception) {
                error = exception.getMessage();
            } catch (IOException | RuntimeException exception) {
                error = "Не удалось расшифровать запись. Проверьте файл и попробуйте ещё раз.";
            } catch (LinkageError | OutOfMemoryError exception) {
                error = "Модель не запустилась на этом телефоне.";
            } finally {
                if (source != null) source.delete();
                model.closeAfterRecognition();
                finished = true;
            }
        }
    }
}
