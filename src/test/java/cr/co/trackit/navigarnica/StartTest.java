/*
 * Tests the launch path. The splash shows the app name, then starts Terms from background work and
 * finishes. Terms lists numbered rows, and Done opens the main menu with all its buttons and tabs
 * shown. A back press during the splash ends it with nothing started. The test also checks the
 * application class and the Facebook library's debug flag.
 */
package cr.co.trackit.navigarnica;

import static cr.co.trackit.navigarnica.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cr.co.trackit.navigar.map.LocationImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: splash, Terms, main menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		reset();
	}

	@Test
	public void splashOpensTermsThenDoneOpensTheMenu() throws Exception {
		SplashScreen splash = launch(SplashScreen.class);
		// The splash's content is a single TextView carrying the app name.
		TextView shown = (TextView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(splash.getString(R.string.app_name), shown.getText().toString());
		// next waits because the splash starts Terms from background work, not at once.
		Intent terms = next(splash);
		assertEquals(Terms.class.getName(), terms.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		assertTrue(splash.getApplication() instanceof cr.co.trackit.navigar.facebook.FBpermisos);
		assertTrue(com.sromku.simple.fb.utils.Logger.DEBUG_WITH_STACKTRACE);

		Terms t = launch(Terms.class, terms);
		assertEquals(View.GONE, t.findViewById(R.id.btnTopLeft).getVisibility());
		assertEquals(View.GONE, t.findViewById(R.id.vTabs).getVisibility());
		LinearLayout rows = (LinearLayout) t.findViewById(R.id.vMain);
		String[] txt = t.getResources().getStringArray(R.array.terms_txt);
		assertEquals(txt.length, rows.getChildCount());
		// Rows are numbered from 1, so the row at index 1 shows "2" beside the second text.
		assertEquals("2", ((TextView) rows.getChildAt(1).findViewById(R.id.lbl1)).getText().toString());
		assertEquals(txt[1], ((TextView) rows.getChildAt(1).findViewById(R.id.lbl2)).getText().toString());
		t.findViewById(R.id.btnDone).performClick();
		Intent menu = shadowOf(t).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), menu.getComponent().getClassName());
		assertTrue(t.isFinishing());

		LocationImpl.current = MapScreensTest.fix("gps", 12.13, -86.25); // no repeating toast to outlive this test
		MainActivity m = launch(MainActivity.class, menu);
		// The header shows the menu string in upper case.
		assertEquals(m.getString(R.string.menu).toUpperCase(), ((TextView) m.findViewById(R.id.lblHeader)).getText().toString());
		for (int id : new int[] { R.id.btnFav, R.id.btnMap, R.id.btnSearch, R.id.btnTools, R.id.btnAddPlace, R.id.tab1, R.id.tab2, R.id.tab3 })
			assertTrue(m.findViewById(id).isShown());
	}

	@Test
	public void backDuringTheSplashOpensNothing() throws Exception {
		SplashScreen splash = launch(SplashScreen.class);
		splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(splash.isFinishing());
		// Sleeps past the splash's wait and then idles; no activity may have started.
		Thread.sleep(3200);
		idle();
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
