/*
 * Checks the commands the web page sends through the JavaScript prompt bridge and what the app
 * sends back. Commands go in through Harness.prompt, and direct answers come back as its return
 * value. Results from other activities come back as javascript: URLs loaded into the WebView,
 * which url() reads. tap() and doubleTap() build raw touch events to exercise the zoom switch.
 */
package org.android.BridgePal;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.webkit.JsResult;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class PageBridgeTest extends Harness {
	/**
	 * One touch at fixed coordinates lasting 50 ms; two taps 150 ms apart make the double tap,
	 * which zooms only after allowZoom is 1.
	 */
	void tap(long at) {
		b.wb.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
		b.wb.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	void doubleTap() {
		long t = SystemClock.uptimeMillis();
		tap(t);
		tap(t + 150);
	}

	@Test
	public void pageCommandsReachTheApp() {
		start();
		// vibrate answers an empty string and performs a virtual-key haptic on the WebView.
		assertEquals("", prompt("vibrate", ""));
		assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(b.wb).lastHapticFeedbackPerformed());
		doubleTap();
		assertFalse(b.zoomed);
		prompt("allowZoom", "1");
		doubleTap();
		assertTrue(b.zoomed);
		prompt("setTitle", "Table 3");
		assertEquals("Table 3", header());
		assertEquals("no", prompt("isBridgeSolverAvailable", ""));
		prompt("download", "");
		Intent apk = shadowOf(b).getNextStartedActivity();
		// download starts a view of the release APK under the current server's root.
		assertEquals(Uri.parse(ROOT + "release/BridgePal.apk"), apk.getData());
		boolean[] answered = new boolean[2];
		// An alert confirms its result on its own, while a confirm does so only after the positive
		// button.
		b.wbc.onJsAlert(b.wb, ROOT, "Board saved", new JsResult(r -> answered[0] = r.getResult()));
		assertEquals("Board saved", message());
		assertTrue(answered[0]);
		b.wbc.onJsConfirm(b.wb, ROOT, "Clear the board ?", new JsResult(r -> answered[1] = r.getResult()));
		assertEquals("Clear the board ?", message());
		press(BUTTON_POSITIVE);
		assertTrue(answered[1]);
	}

	@Test
	public void alertSplitsTitleAndUnknownCommandsAreRefused() {
		start();
		prompt("displayAlert", "Board 4|Check the lead");
		assertEquals("Board 4", shadowOf(dialog()).getTitle().toString());
		assertEquals("Check the lead", message());
		// Without a bar the title is empty; with one, the part before it is the title and the rest
		// is the message.
		prompt("displayAlert", "No title");
		assertEquals("", shadowOf(dialog()).getTitle().toString());
		assertEquals("No title", message());
		prompt("displayAlert", "Lead|Q");
		assertEquals("Q", message());
		// allTravellerLeadsTricks is accepted with an empty answer, while format gets "Function
		// Not Supported".
		assertEquals("", prompt("allTravellerLeadsTricks", "x"));
		assertEquals("Function Not Supported", prompt("format", "c:"));
	}

	@Test
	public void solverStartsAndItsHandDetailsReturnEscaped() {
		start();
		prompt("playHand", "N:AKQ");
		IntentForResult solver = shadowOf(b).getNextStartedActivityForResult();
		// playHand starts the solver for a result with request code 2, passing the hand, a play
		// command and forced landscape.
		assertEquals(2, solver.requestCode);
		assertEquals("uk.co.jgoacher.DDummy.DDummy", solver.intent.getComponent().getClassName());
		assertEquals("N:AKQ", solver.intent.getStringExtra("hand"));
		assertEquals("play", solver.intent.getStringExtra("command"));
		assertTrue(solver.intent.getBooleanExtra("forceLandscape", false));
		// The returned details hold quotes, a backslash and a newline; quotes and the backslash
		// each get a backslash and the newline becomes \n, so the JavaScript string literal stays
		// whole.
		shadowOf(b).receiveResult(solver.intent, Activity.RESULT_OK, new Intent().putExtra("handDetails", "say \"hi\"\\\nnow"));
		assertEquals("javascript:processNewInfo(\"say \\\"hi\\\"\\\\\\nnow\");", url());
	}

	@Test
	public void dealerStartsWhenInstalledAndItsResultReturns() {
		start();
		// Without the dealer package installed the command answers "Not Available"; once it is
		// installed, the ~-separated parameter is split into board, deal and reader flag, and the
		// dealer starts with code 6.
		assertEquals("Not Available", prompt("BridgeDealer", "3~AKQ"));
		PackageInfo dealer = new PackageInfo();
		dealer.packageName = "uk.co.jgoacher.iDealer";
		dealer.applicationInfo = new ApplicationInfo();
		dealer.applicationInfo.packageName = dealer.packageName;
		shadowOf(b.getPackageManager()).installPackage(dealer);
		assertEquals("", prompt("BridgeDealer", "3~AKQ~true"));
		IntentForResult deal = shadowOf(b).getNextStartedActivityForResult();
		assertEquals(6, deal.requestCode);
		assertEquals("3", deal.intent.getStringExtra("board"));
		assertEquals("AKQ", deal.intent.getStringExtra("deal"));
		assertTrue(deal.intent.getBooleanExtra("readerMode", false));
		// Each row gives DealResult, the board extra and the expected script: 0 with a board loads
		// it with its quote escaped, 0 without one records success, and -1 and 2 map to
		// reportDealFailed with -1 and 1.
		String[][] results = {{"0", "it's", "javascript:loadHandFromBridgeDealer('it\\'s');"}, {"0", null, "javascript:recordSuccessfulDeal();"},
				{"-1", null, "javascript:reportDealFailed(-1);"}, {"2", null, "javascript:reportDealFailed(1);"}};
		for (String[] r : results) {
			shadowOf(b).receiveResult(deal.intent, Activity.RESULT_OK, new Intent().putExtra("DealResult", Integer.parseInt(r[0])).putExtra("board", r[1]));
			assertEquals(r[2], url());
		}
	}
}
