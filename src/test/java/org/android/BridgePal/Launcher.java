/*
 * Resolves the launcher activity from the manifest and builds it with the MAIN intent. It then
 * runs the main looper every 200 ms, up to 40 times (about eight seconds), until the WebView's
 * last URL differs from the first. Finally it prints the header and the page and asserts nothing.
 */
package org.android.BridgePal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The app's start under Robolectric (not a test): builds the LAUNCHER activity, waits a few seconds
// for the PC's address broadcast, and prints what the user sees.
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
		ResolveInfo launcher = ctx.getPackageManager().resolveActivity(main, 0);
		main.setClassName(ctx, launcher.activityInfo.name);
		// The class comes from the manifest's name, so the unchecked cast holds only if that class
		// is an Activity.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
		Activity act = Robolectric.buildActivity(cls, main).setup().get();
		WebView wb = act.findViewById(R.id.WebView02);
		String first = shadowOf(wb).getLastLoadedUrl();
		for (int i = 0; i < 40 && first.equals(shadowOf(wb).getLastLoadedUrl()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(200);
		}
		// One more idle applies work posted after the loop's last check.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Header: " + ((TextView) act.findViewById(R.id.ddfillLine)).getText());
		System.out.println("Page:   " + shadowOf(wb).getLastLoadedUrl());
	}
}
