/* Stand-in for sherpa-onnx's OfflineStream (not served): the samples of one recognition. */
package com.k2fsa.sherpa.onnx;

public class OfflineStream {
    float[] samples = new float[0];
    int sampleRate;
    String text = "";

    public void acceptWaveform(float[] samples, int sampleRate) {
        this.samples = samples;
        this.sampleRate = sampleRate;
    }

    public void release() {
        samples = null;
    }
}
