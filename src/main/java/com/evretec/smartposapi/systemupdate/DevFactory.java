package com.evretec.smartposapi.systemupdate;

import android.content.Context;
import android.os.SystemProperties;

/**
 * The terminal's identity as the management server knows it.
 */
public class DevFactory {
    public static IBaseSysDev getIBaseSysDev(Context context) {
        return new IBaseSysDev();
    }

    public static class IBaseSysDev {
        /** The system's serial number. */
        public String getTmSerialNum(Context context) {
            return SystemProperties.get("ro.serialno", "");
        }

        /** The device's serial number. */
        public String getBandNum() {
            return SystemProperties.get("ro.boot.serialno", "");
        }
    }
}
