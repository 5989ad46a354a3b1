/*
 * Runs the app as at launch against the test server. It opens the guide, moves to its last page
 * and clicks whatever there has a click listener, then starts the main screen from the intent that
 * click produced. After letting network answers arrive, it prints each visible screen's texts and
 * writes a PNG of it under target/.
 */
package com.dorrotix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrotix.mobile.welcome.Whatsnews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (README): runs the backend replacement, starts the launcher activity as Android would,
 * follows the app from the guide pages into MainActivity, lets the network answers arrive, prints the
 * texts on screen and writes target/start-*.png. Not a *Test, so `mvn test` doesn't run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("backend replacement at " + AppTestSupport.server().baseUrl());
		// visible() attaches the window so views are laid out and have sizes to draw.
		Whatsnews launcher = Robolectric.buildActivity(Whatsnews.class).setup().visible().get();
		show("guide", launcher);
		// the guide's last page leads into the app
		ViewPager pager = (ViewPager) launcher.findViewById(R.id.whatsnew_viewpager);
		// false jumps straight to the last page, with no scroll animation to wait for.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		shadowOf(Looper.getMainLooper()).idle();
		// The click target is not looked up by id; every page child with a listener is clicked.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).hasOnClickListeners()) {
				pager.getChildAt(i).performClick();
			}
		}
		Intent next = shadowOf(launcher).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
		// A condition that is never true makes waitFor simply idle the looper for 4 s while
		// answers come in; its false result is ignored.
		AppTestSupport.waitFor(() -> false, 4000);
		// idleFor moves the looper clock forward, so messages posted with a delay also run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		show("main", main);
	}

	private static void show(String name, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + " ==");
		printTexts(root);
		// A root not yet laid out has zero width or height, and createBitmap rejects zero sizes,
		// so each side is at least 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/start-" + name + ".png");
		// Creates target/ if absent, so the file can be opened.
		out.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("screenshot: " + out.getAbsolutePath());
	}

	private static void printTexts(View v) {
		// An invisible or gone view is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
