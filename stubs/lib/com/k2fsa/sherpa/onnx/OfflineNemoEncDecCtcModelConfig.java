/* Stand-in for sherpa-onnx's NeMo CTC model config (not served). */
package com.k2fsa.sherpa.onnx;

public class OfflineNemoEncDecCtcModelConfig {
    private String model = "";

    public void setModel(String model) { this.model = model; }
    public String getModel() { return model; }
}
