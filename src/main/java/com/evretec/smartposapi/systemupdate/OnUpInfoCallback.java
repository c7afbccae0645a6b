package com.evretec.smartposapi.systemupdate;

import java.util.List;

/**
 * What upTermInfos reports once the terminal's information went to the server: the updates
 * waiting, whether the network is mobile, and the estimated time in seconds.
 */
public interface OnUpInfoCallback {
    void onError(String code, String message);

    void onUpEnd(boolean needUpdate, List<UpdateAppInfo> updateAppInfos, boolean isMobileNet, int estimatedTime);
}
