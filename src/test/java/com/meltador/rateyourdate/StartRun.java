package com.meltador.rateyourdate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvobex.controller.ValvobexHelper;
import com.valvobex.general.ValvobexConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.twitter.TwitterServer;
import standin.valvobex.ValvobexServer;

/**
 * The start run (README): starts the app as the launcher does, against the stand-in server, prints
 * the texts the first screen shows and writes target/start-screen.png. Surefire's plain run takes
 * only *Test classes, so it runs only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

	/**
	 * The activity of the manifest's launcher intent, created, started and resumed.
	 */
	static Activity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The manifest's MAIN/LAUNCHER activity. A manifest without one gives null, and the next
		// line then throws.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start, resume and visible, as the launcher
		// would.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void start() throws Exception {
		// Servers are up and addresses set before launch, because the SDK calls out while the
		// first screen starts.
		TwitterServer.start();
		ValvobexServer server = ValvobexServer.start();
		ValvobexHelper.setServerAddress(server.address());
		ValvobexConstants.setFacebookGraphAddress(server.facebookGraphAddress());
		Activity screen = launch();
		// The SDK's first replies arrive on its own threads and are handed to the main thread.
		for (int i = 0; i < 10; i++) {
			// This is a fixed wait of ten 200 ms rounds, not a condition: a reply slower than
			// about 2 s is not on the screen.
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View decor = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		printTexts(decor);
		// A decor that is not laid out has width or height 0, and createBitmap then throws.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, whose target directory must already
		// exist.
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start-screen.png");
	}

	private static void printTexts(View view) {
		// Hidden views and everything under them are left out.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
