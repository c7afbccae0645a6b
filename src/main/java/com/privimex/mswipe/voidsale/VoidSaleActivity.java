package com.privimex.mswipe.voidsale;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mivanor.wisepad.sdk.view.MSAARHandlerActivity;

/**
 * Voids a card sale through the SDK's own void flow, as an app that links the SDK in reaches it:
 * the handler, given the void action as the type and this screen's extras (username, password,
 * production, Amount, Last4digits), finds the sale, shows its details and voids it once the user
 * confirms. Its result goes back to the caller as it comes.
 */
public class VoidSaleActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent intent = new Intent(getIntent()).setClass(this, MSAARHandlerActivity.class).setType("mswipe.wisepad.sdk.VoidSaleAction");
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
        finish();
    }
}
