/* Stand-in for sherpa-onnx's OfflineModelConfig (not served): the model files and threads. */
package com.k2fsa.sherpa.onnx;

/**
 * Keeps only NeMo CTC, tokens and threads; sherpa-onnx offers more.
 */
public class OfflineModelConfig {
    private final OfflineNemoEncDecCtcModelConfig nemo = new OfflineNemoEncDecCtcModelConfig();
    private String tokens = "";
    private int numThreads = 1;

    public OfflineNemoEncDecCtcModelConfig getNemo() { return nemo; }
    public void setTokens(String tokens) { this.tokens = tokens; }
    public String getTokens() { return tokens; }
    public void setNumThreads(int numThreads) { this.numThreads = numThreads; }
    public int getNumThreads() { return numThreads; }
}
