/*
 * Turns an audio file into text on the device: MediaExtractor reads the first audio track,
 * MediaCodec decodes it to PCM, and a sherpa-onnx offline recognizer transcribes the result.
 * transcribe checks the file, picks the track and starts the decoder, then recognize loops,
 * feeding compressed samples in and draining decoded buffers out into Segments. Segments mixes
 * each frame to mono, fills a 20-second window, and when it is full recognizes up to the quietest
 * point of its last two seconds, carrying the remainder over; recognized pieces are joined with
 * spaces. Recordings are rejected above 16 MiB, longer than 5 minutes, without an audio track, or
 * when the decoder yields nothing for 15 seconds.
 */
package com.cyravan.termitchat;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;

import com.k2fsa.sherpa.onnx.OfflineModelConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OfflineStream;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

final class LocalVoiceTranscriber {
    /**
     * 16 MiB, that is 16,777,216 bytes, checked against the file size before any decoding.
     */
    static final int MAX_BYTES = 16 * 1024 * 1024;
    /**
     * Five minutes, enforced twice: against the track's declared duration and against the count of
     * decoded frames.
     */
    private static final int MAX_SECONDS = 300;
    // Length of the sample buffer recognized in one pass.
    private static final int WINDOW_SECONDS = 20;

    private LocalVoiceTranscriber() {}

