package com.medlifeLabsPhlebo.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gateway.PaymentGateway;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here (README): the gateway stand-in on 127.0.0.1, a phone with a paired WisePad
 * under Robolectric, the launcher opened on it; prints what the screen holds and writes
 * target/launcher.png. Run: mvn -B -q test -Dtest=LauncherStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {
	@Test
	public void start() throws Exception {
		PaymentGateway gateway = PaymentGateway.start(0);
		AppHost.phone(gateway.getPort());
		View screen = Robolectric.buildActivity(LauncherActivity.class).setup().get().getWindow().getDecorView();
		show(screen);
		Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(png));
		try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/launcher.png (" + png.getWidth() + "x" + png.getHeight() + "), gateway on 127.0.0.1:" + gateway.getPort());
		gateway.stop();
	}

	static void show(View view) {
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println(view.getClass().getSimpleName() + ": " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				show(((ViewGroup) view).getChildAt(i));
		}
	}
}
