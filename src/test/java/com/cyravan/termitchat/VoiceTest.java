/*
 * Robolectric tests of the voice-model screen and the audio transcription screen, along with
 * helpers that NoteBridgeTest reuses. WavExtractor exposes a WAV file's samples as a single
 * audio/raw track, and prepare registers a decoder that copies its input to its output, so a
 * generated clip reaches recognition unchanged. installModel creates model files of fixed sizes,
 * and wav builds a two-second clip. The tests click through the screens and wait for text by
 * sleeping and advancing the main looper in turns, since the screens poll for state.
 */
package com.cyravan.termitchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceTest.WavExtractor.class)
public class VoiceTest {
    /** Reads a 16-bit PCM WAV file as one raw audio track; other files have no tracks. */
    @Implements(MediaExtractor.class)
    public static class WavExtractor extends ShadowMediaExtractor {
        /**
         * Reads the whole file so the header and the samples can both be taken from it.
         */
        @Implementation @Override protected void setDataSource(String path) {
            byte[] file;
            try {
                file = Files.readAllBytes(Paths.get(path));
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            // A file needs more than the 44 header bytes and a leading RIFF to get a track;
            // anything else, such as plain text, ends up with none.
            if (file.length > 44 && new String(file, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
                ByteBuffer head = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
                // Sample rate is read at byte 24 and channel count at byte 22 of the standard
                // header, and the samples start at byte 44; for wav() that gives 16,000 Hz and one
                // channel.
                addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/raw",
                        head.getInt(24), head.getShort(22)), Arrays.copyOfRange(file, 44, file.length));
            }
            // The parent then opens whatever tracks were registered for this path, which may be
            // none.
            super.setDataSource(path);
        }
    }

    /** 16 kHz mono: half a second of silence, one second of a tone, half a second of silence. */
    static byte[] wav() {
        // 44 header bytes plus 64,000 data bytes, which is 32,000 16-bit samples, or 2 s at 16
        // kHz.
        ByteBuffer out = ByteBuffer.allocate(44 + 64_000).order(ByteOrder.LITTLE_ENDIAN);
        // The header holds the RIFF size (36 plus the data size), a 16-byte fmt chunk, PCM format
        // 1, mono, 16,000 Hz, 32,000 bytes/s (16,000 × 2), block align 2 and 16 bits.
        out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 64_000)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(16_000).putInt(32_000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(64_000);
        for (int i = 0; i < 32_000; i++) {
            // Samples 8,000 to 23,999 are voiced, which is 0.5 s to 1.5 s.
            boolean voiced = i >= 8_000 && i < 24_000;
            // An amplitude of 16,000 stays under the 16-bit limit of 32,767; sin(i / 5) repeats
            // every 10π ≈ 31.4 samples, which is about 509 Hz.
            out.putShort((short) (voiced ? 16_000 * Math.sin(i / 5.0) : 0));
        }
        return out.array();
    }

    static void installModel(Application app) throws IOException {
        File dir = new File(app.getNoBackupFilesDir(), "local-models/gigaam-v3-ctc-int8-4fb5407");
        dir.mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(new File(dir, "model.int8.onnx"), "rw")) {
            // setLength gives the files their exact sizes without writing any content.
            f.setLength(224_893_661);
        }
        try (RandomAccessFile f = new RandomAccessFile(new File(dir, "tokens.txt"), "rw")) {
            f.setLength(2007);
        }
    }

    private Application app;

    /** A fresh model for this test's files, and a decoder that passes raw PCM through. */
    static Application prepare() {
        // Clears the private static instance by reflection, so LocalVoiceModel.get builds a new
        // one.
        ReflectionHelpers.setStaticField(LocalVoiceModel.class, "instance", null);
        // Input and output buffers are 8192 bytes each, and the lambda copies every input buffer
        // to the output as it is.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(8192, 8192,
                (in, out) -> out.put(in)));
        return RuntimeEnvironment.getApplication();
    }

    @Before public void setUp() {
        app = prepare();
    }

    static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Matches by prefix and returns the first hit in depth-first order, or null if nothing
     * matches.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets worker threads run and the screen's 350 ms polling catch up, until text shows. */
    private static TextView await(Activity activity, String text) throws InterruptedException {
        // Up to 300 rounds, each a 50 ms real sleep followed by 350 ms of looper time, which is
        // about 15 s of wall time.
        for (int i = 0; i < 300 && find(activity, text) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        }
        return find(activity, text);
    }

    @Test public void modelScreenTriesTheDownloadThenOpensTranscriptionAndRemovesTheFiles() throws Exception {
        LocalVoiceModelsActivity screen = Robolectric.buildActivity(LocalVoiceModelsActivity.class).setup().get();
        // The transcribe entry stays hidden while no model is installed.
        assertEquals(View.GONE, find(screen, "Расшифровать аудиофайл").getVisibility());
        find(screen, "Скачать модель").performClick();
        // The model host can't be reached here, so the download ends in its own message.
        assertTrue(await(screen, "Загрузка прервалась") != null || find(screen, "Подключитесь") != null);

        installModel(app);
        // 400 ms is longer than one 350 ms poll, so the screen notices the new files.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        TextView transcribe = find(screen, "Расшифровать аудиофайл");
        assertEquals(View.VISIBLE, transcribe.getVisibility());
        transcribe.performClick();
        assertEquals(LocalAudioTranscriptionActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        find(screen, "Удалить файлы модели").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(await(screen, "Файлы модели удалены.") != null);
        assertFalse(LocalVoiceModel.get(app).installed());
    }

    private LocalAudioTranscriptionActivity transcribe(byte[] document) {
        LocalAudioTranscriptionActivity screen =
                Robolectric.buildActivity(LocalAudioTranscriptionActivity.class).setup().get();
        // Putting the length in the path gives each document tried here its own URI: 64,044, 9 and
        // MAX_BYTES + 1.
        Uri uri = Uri.parse("content://documents/audio/" + document.length);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(document));
        find(screen, "Выбрать аудиозапись").performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Returns the picked document the same way the system picker would, with RESULT_OK and the
        // URI.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        return screen;
    }

    @Test public void transcriptionScreenShowsTheTextOfThePickedFileOrWhyNot() throws Exception {
        installModel(app);
        LocalAudioTranscriptionActivity screen = transcribe(wav());
        assertTrue(await(screen, "Расшифровка готова.") != null);
        assertTrue(find(screen, "[речь 1.00 с]") != null);
        find(screen, "Скопировать текст").performClick();
        assertEquals("[речь 1.00 с]", app.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());

        // Text has no RIFF header, so the extractor finds no track.
        screen = transcribe("not audio".getBytes(StandardCharsets.UTF_8));
        assertTrue(await(screen, "В файле нет звуковой дорожки.") != null);
        // One zero byte over the limit is enough to get the size message.
        screen = transcribe(new byte[LocalVoiceTranscriber.MAX_BYTES + 1]);
        assertTrue(await(screen, "Аудиофайл больше 16 МБ.") != null);
    }
}
