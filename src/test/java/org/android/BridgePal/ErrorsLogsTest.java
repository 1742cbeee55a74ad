/*
 * Checks how BridgePal reacts when the WebView cannot reach the PC, and what it writes to its log
 * files. Each test calls start() from Harness, sets the Wi-Fi state with wifi() and injects a load
 * failure with fail(). It then reads the outcome through url(), prompt() or the message on the
 * activity. Log and stack-trace files are found in logDir() by the "ID-<installation id>_" prefix,
 * so the tests and the app must agree on that naming. The upload test runs an HTTP server on a
 * loopback port and holds its replies on a latch.
 */
package org.android.BridgePal;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class ErrorsLogsTest extends Harness {
	/**
	 * Asset page the app is expected to load after a failure; comparing url() against it shows
	 * whether the error page was reached.
	 */
	static final String ERROR_PAGE = "file:///android_asset/www/error.html";

	/**
	 * Sets what WifiManager reports as switched on and what ConnectivityManager reports for the
	 * Wi-Fi network; (false, false) is off, (true, false) is on but unconnected, and (true, true)
	 * is connected, and the tests expect a different message for each.
	 */
	void wifi(boolean enabled, boolean connected) {
		((WifiManager) actx.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(enabled);
		shadowOf((ConnectivityManager) actx.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	/**
	 * Feeds a load error for the PC page straight into the WebViewClient the activity installed,
	 * as the WebView would, then runs the main looper so any load or dialog the handler posts has
	 * happened before the caller asserts.
	 */
	void fail(int code) {
		shadowOf(b.wb).getWebViewClient().onReceivedError(b.wb, code, "refused", ROOT + "BridgePal.php");
		idle();
	}

	/**
	 * SSID as the shadow WifiManager reports it; the expected messages embed this value, so they
	 * hold whatever Robolectric's default is.
	 */
	String ssid() {
		return ((WifiManager) actx.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
	}

	/**
	 * Files in the log folder with this installation's prefix and the given ending, such as ".txt"
	 * for activity logs or ".stacktrace" for crash dumps; files under other prefixes are skipped.
	 */
	File[] logs(String end) {
		String start = "ID-" + Installation.id(actx) + "_";
		return logDir().listFiles((d, n) -> n.startsWith(start) && n.endsWith(end));
	}

	@Test
	public void loadErrorShowsTheErrorPageWithItsMessage() throws Exception {
		start();
		wifi(true, true);
		fail(WebViewClient.ERROR_CONNECT);
		assertEquals(ERROR_PAGE, url());
		String page;
		try (InputStream in = actx.getAssets().open("www/error.html")) {
			page = new String(in.readAllBytes());
		}
		// Collects the command names error.html passes to prompt(), in page order, so a page that
		// drops or renames a command the app answers fails here.
		List<String> calls = new ArrayList<>();
		Matcher m = Pattern.compile("prompt\\('(\\w+)'").matcher(page);
		while (m.find())
			calls.add(m.group(1));
		assertEquals(List.of("refresh", "getError", "getFailedUrl"), calls);
		assertEquals("Currently connected to '" + ssid() + "' wi-fi network but could not communicate with BridgePal PC. Please try later.",
				prompt("getError", ""));
		assertTrue(actx.inErrorPage);
		assertEquals(ROOT + "BridgePal.php", prompt("getFailedUrl", ""));
		// Loads the error page itself first, so the check after refresh shows that refresh goes
		// back to the URL that failed and not to the current one.
		b.wb.loadUrl(ERROR_PAGE);
		prompt("refresh", "");
		assertEquals(ROOT + "BridgePal.php", url());
	}

	@Test
	public void errorMessageFollowsTheWifiState() {
		start();
		wifi(false, false);
		fail(WebViewClient.ERROR_CONNECT);
		assertEquals("Wi-Fi is not switched on. Please enable Wi-Fi on your phone, wait a few seconds, and then refresh the page", b.errorMessage);
		wifi(true, false);
		fail(WebViewClient.ERROR_CONNECT);
		// Only the prefix is fixed for the unconnected case; the status text after the SSID is not
		// pinned down.
		assertTrue(b.errorMessage, b.errorMessage.startsWith("Not connected to BridgePal Wi-Fi Network. Current Wifi Status: " + ssid() + " "));
		wifi(true, true);
		fail(WebViewClient.ERROR_UNKNOWN);
		assertEquals("Currently connected to '" + ssid() + "' wi-fi network but received error code  " + WebViewClient.ERROR_UNKNOWN
				+ " (refused) from BridgePal PC. Please retry.", b.errorMessage);
	}

	@Test
	public void wifiConnectRequestsTheErrorPageAgainOnce() throws Exception {
		start();
		// Replays the network-state broadcast. After the first failure, whose message was fetched
		// with getError, a broadcast reloads the PC page. After the second failure, with no
		// getError call, the broadcast leaves the error page as the last load.
		Intent change = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		wifi(false, false);
		actx.sendBroadcast(change);
		idle();
		wifi(true, true);
		actx.sendBroadcast(change);
		assertEquals(ROOT + "BridgePal.php", url());
		fail(WebViewClient.ERROR_CONNECT);
		prompt("getError", "");
		actx.sendBroadcast(change);
		assertEquals(ROOT + "BridgePal.php", url());
		fail(WebViewClient.ERROR_CONNECT);
		actx.sendBroadcast(change);
		assertEquals(ERROR_PAGE, url());
		// Both Wi-Fi states reached in the test must appear in the activity log, each as a
		// comma-prefixed line ending in CRLF.
		String log = read(actx.logf);
		assertTrue(log.contains(",**** Wireless is disabled\r\n"));
		assertTrue(log.contains(",**** Currently connected to '" + ssid() + "\r\n"));
	}

	@Test
	public void crashLeavesAStackTraceAndReachesThePreviousHandler() throws Exception {
		// The default handler is swapped for a recorder and restored in finally; start() is
		// expected to install the app's own handler, which must pass the throwable on to this
		// recorder.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] seen = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen[0] = e);
		try {
			start();
			RuntimeException boom = new RuntimeException("boom");
			Thread crash = new Thread(() -> {
				throw boom;
			});
			crash.start();
			// join lets the handler finish before the assertions run; exactly one .stacktrace file
			// for this id must then exist, beginning with the exception's toString.
			crash.join();
			assertSame(boom, seen[0]);
			File[] traces = logs(".stacktrace");
			assertEquals(1, traces.length);
			assertTrue(read(traces[0]).startsWith("java.lang.RuntimeException: boom"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void lifecycleAndLoadTimesAreLoggedAndOldLogsPurged() throws Exception {
		// Files aged 8 days with a .txt or .stacktrace ending are expected to be deleted at start,
		// while an 8-day .dat file and a 6-day .txt file stay; so the purge age lies between 6 and
		// 8 days and covers only those two endings.
		File oldLog = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "old.txt");
		File oldTrace = new File(oldLog.getParentFile(), "old.stacktrace");
		File oldOther = new File(oldLog.getParentFile(), "old.dat");
		File newLog = new File(oldLog.getParentFile(), "new.txt");
		for (File f : new File[] {oldLog, oldTrace, oldOther, newLog}) {
			f.createNewFile();
			f.setLastModified(f == newLog ? System.currentTimeMillis() - 6 * 86400000L : System.currentTimeMillis() - 8 * 86400000L);
		}
		start();
		assertFalse(oldLog.exists());
		assertFalse(oldTrace.exists());
		assertTrue(oldOther.exists());
		assertTrue(newLog.exists());
		// A finished load is expected to log a number followed by the URL; pause() then adds the
		// onPause entry.
		shadowOf(b.wb).getWebViewClient().onPageFinished(b.wb, ROOT + "BridgePal.php");
		idle();
		ctl.pause();
		File[] logs = logs(".txt");
		assertEquals(1, logs.length);
		String log = read(logs[0]);
		for (String step : new String[] {"onCreate called without bundle", "onStart called", "onResume called", "onPause called"})
			assertTrue(step, log.contains("," + step + "\r\n"));
		assertTrue(Pattern.compile(",\\d+," + Pattern.quote(ROOT + "BridgePal.php") + "\r\n").matcher(log).find());
	}

	@Test
	public void uploadPostsEachLogAndCountsTheAcceptedOnes() throws Exception {
		// Records each request as path plus decoded body. The latch holds every reply until the
		// test releases it, so the dialog can be checked while the uploads are pending. Only
		// /log_upload.php gets 200, so one of the two files counts as accepted.
		List<String> posted = new ArrayList<>();
		CountDownLatch answer = new CountDownLatch(1);
		HttpServer pc = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		pc.createContext("/", ex -> {
			posted.add(ex.getRequestURI().getPath() + "?" + URLDecoder.decode(new String(ex.getRequestBody().readAllBytes()), "UTF-8"));
			try {
				answer.await(3, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/log_upload.php") ? 200 : 500, -1);
			ex.close();
		});
		pc.start();
		try {
			start();
			// A stack trace under another prefix is still posted, and together with this
			// installation's own .txt log it makes two files.
			Files.writeString(new File(logDir(), "ID-x_1.stacktrace").toPath(), "trace");
			// Adds the loopback server as entry 1 and makes it active, so the upload goes there
			// and the dialog names "Here".
			TargetListFile.addOrUpdateServer("Here", "127.0.0.1:" + pc.getAddress().getPort(), actx);
			TargetListFile.updateUrlIndex(1, actx);
			menu(R.id.uploadLogs);
			assertEquals("Logs will be uploaded to Here", message());
			press(BUTTON_POSITIVE);
			// The screen is free while the PC has yet to answer
			assertEquals("Logs will be uploaded to Here", message());
			answer.countDown();
			// Polls up to 100 times at 50 ms, about five seconds, until the result message
			// replaces the "Logs will be uploaded" one.
			for (int i = 0; i < 100 && message().startsWith("Logs"); i++)
				Thread.sleep(50);
			assertEquals("1 of 2 log files uploaded successfully", message());
			// Requests can arrive in either order, so they are sorted; "/error_upload" sorts
			// before "/log_upload".
			posted.sort(null);
			assertEquals("/error_upload.php?filename=ID-x_1.stacktrace&stacktrace=trace\r\n", posted.get(0));
			assertTrue(posted.get(1), posted.get(1).startsWith("/log_upload.php?filename=" + logs(".txt")[0].getName() + "&log="));
			assertTrue(posted.get(1).contains(",onResume called\r\n"));
		} finally {
			pc.stop(0);
		}
	}
}
