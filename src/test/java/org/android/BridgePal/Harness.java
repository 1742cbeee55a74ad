/*
 * Every test subclass must call start() first, since the other helpers read the ctl, b and actx
 * fields it sets. Helpers that read the UI run the main looper first so posted work is done. The
 * dialog helpers always act on the latest AlertDialog shown. After each test the app's UDP
 * listener, if there is one, is paused.
 */
package org.android.BridgePal;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

// Starts BridgePal as its launcher does and drives it the way the user and the WebView do.
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
	/**
	 * Base URL expected for the default BridgePal server; its main page is this plus
	 * BridgePal.php.
	 */
	static final String ROOT = "http://10.0.0.150:1357/";
	ActivityController<BridgePal> ctl;
	BridgePal b;
	app actx;

	void start() {
		ctl = Robolectric.buildActivity(BridgePal.class).setup();
		b = ctl.get();
		actx = (app) b.getApplicationContext();
	}

	@After
	public void stopListening() {
		// actx is null when a test fails before start(), and udp may not have been created.
		if (actx != null && actx.udp != null)
			actx.udp.pause();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	String url() {
		idle();
		return shadowOf(b.wb).getLastLoadedUrl();
	}

	String header() {
		idle();
		return b.header.getText().toString();
	}

	/**
	 * Clicks the three-dots button and returns the popup it opened; calling it again shows menu
	 * flags changed since the last call.
	 */
	PopupMenu popup() {
		b.findViewById(R.id.ddmenu_dots).performClick();
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	void menu(int id) {
		PopupMenu p = popup();
		// Invokes the listener directly rather than clicking the item, so the item fires even when
		// it is hidden.
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(id));
		idle();
	}

	String prompt(String cmd, String param) {
		String[] out = new String[1];
		// Calls the page bridge as a JavaScript prompt would, with cmd as the message and param as
		// the default value; the callback captures the string the app confirms, which stays null
		// if the app never confirms.
		b.wbc.onJsPrompt(b.wb, b.wb.getUrl(), cmd, param, new JsPromptResult(r -> out[0] = ((JsPromptResult) r).getStringResult()));
		idle();
		return out[0];
	}

	static AlertDialog dialog() {
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	// Types into the dialog's fields in order
	static void fill(String... texts) {
		ViewGroup v = (ViewGroup) shadowOf(dialog()).getView();
		// i walks every child while f counts only EditText fields, so texts needs one value per
		// field, in layout order.
		for (int i = 0, f = 0; i < v.getChildCount(); i++)
			if (v.getChildAt(i) instanceof EditText)
				((EditText) v.getChildAt(i)).setText(texts[f++]);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Log files live in the parent of the files folder, not inside it.
	 */
	File logDir() {
		return actx.getFilesDir().getParentFile();
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}
}
