/* Stand-in for sherpa-onnx's OfflineRecognizerConfig (not served). */
package com.k2fsa.sherpa.onnx;

/**
 * Holds only the model config, unlike sherpa-onnx's fuller config.
 */
public class OfflineRecognizerConfig {
    private OfflineModelConfig modelConfig = new OfflineModelConfig();

    public void setModelConfig(OfflineModelConfig modelConfig) { this.modelConfig = modelConfig; }
    public OfflineModelConfig getModelConfig() { return modelConfig; }
}
