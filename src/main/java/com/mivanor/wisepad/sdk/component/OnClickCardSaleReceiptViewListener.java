package com.mivanor.wisepad.sdk.component;

import android.view.View;

/**
 * Told when the clear or submit action of a receipt view is clicked.
 */
public interface OnClickCardSaleReceiptViewListener {

	void onClickClear(View view);

	void onClickSubmit(View view);
}
