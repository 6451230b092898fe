/*
 * Builds, entirely in code, a screen for downloading, pausing and deleting a local
 * speech-recognition model, and for opening the audio transcription screen once the model is
 * installed. All state lives in the LocalVoiceModel object returned by LocalVoiceModel.get, and
 * this screen only reads and drives it. From onStart to onStop a main-thread handler calls refresh
 * every 350 ms, which polls the model for downloaded bytes, installed, busy, status and
 * recognizing, then updates texts, progress, visibility and enabled states. Each button acts on
 * the model and then calls refresh at once, so the screen does not wait for the next tick.
 */
package com.cyravan.termitchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

public final class LocalVoiceModelsActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself 350 ms after each refresh, so polling runs until onStop removes it; without
     * that removal it would keep running and updating views after the screen is hidden.
     */
    private final Runnable clock = new Runnable() {
        @Override public void run() {
            refresh();
            handler.postDelayed(this, 350);
        }
    };

    /**
     * Fetched in onCreate and used by every click handler and by refresh, so it must be set before
     * any of them run.
     */
    private LocalVoiceModel model;
    private TextView space;
    private TextView status;
    private ProgressBar progress;
    private Button primary;
    private Button transcribe;
    private Button remove;
    private CheckBox mobile;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        model = LocalVoiceModel.get(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.TOP);
        root.setPadding(dp(20), dp(56), dp(20), dp(32));
        scroll.addView(root);
        setContentView(scroll);

        Button back = new Button(this);
        back.setText("Назад");
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View value) { finish(); }
        });
        root.addView(back, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));

        root.addView(text("Локальная расшифровка", 26, dp(16)));
        root.addView(text("GigaAM v3 · Русская речь", 19, dp(20)));
        root.addView(text("Размер модели · "
                + Formatter.formatFileSize(this, LocalVoiceModel.MODEL_BYTES), 15, dp(8)));
        // Free-space line, filled in by refresh rather than here.
        space = text("", 15, dp(6));
        root.addView(space);
        mobile = new CheckBox(this);
        mobile.setText("Разрешить загрузку через мобильную сеть");
        mobile.setMinHeight(dp(52));
        root.addView(mobile);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setContentDescription("Загрузка модели");
        root.addView(progress);
        status = text("", 15, dp(12));
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status);

        primary = new Button(this);
        primary.setMinHeight(dp(48));
        // One button toggles: pause while the model is busy, otherwise start or resume the
        // download with the mobile-network checkbox read at the moment of the click.
        primary.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View value) {
                if (model.busy()) model.pause();
                else model.download(mobile.isChecked());
                refresh();
            }
        });
        root.addView(primary);

        transcribe = new Button(this);
        transcribe.setText("Расшифровать аудиофайл");
        transcribe.setMinHeight(dp(48));
        transcribe.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View value) {
                startActivity(new Intent(LocalVoiceModelsActivity.this,
                        LocalAudioTranscriptionActivity.class));
            }
        });
        root.addView(transcribe);

        remove = new Button(this);
        remove.setText("Удалить файлы модели");
        remove.setMinHeight(dp(48));
        remove.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View value) {
                // Deletion runs only after the user confirms; Cancel has no listener and just
                // closes the dialog.
                new AlertDialog.Builder(LocalVoiceModelsActivity.this)
                        .setMessage("Удалить загруженные файлы модели с этого телефона?")
                        .setNegativeButton("Отмена", null)
                        .setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface value, int which) {
                                model.remove();
                                refresh();
                            }
                        })
                        .show();
            }
        });
        root.addView(remove);
    }

    @Override protected void onStart() {
        super.onStart();
        // Running the clock directly gives an immediate refresh and schedules the next tick.
        clock.run();
    }

    @Override protected void onStop() {
        handler.removeCallbacks(clock);
        super.onStop();
    }

    private void refresh() {
        long downloaded = model.downloadedBytes();
        boolean installed = model.installed();
        boolean busy = model.busy();
        String message = model.status();
        // An empty status from the model falls back to one of three messages: installed, partly
        // downloaded (any bytes present), or nothing downloaded yet.
        if (message.isEmpty()) {
            message = installed ? "Модель установлена."
                    : downloaded > 0 ? "Можно продолжить загрузку." : "Модель можно скачать по Wi-Fi.";
        }
        String spaceText = "Свободно · " + Formatter.formatFileSize(this, model.availableBytes());
        // setText is skipped when the text is unchanged, so the 350 ms polling does not reset
        // views that already show the right value.
        if (!spaceText.contentEquals(space.getText())) space.setText(spaceText);
        if (!message.contentEquals(status.getText())) status.setText(message);
        // The product is taken in long before the int cast; for example, half of MODEL_BYTES
        // downloaded gives 50.
        progress.setProgress((int) (downloaded * 100 / LocalVoiceModel.MODEL_BYTES));
        String action = busy ? "Пауза" : downloaded > 0
                ? "Продолжить загрузку" : "Скачать модель";
        if (!action.contentEquals(primary.getText())) primary.setText(action);
        // The download button and the transcribe button are never visible together: installed
        // shows only transcribe.
        primary.setVisibility(installed ? View.GONE : View.VISIBLE);
        transcribe.setVisibility(installed ? View.VISIBLE : View.GONE);
        transcribe.setEnabled(!model.recognizing());
        // Network choice and deletion are locked while a download is running; deletion also waits
        // for recognition to finish and needs at least one downloaded byte.
        mobile.setEnabled(!busy && !installed);
        remove.setEnabled(!busy && !model.recognizing() && downloaded > 0);
    }

    private TextView text(String value, int size, int top) {
        TextView v = new TextView(this);
        v.setText(value);
        v.setTextSize(size);
        v.setPadding(0, top, 0, dp(8));
        return v;
    }

    /**
     * Converts density-independent units to pixels, rounding; at density 2.75, dp(20) is 55.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
