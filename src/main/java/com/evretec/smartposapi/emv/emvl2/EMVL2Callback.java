package com.evretec.smartposapi.emv.emvl2;

import android.os.Bundle;

/**
 * How EMVL2 reports each step of a transaction: code is one of EMVL2's CALLBACKRESULT_CODE_*
 * values, bundle carries that step's KEY_* values.
 */
public interface EMVL2Callback {
    void callback(int code, Bundle bundle);
}
