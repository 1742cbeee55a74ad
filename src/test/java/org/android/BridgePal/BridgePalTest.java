package org.android.BridgePal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class BridgePalTest {
	@Test
	public void menuButtonOpensPopup() {
		BridgePal b = Robolectric.buildActivity(BridgePal.class).setup().get();
		assertEquals("http://10.0.0.150:1357/BridgePal.php", shadowOf((WebView) b.findViewById(R.id.WebView02)).getLastLoadedUrl());
		b.findViewById(R.id.ddmenu_dots).performClick();
		Menu m = ShadowPopupMenu.getLatestPopupMenu().getMenu();
		assertEquals(13, m.size());
		assertFalse(m.findItem(R.id.dirFN).isVisible());
		assertTrue(m.findItem(R.id.resetTable).isVisible());
	}
}