    static String transcribe(File modelDir, File audio) throws IOException {
        // Checked first so oversized files are rejected without opening a decoder.
        if (audio.length() > MAX_BYTES) {
            throw new InvalidRecording("Аудиофайл больше 16 МБ.");
        }
        // Nested finally blocks release the decoder before the extractor, on success and on any
        // exception.
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(audio.getAbsolutePath());
            MediaFormat format = selectAudio(extractor);
            String mime = format.getString(MediaFormat.KEY_MIME);
            MediaCodec decoder = MediaCodec.createDecoderByType(mime);
            try {
                // No surface, crypto or encoder flag, so decoded audio comes back in ByteBuffers
                // read by recognize.
                decoder.configure(format, null, null, 0);
                decoder.start();
                return recognize(modelDir, decoder, extractor);
            } finally {
                decoder.release();
            }
        } finally {
            extractor.release();
        }
    }

    /**
     * Takes the first track whose MIME type starts with audio/, and selects it so readSampleData
     * returns only that track. Duration is in microseconds, so the limit is 300,000,000; a track
     * without a declared duration passes here and is limited by Segments instead.
     */
    private static MediaFormat selectAudio(MediaExtractor extractor) throws IOException {
        for (int i = 0; i < extractor.getTrackCount(); ++i) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                if (format.containsKey(MediaFormat.KEY_DURATION)
                        && format.getLong(MediaFormat.KEY_DURATION) > MAX_SECONDS * 1_000_000L) {
                    throw new InvalidRecording("Для расшифровки выберите запись до 5 минут.");
                }
                extractor.selectTrack(i);
                return format;
            }
        }
        throw new InvalidRecording("В файле нет звуковой дорожки.");
    }

    /**
     * Builds a NeMo-type model config from model.int8.onnx and tokens.txt in modelDir, using at
     * most four threads: eight cores give 4, two cores give 2.
     */
    private static OfflineRecognizer openRecognizer(File modelDir) {
        OfflineModelConfig model = new OfflineModelConfig();
        model.getNemo().setModel(new File(modelDir, "model.int8.onnx").getAbsolutePath());
        model.setTokens(new File(modelDir, "tokens.txt").getAbsolutePath());
        model.setNumThreads(Math.min(4, Runtime.getRuntime().availableProcessors()));
        OfflineRecognizerConfig config = new OfflineRecognizerConfig();
        config.setModelConfig(model);
        return new OfflineRecognizer(null, config);
    }

    private static String recognize(
            File modelDir, MediaCodec decoder, MediaExtractor extractor) throws IOException {
        // A new recognizer is opened for each transcription and released in the finally block
        // whatever happens.
        OfflineRecognizer recognizer = openRecognizer(modelDir);
        try {
            Segments segments = new Segments(recognizer);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            long started = SystemClock.elapsedRealtime();
            while (true) {
                // After end of stream has been queued, input stops and the loop only drains
                // output.
                if (!inputDone) inputDone = feedCodec(decoder, extractor);
                int event = decoder.dequeueOutputBuffer(info, 10_000);
                // The decoder reports its PCM format before the first data buffer, and Segments
                // needs it before it can accept samples.
                if (event == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    segments.configure(decoder.getOutputFormat());
                    continue;
                }
                // Other negative results, such as no output ready within the 10 ms wait, count
                // toward the timeout; because started is reset after each real buffer, the 15
                // seconds run from the last output, not from the start.
                if (event < 0) {
                    // Give up when the decoder produces no output for too long.
                    if (SystemClock.elapsedRealtime() - started > 15_000) {
                        throw new IOException("Не удалось прочитать аудиозапись.");
                    }
                    continue;
                }
                // The buffer is returned to the decoder even when accept throws.
                try {
                    if (info.size > 0) {
                        ByteBuffer output = decoder.getOutputBuffer(event);
                        if (output == null) throw new IOException("Не удалось прочитать аудиозапись.");
                        output.order(ByteOrder.LITTLE_ENDIAN);
                        // Restricts reading to the valid region, so Segments can consume exactly
                        // info.size bytes.
                        output.position(info.offset).limit(info.offset + info.size);
                        segments.accept(output);
                    }
                } finally {
                    decoder.releaseOutputBuffer(event, false);
                }
                // Checked after the buffer's data has been accepted, so the final samples are
                // included before finish recognizes the tail.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return segments.finish();
                }
                started = SystemClock.elapsedRealtime();
            }
        } finally {
            recognizer.release();
        }
    }

    /**
     * Returns true only once the end-of-stream marker has been queued. If no input buffer frees up
     * within 10 ms it returns false and the caller retries on the next loop; a negative
     * readSampleData means no samples remain, so an empty buffer is queued with the end flag.
     */
    private static boolean feedCodec(MediaCodec decoder, MediaExtractor extractor) throws IOException {
        int index = decoder.dequeueInputBuffer(10_000);
        if (index < 0) return false;
        ByteBuffer input = decoder.getInputBuffer(index);
        if (input == null) throw new IOException("Не удалось прочитать аудиозапись.");
        input.clear();
        int size = extractor.readSampleData(input, 0);
        if (size < 0) {
            decoder.queueInputBuffer(index, 0, 0, 0,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return true;
        }
        decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
        extractor.advance();
        return false;
    }

    /**
     * Marks recordings rejected for size, length or missing audio, so callers can tell them apart
     * from plain decoding failures, which are thrown as a base IOException.
     */
    static final class InvalidRecording extends IOException {
        InvalidRecording(String message) {
            super(message);
        }
    }

    /**
     * samples holds count mono values awaiting recognition; rate, channels and encoding come from
     * the latest decoder format; totalFrames counts every frame of the whole file.
     */
    private static final class Segments {
        private final OfflineRecognizer recognizer;
        private final StringBuilder text = new StringBuilder();
        private float[] samples;
        private int count;
        private int rate;
        private int channels;
        private int encoding;
        private long totalFrames;

        Segments(OfflineRecognizer recognizer) {
            this.recognizer = recognizer;
        }

        /**
         * Encoding defaults to 16-bit PCM when the key is absent. Channels and encoding may change
         * between format events, but the rate may not, because the window was sized for the first
         * rate: 16000 Hz gives 320,000 floats.
         */
        void configure(MediaFormat format) throws IOException {
            int newRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int newChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int newEncoding = format.containsKey(MediaFormat.KEY_PCM_ENCODING)
                    ? format.getInteger(MediaFormat.KEY_PCM_ENCODING)
                    : AudioFormat.ENCODING_PCM_16BIT;
            if (newRate < 8000 || newRate > 96_000 || newChannels < 1 || newChannels > 8
                    || (newEncoding != AudioFormat.ENCODING_PCM_16BIT
                    && newEncoding != AudioFormat.ENCODING_PCM_FLOAT)
                    || (rate != 0 && rate != newRate)) {
                throw new IOException("Не удалось прочитать формат звуковой дорожки.");
            }
            rate = newRate;
            channels = newChannels;
            encoding = newEncoding;
            if (samples == null) samples = new float[rate * WINDOW_SECONDS];
        }

        void accept(ByteBuffer input) throws IOException {
            // Data that arrives before any format event is rejected, since the layout is still
            // unknown.
            if (samples == null) {
                throw new IOException("Не удалось прочитать формат звуковой дорожки.");
            }
            boolean floatPcm = encoding == AudioFormat.ENCODING_PCM_FLOAT;
            // Bytes per frame: stereo 16-bit is 4, stereo float is 8.
            int frameBytes = channels * (floatPcm ? Float.BYTES : Short.BYTES);
            while (input.remaining() >= frameBytes) {
                // One second of slack over the limit; at 16000 Hz the 4,816,001st frame fails.
                if (++totalFrames > (long) rate * (MAX_SECONDS + 1)) {
                    throw new InvalidRecording("Для расшифровки выберите запись до 5 минут.");
                }
                float value = 0;
                for (int channel = 0; channel < channels; ++channel) {
                    // Averages all channels into one value; 16-bit samples are divided by 32768 so
                    // they fall in [-1, 1).
                    value += floatPcm
                            ? input.getFloat()
                            : input.getShort() / 32768.0f;
                }
                samples[count++] = value / channels;
                if (count == samples.length) {
                    // Recognize up to the quietest point of the last two seconds and keep the rest.
                    int cut = findSplit();
                    append(cut);
                    // The cut lies within the last two seconds, so at most two seconds are shifted
                    // to the front and the window has room again.
                    System.arraycopy(samples, cut, samples, 0, count - cut);
                    count -= cut;
                }
            }
            // A trailing partial frame is an error, because leftover bytes are not carried into
            // the next buffer.
            if (input.hasRemaining()) {
                throw new IOException("Аудиозапись содержит неполный звуковой кадр.");
            }
        }

        /**
         * Scans the last two seconds backward in 100 ms blocks and returns the middle of the block
         * with the lowest sum of squares; strict comparison keeps the later block on ties. At
         * 16000 Hz the blocks start at 318400 and go down to 288000, which is 20 blocks, and a
         * pick at 300800 returns 301600.
         */
        private int findSplit() {
            int minimum = samples.length - rate * 2;
            int frame = rate / 10;
            int split = samples.length - frame / 2;
            double lowest = Double.POSITIVE_INFINITY;
            for (int start = samples.length - frame; start >= minimum; start -= frame) {
                double energy = 0;
                for (int i = start; i < start + frame; ++i) energy += samples[i] * samples[i];
                if (energy < lowest) {
                    lowest = energy;
                    split = start + frame / 2;
                }
            }
            return split;
        }

        /**
         * Recognizes the first frames samples in a fresh stream and appends the trimmed text,
         * separated by one space; empty results add nothing and leave no double spaces.
         */
        private void append(int frames) {
            OfflineStream stream = recognizer.createStream();
            try {
                stream.acceptWaveform(Arrays.copyOf(samples, frames), rate);
                recognizer.decode(stream);
                String part = recognizer.getResult(stream).getText().trim();
                if (!part.isEmpty()) {
                    if (text.length() > 0) text.append(' ');
                    text.append(part);
                }
            } finally {
                stream.release();
            }
        }

        /**
         * Recognizes whatever is left in the window; a file with no recognized speech yields an
         * empty string.
         */
        String finish() {
            if (count > 0) append(count);
            return text.toString();
        }
    }
}
