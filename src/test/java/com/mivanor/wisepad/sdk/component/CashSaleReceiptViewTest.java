/*
 * Checks how the cash and card receipt views draw and how they pass their background on. The tests
 * run under Robolectric with native graphics, so drawing makes real pixels. One test draws the
 * cash view before and after sale data is set and compares the two bitmaps. The other builds both
 * views from a made-up attribute set and checks that the first child takes the background, both
 * from the attributes and from a later setBackground call.
 */
package com.mivanor.wisepad.sdk.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.mivanor.wisepad.sdk.MSWisepadControllerTest;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The receipt views as a layout declares them and as their screen fills them in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CashSaleReceiptViewTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Draws whatever MSWisepadControllerTest.laidOut returns into a fixed 480 by 800 ARGB bitmap.
	 * Each call uses the same size, so sameAs compares two images of the same shape.
	 */
	private static Bitmap drawn(View view) {
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		MSWisepadControllerTest.laidOut(view).draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void receiptShowsTheSaleSetAfterLayout() {
		CashSaleReceiptView view = new CashSaleReceiptView(context);
		// The empty view is drawn first, so the assertion proves that the sale fields changed the
		// drawing, not just that something was drawn.
		Bitmap before = drawn(view);
		CashSaleResponseData sale = new CashSaleResponseData();
		sale.setInvoiceNo("004711");
		sale.setTrxAmount("250.00");
		// The data is set after the view has already been drawn once, so it must repaint from
		// state that arrives after layout.
		view.setCashSaleResponseData(sale, "INR.");
		assertFalse(before.sameAs(drawn(view)));
	}

	@Test
	public void layoutAttributesAndALaterBackgroundReachTheInnerLayout() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.actionbuttons_enable, "true")
				.addAttribute(android.R.attr.background, "#FF0000")
				.build();
		CashSaleReceiptView cash = new CashSaleReceiptView(context, attrs);
		ViewGroup inner = (ViewGroup) cash.getChildAt(0);
		// receipt, signature pad and the Clear/Submit bar
		assertEquals(3, inner.getChildCount());
		// The "#FF0000" attribute resolves to Color.RED. The cast throws ClassCastException if the
		// inner background is any drawable other than a ColorDrawable.
		assertEquals(Color.RED, ((ColorDrawable) inner.getBackground()).getColor());
		ColorDrawable green = new ColorDrawable(Color.GREEN);
		cash.setBackground(green);
		// assertSame, not equality: the very instance handed to the outer view must be the inner
		// one's background.
		assertSame(green, inner.getBackground());
		// The same attribute set is applied to the card receipt view, which must pass the
		// background to its first child in the same way.
		CardSaleReceiptView card = new CardSaleReceiptView(context, attrs);
		assertEquals(Color.RED, ((ColorDrawable) card.getChildAt(0).getBackground()).getColor());
	}
}
