package com.evretec.smartposapi.barcode.camera;

import com.evretec.smartposapi.barcode.DecodeResult;

/**
 * Handed to CameraManager.init by the caller: receives each decoded code and the dark-preview check.
 */
public interface SmartDecodeListener {

    void onSuccess(DecodeResult result);

    void onSuccess(String text);

    void isDarkPreview(boolean dark);
}
