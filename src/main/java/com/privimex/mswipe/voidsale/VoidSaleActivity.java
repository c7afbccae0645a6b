package com.privimex.mswipe.voidsale;

import android.app.Activity;

/**
 * It declares no members, so it behaves exactly as a plain Activity.
 */
public class VoidSaleActivity extends Activity
{
}
