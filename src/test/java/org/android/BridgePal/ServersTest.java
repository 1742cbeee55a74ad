/*
 * Covers the server list: choosing, adding, validating and deleting entries, and the address
 * learned from the PC's broadcast. The main activity opens TargetList for a result, and TargetList
 * opens EditServerDetails. Each is built here from the intent the previous one started, and the
 * results are handed back through receiveResult. reload() makes the app read the TargetList file
 * again, so the checks after it show that a change reached the file, not just the fields.
 */
package org.android.BridgePal;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ServersTest extends Harness {
	/**
	 * Intent the main activity used to open the list, kept to hand the list's result back later.
	 */
	Intent started;

	TargetList serverList() {
		menu(R.id.selectServer);
		started = shadowOf(b).getNextStartedActivityForResult().intent;
		assertEquals(TargetList.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(TargetList.class, started).setup().get();
	}

	/**
	 * Row text as the adapter renders it; row 0 is the add entry, so server i sits at row i+1.
	 */
	static String row(TargetList t, int position) {
		return ((TextView) t.targetNames.getAdapter().getView(position, null, t.targetNames)).getText().toString();
	}

	static void longPress(TargetList t, int position) {
		t.targetNames.getOnItemLongClickListener().onItemLongClick(t.targetNames, null, position, position);
		idle();
	}

	/**
	 * A null intent builds the form as if it were launched without extras.
	 */
	static EditServerDetails form(Intent intent, String name, String address) {
		EditServerDetails e = Robolectric.buildActivity(EditServerDetails.class, intent).setup().get();
		((EditText) e.findViewById(R.id.name)).setText(name);
		((EditText) e.findViewById(R.id.address)).setText(address);
		return e;
	}

	static EditServerDetails add(String name, String address) {
		EditServerDetails e = form(null, name, address);
		e.findViewById(R.id.addButton).performClick();
		idle();
		return e;
	}

	void reload() {
		// Cleared so that getBaseUrl reads the file again instead of relying on the values already
		// loaded.
		actx.configLoaded = false;
		TargetListFile.getBaseUrl(actx);
	}

	@Test
	public void tappedServerBecomesActiveAndItsPageLoads() {
		start();
		TargetListFile.addOrUpdateServer("Club", "127.0.0.1:1357", actx);
		TargetList t = serverList();
		// Three rows: the add entry, the default BridgePal and Club.
		assertEquals(3, t.targetNames.getAdapter().getCount());
		assertEquals("<Add New Server>", row(t, 0));
		assertEquals("BridgePal (10.0.0.150:1357)", row(t, 1));
		assertEquals("Club (127.0.0.1:1357)", row(t, 2));
		shadowOf((ListView) t.targetNames).performItemClick(2);
		assertTrue(t.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
		reload();
		assertEquals(1, actx.urlIndex);
		// Picking a row only stores the choice; the main activity loads the page when it gets the
		// result.
		shadowOf(b).receiveResult(started, Activity.RESULT_OK, null);
		assertEquals("http://127.0.0.1:1357/BridgePal.php", url());
		assertEquals("Club", header());
	}

	@Test
	public void addedServerIsSavedWithTheDefaultPort() {
		start();
		TargetList t = serverList();
		shadowOf((ListView) t.targetNames).performItemClick(0);
		Intent request = shadowOf(t).getNextStartedActivityForResult().intent;
		// An address without a port gets 1357 added.
		EditServerDetails e = form(request, "Club", "127.0.0.1");
		e.findViewById(R.id.addButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		assertTrue(e.isFinishing());
		shadowOf(t).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals("Club (127.0.0.1:1357)", row(t, 2));
		reload();
		assertArrayEquals(new String[] {"BridgePal", "Club"}, actx.targName);
		assertEquals("http://127.0.0.1:1357/", actx.baseUrl[1]);
	}

	@Test
	public void serverFormChecksNameAndAddress() {
		start();
		// Each case gives name, address and expected message; every failure keeps the form open
		// and adds nothing.
		for (String[] bad : new String[][] {{" ", "1.2.3.4", "Name must not be blank"}, {"X", "1.2.3.256", "Invalid ip address"},
				{"X", "1.2.x.4", "Invalid ip address"}, {"X", "1.2.3.4:port", "Invalid ip address"},
				{"X", "1.2", "Invalid ip address"}, {"X", "1.2.3.4.5", "Invalid ip address"}}) {
			EditServerDetails e = add(bad[0], bad[1]);
			assertEquals(bad[2], message());
			assertFalse(e.isFinishing());
		}
		assertEquals(1, actx.targName.length);
		add("X", "127.0.0.1:8080");
		assertEquals("http://127.0.0.1:8080/", actx.baseUrl[1]);
		// A name already in the list updates that entry instead of adding a new one.
		add("BridgePal", "127.0.0.2");
		assertEquals(2, actx.targName.length);
		assertEquals("http://127.0.0.2:1357/", actx.baseUrl[0]);
		EditServerDetails e = form(null, "Y", "127.0.0.3");
		e.findViewById(R.id.cancelButton).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(e).getResultCode());
		assertEquals(2, actx.targName.length);
	}

	@Test
	public void longPressDeletesAfterConfirmingButKeepsTheLastServer() {
		start();
		TargetList t = serverList();
		longPress(t, 1);
		// With only one server, deletion is refused.
		assertEquals("Add A New Server Before Deleting The Last One", message());
		TargetListFile.addOrUpdateServer("Club", "127.0.0.1:1357", actx);
		TargetListFile.addOrUpdateServer("Pub", "127.0.0.2:1357", actx);
		TargetListFile.updateUrlIndex(1, actx);
		t = serverList();
		longPress(t, 1);
		assertEquals("Do you really want to delete BridgePal ?", message());
		press(BUTTON_NEGATIVE);
		assertEquals(3, actx.targName.length);
		longPress(t, 1);
		press(BUTTON_POSITIVE);
		assertEquals("Club (127.0.0.1:1357)", row(t, 1));
		reload();
		assertArrayEquals(new String[] {"Club", "Pub"}, actx.targName);
		// Club was active at index 1; deleting the entry before it shifts it to index 0.
		assertEquals(0, actx.urlIndex);
	}

	@Test
	public void deletingKeepsTheActiveEntryOrWrapsWhenItGoes() {
		start();
		// Trace of the first row: with A, B, C and A active, deleting A leaves B, C with index 1,
		// which is C. The last row ends with B active at 0, so the delete after the loop removes
		// the active entry and the toast names C.
		String[][] cases = {{"0", "0", "1"}, {"0", "2", "0"}, {"2", "1", "1"}, {"1", "0", "0"}};	// active, deleted, active after
		for (String[] c : cases) {
			actx.targName = new String[] {"A", "B", "C"};
			actx.baseUrl = new String[] {"http://127.0.0.1:1/", "http://127.0.0.1:2/", "http://127.0.0.1:3/"};
			actx.urlIndex = Integer.parseInt(c[0]);
			TargetListFile.deleteEntry(Integer.parseInt(c[1]), actx);
			reload();
			assertEquals(String.join(",", c), Integer.parseInt(c[2]), actx.urlIndex);
		}
		TargetListFile.deleteEntry(0, actx);
		assertEquals("Deleting Active Server, setting C as Active Server", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void broadcastAddressReplacesTheBridgePalEntryOnlyWhenChanged() {
		start();
		actx.targName = new String[] {"Club"};
		actx.baseUrl = new String[] {"http://127.0.0.2:1357/"};
		// The address matches no entry, so a BridgePal entry is appended and made active and true
		// is returned; sending the same address again changes nothing and returns false.
		assertTrue(TargetListFile.setBaseUrl("127.0.0.1:1357", actx));
		assertFalse(TargetListFile.setBaseUrl("127.0.0.1:1357", actx));
		reload();
		assertArrayEquals(new String[] {"Club", "BridgePal"}, actx.targName);
		assertEquals(1, actx.urlIndex);
		assertEquals("http://127.0.0.1:1357/", actx.baseUrl[1]);
	}

	@Test
	public void scanHearsThePcBroadcastAndLoadsItsPage() throws Exception {
		start();
		menu(R.id.scanForBridgePal);
		assertEquals("Listening For BridgePal PC Address", ShadowToast.getTextOfLatestToast());
		// The announcement gives the name, a colon and a port; the sender's address supplies the
		// host.
		byte[] m = "BridgePal:1400".getBytes();
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
			// Resent every 200 ms, up to 50 times, until the default entry points at the announced
			// port, because the listener runs on its own thread.
			for (int i = 0; i < 50 && !actx.baseUrl[0].equals("http://127.0.0.1:1400/"); i++) {
				s.send(new DatagramPacket(m, m.length, InetAddress.getByName("239.255.146.32"), 11111));
				Thread.sleep(200);
			}
		}
		assertEquals("http://127.0.0.1:1400/BridgePal.php", url());
		assertEquals("BridgePal PC detected at address 127.0.0.1", ShadowToast.getTextOfLatestToast());
	}
}
