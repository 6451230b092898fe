/*
 * Stand-in for sherpa-onnx's OfflineRecognizer (not served, and the real one needs its native
 * library): it checks the model files as the real one does, but instead of words it writes one
 * marker per voiced stretch of the waveform, with its length in seconds; silence gives nothing.
 */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.File;
import java.util.Locale;

public class OfflineRecognizer {
    /** 10 ms frames whose RMS reaches this level count as voiced. */
    private static final double VOICED_RMS = 0.02;

    public OfflineRecognizer(AssetManager assetManager, OfflineRecognizerConfig config) {
        OfflineModelConfig model = config.getModelConfig();
        for (String path : new String[] {model.getNemo().getModel(), model.getTokens()}) {
            if (!new File(path).isFile()) {
                throw new IllegalArgumentException("model file is missing: " + path);
            }
        }
    }

    public OfflineStream createStream() {
        return new OfflineStream();
    }

    public void decode(OfflineStream stream) {
        int frame = Math.max(1, stream.sampleRate / 100);
        StringBuilder text = new StringBuilder();
        int voiced = 0;
        for (int start = 0; start < stream.samples.length; start += frame) {
            double energy = 0;
            int end = Math.min(stream.samples.length, start + frame);
            for (int i = start; i < end; i++) energy += stream.samples[i] * stream.samples[i];
            if (Math.sqrt(energy / (end - start)) >= VOICED_RMS) voiced++;
            else voiced = mark(text, voiced);
        }
        mark(text, voiced);
        stream.text = text.toString();
    }

    private static int mark(StringBuilder text, int frames) {
        if (frames == 0) return 0;
        if (text.length() > 0) text.append(' ');
        text.append(String.format(Locale.ROOT, "[речь %.2f с]", frames / 100.0));
        return 0;
    }

    public OfflineRecognizerResult getResult(OfflineStream stream) {
        return new OfflineRecognizerResult(stream.text);
    }

    public void release() {
    }
}
