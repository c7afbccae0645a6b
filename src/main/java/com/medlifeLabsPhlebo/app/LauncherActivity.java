package com.medlifeLabsPhlebo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.privimex.mswipe.cardsale.MswipeCardSaleActivity;
import com.privimex.mswipe.deviceinfo.DeviceInfoActivity;
import com.privimex.mswipe.lasttransaction.LastTransactionActivity;
import com.privimex.mswipe.voidsale.VoidSaleActivity;

import java.util.TreeSet;

/**
 * The app's start: the user fills in the merchant's login and the sale, starts a screen with those
 * extras and sees the result it hands back.
 */
public class LauncherActivity extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher_view);
		for (int id : new int[] {R.id.launcher_BTN_cardsale, R.id.launcher_BTN_cashatpos, R.id.launcher_BTN_deviceinfo,
				R.id.launcher_BTN_lasttransaction, R.id.launcher_BTN_void}) {
			findViewById(id).setOnClickListener(this);
		}
	}

	private String field(int id) {
		return ((EditText) findViewById(id)).getText().toString();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent;
		if (id == R.id.launcher_BTN_cardsale || id == R.id.launcher_BTN_cashatpos) {
			intent = new Intent(this, MswipeCardSaleActivity.class);
			intent.putExtra("Amount", field(R.id.launcher_EDT_amount));
			intent.putExtra("cashAmount", field(R.id.launcher_EDT_cashamount));
			intent.putExtra("isSaleWithCash", id == R.id.launcher_BTN_cashatpos);
			intent.putExtra("MobileNumber", field(R.id.launcher_EDT_mobile));
			intent.putExtra("isSignatureRequired", ((CheckBox) findViewById(R.id.launcher_CHK_signature)).isChecked());
			// the printer settings, set as the SDK's handlers set them from their extras
			boolean print = ((CheckBox) findViewById(R.id.launcher_CHK_print)).isChecked();
			ApplicationData.getApplicationDataSharedInstance().setApplicationSharedpreferencesDelegate(this);
			AppPrefrences.setPrinterSupportRequired(print);
			AppPrefrences.setPrintSignatureRequired(print);
		} else if (id == R.id.launcher_BTN_deviceinfo) {
			intent = new Intent(this, DeviceInfoActivity.class);
		} else if (id == R.id.launcher_BTN_lasttransaction) {
			intent = new Intent(this, LastTransactionActivity.class);
		} else {
			intent = new Intent(this, VoidSaleActivity.class);
			intent.putExtra("Amount", field(R.id.launcher_EDT_amount));
			intent.putExtra("Last4digits", field(R.id.launcher_EDT_last4digits));
		}
		intent.putExtra("username", field(R.id.launcher_EDT_userid));
		intent.putExtra("password", field(R.id.launcher_EDT_password));
		intent.putExtra("production", false);
		startActivityForResult(intent, id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		StringBuilder text = new StringBuilder(((TextView) findViewById(requestCode)).getText())
				.append(resultCode == RESULT_OK ? ": ok" : ": cancelled");
		if (data != null && data.getExtras() != null) {
			for (String key : new TreeSet<>(data.getExtras().keySet())) {
				text.append('\n').append(key).append(": ").append(data.getExtras().get(key));
			}
		}
		((TextView) findViewById(R.id.launcher_TXT_result)).setText(text);
	}
}
