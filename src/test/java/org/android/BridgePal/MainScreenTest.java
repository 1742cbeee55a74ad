/*
 * Drives the main screen through Harness: start-up files and state, the three-dots menu, keys,
 * recreation, password-guarded options and the info dialogs. Many checks read the Options and
 * TargetList files in the files folder, whose line layouts the assertions fix. Others compare
 * fields on the app object that the activity changes.
 */
package org.android.BridgePal;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWifiInfo;

public class MainScreenTest extends Harness {
	@Test
	public void startLoadsTheActiveServersPage() throws Exception {
		start();
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler);
		assertTrue(new File(actx.getFilesDir(), "Options").exists());
		// A first start writes one default entry, BridgePal at ROOT, after two leading number
		// lines.
		assertEquals("1\n0\nBridgePal\n" + ROOT + "\n", read(new File(actx.getFilesDir(), "TargetList")));
		assertTrue(actx.udp.isAlive());
		assertEquals("BridgePal", header());
		assertEquals(ROOT + "BridgePal.php", url());
		// The expected user agent ends with the id Installation.id returns; that id stays the same
		// across calls because it is read back from its file.
		assertEquals("androidBridgePal;dirFN;playerFN;id=" + Installation.id(actx), b.wb.getSettings().getUserAgentString());
	}

	@Test
	public void menuButtonShowsItemsByFlagsAndOptions() {
		start();
		actx.lockLandscape = true;
		Menu m = popup().getMenu();
		// Thirteen items in all. The director and player items start hidden while reset and
		// replace show, and enabling both functions from the page swaps the two pairs.
		assertEquals(13, m.size());
		assertFalse(m.findItem(R.id.dirFN).isVisible());
		assertFalse(m.findItem(R.id.playerFN).isVisible());
		assertTrue(m.findItem(R.id.resetTable).isVisible());
		assertTrue(m.findItem(R.id.replaceFailedUnit).isVisible());
		assertTrue(m.findItem(R.id.lockTravLandscape).isChecked());
		assertFalse(m.findItem(R.id.homeApp).isChecked());
		prompt("enableUsrAndDirFN", "");
		m = popup().getMenu();
		assertTrue(m.findItem(R.id.dirFN).isVisible());
		assertTrue(m.findItem(R.id.playerFN).isVisible());
		assertFalse(m.findItem(R.id.resetTable).isVisible());
		assertFalse(m.findItem(R.id.replaceFailedUnit).isVisible());
	}

	@Test
	public void refreshLoadsTheActiveServerAndNamesIt() {
		start();
		TargetListFile.addOrUpdateServer("Club", "127.0.0.1:1357", actx);
		// Setting urlIndex directly selects the entry just added at index 1, so Refresh must load
		// its page and show its name.
		actx.urlIndex = 1;
		menu(R.id.Refresh);
		assertEquals("http://127.0.0.1:1357/BridgePal.php", url());
		assertEquals("Club", header());
	}

	@Test
	public void backAsksBeforeQuittingAndSearchIsSwallowed() {
		start();
		assertTrue(b.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
		assertTrue(b.onKeyDown(KeyEvent.KEYCODE_CALL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL)));
		// Search and call are consumed without a dialog; only back asks before quitting, and a yes
		// both kills the process and finishes the activity.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(b.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("Do you really want to quit BridgePal ?", message());
		press(BUTTON_NEGATIVE);
		assertFalse(b.isFinishing());
		b.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		press(BUTTON_POSITIVE);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertTrue(b.isFinishing());
	}

	@Test
	public void stateIsRestoredOnRecreation() {
		start();
		TargetListFile.addOrUpdateServer("Club", "127.0.0.1:1357", actx);
		actx.urlIndex = 1;
		actx.title = "Club";
		b.failedUrl = ROOT + "BridgePal.php";
		Bundle saved = new Bundle();
		ctl.saveInstanceState(saved);
		// The values are reset after saving, so the new activity can get 1, Club and the failed
		// URL back only from the bundle.
		actx.urlIndex = 0;
		actx.title = "BridgePal";
		BridgePal again = Robolectric.buildActivity(BridgePal.class).create(saved).get();
		assertEquals(1, actx.urlIndex);
		assertEquals("Club", actx.title);
		assertEquals(ROOT + "BridgePal.php", again.failedUrl);
	}

	@Test
	public void directorAndPlayerFunctionsLoadTheirScreens() {
		start();
		prompt("enableDirFN", "");
		Menu m = popup().getMenu();
		assertTrue(m.findItem(R.id.dirFN).isVisible());
		// enableDirFN alone shows only the director item; menu() can still fire playerFN because
		// it calls the listener directly.
		assertFalse(m.findItem(R.id.playerFN).isVisible());
		menu(R.id.dirFN);
		assertEquals(ROOT + "BridgePal.php?screen_id=dirFN", url());
		menu(R.id.playerFN);
		assertEquals(ROOT + "BridgePal.php?screen_id=playerFN", url());
	}

	@Test
	public void resetTableAndReplaceUnitLoadAfterConfirming() {
		start();
		menu(R.id.resetTable);
		assertEquals("This will release the table and reset it to Round 1", message());
		// Cancelling leaves the last loaded URL unchanged; confirming loads the screen_id page.
		press(BUTTON_NEGATIVE);
		assertEquals(ROOT + "BridgePal.php", url());
		menu(R.id.resetTable);
		press(BUTTON_POSITIVE);
		assertEquals(ROOT + "BridgePal.php?screen_id=resettable", url());
		menu(R.id.replaceFailedUnit);
		press(BUTTON_POSITIVE);
		assertEquals(ROOT + "BridgePal.php?screen_id=replaceUnit", url());
	}

	@Test
	public void lockLandscapeIsSavedAndRulesLandscapeRequests() throws Exception {
		start();
		File options = new File(actx.getFilesDir(), "Options");
		// With the lock off, a landscape request from the page leaves the screen in portrait.
		prompt("setLandscape", "");
		assertEquals(SCREEN_ORIENTATION_PORTRAIT, b.getRequestedOrientation());
		menu(R.id.lockTravLandscape);
		assertTrue(actx.lockLandscape);
		assertEquals(SCREEN_ORIENTATION_LANDSCAPE, b.getRequestedOrientation());
		// Options layout: a leading 3, then lockLandscape and homeApp as 1 or 0, then the config
		// password; "xxx" is the starting password.
		assertEquals("3\n1\n0\nxxx\n", read(options));
		// Once a password other than the starting one is set, the toggle first asks for it, and
		// the right entry turns the lock off.
		actx.configPassword = "pw";
		menu(R.id.lockTravLandscape);
		assertEquals("Password Required", shadowOf(dialog()).getTitle().toString());
		fill("pw");
		press(BUTTON_POSITIVE);
		assertFalse(actx.lockLandscape);
		assertEquals(SCREEN_ORIENTATION_PORTRAIT, b.getRequestedOrientation());
		assertEquals("3\n0\n0\npw\n", read(options));
	}

	@Test
	public void homeAppEnablesTheHomeAliasAfterThePassword() throws Exception {
		start();
		// Turning homeApp on enables this alias and starts a HOME intent; turning it off disables
		// the alias again.
		ComponentName alias = new ComponentName(actx, "org.android.BridgePal.BridgePal_alias");
		PackageManager pm = actx.getPackageManager();
		menu(R.id.homeApp);
		fill("xxx");
		press(BUTTON_POSITIVE);
		assertTrue(actx.homeApp);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));
		assertTrue(shadowOf(actx).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertEquals("3\n0\n1\nxxx\n", read(new File(actx.getFilesDir(), "Options")));
		menu(R.id.homeApp);
		fill("xxx");
		press(BUTTON_POSITIVE);
		assertFalse(actx.homeApp);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));
	}

	@Test
	public void changePasswordNeedsTheCurrentOneAndAMatchingRepeat() {
		start();
		menu(R.id.changeConfigPassword);
		// Fields in order: current password, new, repeat; a wrong current password or a mismatched
		// repeat leaves the password unchanged.
		fill("bad", "new", "new");
		press(BUTTON_POSITIVE);
		assertEquals("Wrong Password", message());
		menu(R.id.changeConfigPassword);
		fill("xxx", "new", "other");
		press(BUTTON_POSITIVE);
		assertEquals("Passwords don't match", message());
		assertEquals("xxx", actx.configPassword);
		menu(R.id.changeConfigPassword);
		fill("xxx", "new", "new");
		press(BUTTON_POSITIVE);
		// Clearing the field and reading Options back proves the new password reached the file.
		actx.configPassword = null;
		actx.readOptions();
		assertEquals("new", actx.configPassword);
	}

	@Test
	public void optionsAreReadBackAsWritten() {
		start();
		actx.lockLandscape = true;
		actx.homeApp = true;
		actx.configPassword = "secret";
		actx.writeOptions();
		actx.lockLandscape = false;
		actx.homeApp = false;
		actx.configPassword = "";
		actx.readOptions();
		assertTrue(actx.lockLandscape);
		assertTrue(actx.homeApp);
		assertEquals("secret", actx.configPassword);
		// readOptions also applies homeApp to the alias component, not only to the field.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, actx.getPackageManager().getComponentEnabledSetting(
				new ComponentName(actx, "org.android.BridgePal.BridgePal_alias")));
	}

	@Test
	public void deviceInfoShowsIdServerAndNetwork() {
		// The SSID is set before start so that the info dialog can show it.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("ClubWiFi");
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		start();
		menu(R.id.deviceInfo);
		View v = shadowOf(dialog()).getView();
		assertEquals(Installation.id(actx), text(v, R.id.deviceID));
		assertEquals("BridgePal", text(v, R.id.serverName));
		assertTrue(text(v, R.id.networkName).contains("ClubWiFi"));
	}

	@Test
	public void aboutShowsTheVersion() {
		start();
		menu(R.id.about);
		assertTrue(message().endsWith("Current Version: 1.0"));
	}
}
