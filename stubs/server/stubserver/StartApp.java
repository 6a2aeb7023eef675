// Stand-in for a phone, the app's host: starts the manifest's launcher activity (with MyApplication) under Robolectric against the stub server, prints the first screen's texts and saves target/start-screen.png.
package stubserver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Not a test: run by README's start command (surefire's default includes leave it out). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		StubServer.start();
		// the native graphics runtime looks up its java.nio classes on first use: do that on this thread,
		// as a lookup from the image loader's background threads can fail and abort the JVM
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		View root = activity.getWindow().getDecorView();
		// loaded: the progress box is gone, the banner has its pages and no image is still loading
		for (int i = 0; i < 500 && !loaded(root); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		List<View> views = new ArrayList<View>();
		walk(root, views);
		System.out.println("== " + cls.getName());
		for (View v : views)
			if (v instanceof TextView && v.getGlobalVisibleRect(new Rect()) && ((TextView) v).getText().length() > 0)
				System.out.println(((TextView) v).getText());
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: target/start-screen.png");
	}

	private static boolean loaded(View root) {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
			return false;
		List<View> views = new ArrayList<View>();
		walk(root, views);
		boolean pages = false;
		for (View v : views) {
			if (v instanceof ProgressBar && v.isShown())
				return false;
			pages |= v instanceof ViewPager && ((ViewPager) v).getChildCount() > 0;
		}
		return pages;
	}

	private static void walk(View v, List<View> out) {
		out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				walk(((ViewGroup) v).getChildAt(i), out);
	}
}
