/*
 * Runs the whole start flow as one JUnit test from a main method, printing the title and visible
 * texts of each screen and the answer given, then draws the home screen to a PNG. Native graphics
 * mode makes the drawn bitmap hold real pixels.
 */
package com.cynotor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the server replacement and the app as a user would, prints what each screen shows and
 * saves the home screen as target/screen.png (the README's start command).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHarness {

	public static void main(String[] args) {
		// Set before JUnitCore starts the Robolectric runner, which reads this property.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = new JUnitCore().run(StartApp.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		// Failure traces are printed first; the exit status is 0 only when the test passed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		start();
		waitFor(() -> shown(R.id.login));
		print("Mailing list", "answered No");
		click(R.id.cancel);
		waitFor(() -> shown(R.id.promopopupContainer));
		print("Promo", "closed with OK");
		click(R.id.mbButton);
		message();
		print("Bluetooth", "answered OK");
		answerMessage();
		list();
		// Waits until the list has been laid out, so the drawn screen is not empty.
		waitFor(() -> activity.findViewById(android.R.id.list).getHeight() > 0);
		print("Home", null);
		
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size; the target folder must already exist, or
		// FileOutputStream throws.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality value of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/screen.png");
	}

	private void print(String screen, String answer) {
		System.out.println("== " + screen + " (title: " + activity.getTitle() + ")");
		printTexts(activity.getWindow().getDecorView());
		// A null answer prints no arrow line.
		if(answer != null) System.out.println("   -> " + answer);
	}

	private static void printTexts(View view) {
		// Walks the views depth-first and prints only TextViews that are shown and not empty.
		if(view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		// The instanceof test in the loop condition ends the loop at once for views that are not
		// groups.
		for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
