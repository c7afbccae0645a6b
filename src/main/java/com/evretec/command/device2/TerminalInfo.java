package com.evretec.command.device2;

/**
 * The terminal's model type (1 X990, 2 P990, 3 H6, 4 I80, 5 X970) and its co-processor's
 * application version number, read from the device information.
 */
public class TerminalInfo {
    private int modelType;
    private int modelVersion;

    public int getModelType() { return modelType; }
    public void setModelType(int modelType) { this.modelType = modelType; }
    public int getModelVersion() { return modelVersion; }
    public void setVersionCode(int versionCode) { this.modelVersion = versionCode; }
}
