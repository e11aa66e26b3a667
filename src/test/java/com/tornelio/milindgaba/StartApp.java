/*
 * Launches one activity, chosen by the "screen" system property, through its full lifecycle. It
 * then lets the main looper run for 3 s so services and background lookups can update the views.
 * Finally it walks the decor view tree, printing the visible text, and draws the tree into a PNG.
 */
package com.tornelio.milindgaba;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric from a launcher screen (-Dscreen=Audio379931, Audio379932 or
 * Audio380247), with the stand-in media server up. It prints the screen's text and saves a
 * screenshot as target/screen-<screen>.png. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		MediaServer.start();
		String screen = System.getProperty("screen", "Audio379931");
		Class<? extends Activity> screenClass =
				(Class<? extends Activity>) Class.forName("com.tornelio.milindgaba." + screen);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), screenClass);
		// setup takes the activity through create, start, resume and visible, so the views are
		// laid out before drawing.
		Activity activity = Robolectric.buildActivity(screenClass, launch).setup().get();
		ServiceHost.idleFor(3000);

		View root = activity.getWindow().getDecorView();
		System.out.println("== " + screen + ": " + activity.getTitle());
		print(root);
		// The bitmap takes the decor view's laid-out size; a zero width or height makes
		// createBitmap throw. Real pixels come from the NATIVE graphics mode set on the class.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist
		// or the stream fails to open.
		File file = new File("target/screen-" + screen + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + file.getAbsolutePath());
	}

	private static void print(View view) {
		// A view that is invisible or gone is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Non-empty text wins over a content description, which is printed in brackets. Children
		// of a visible group are always visited.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view.getContentDescription() != null) {
			System.out.println("  [" + view.getContentDescription() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
