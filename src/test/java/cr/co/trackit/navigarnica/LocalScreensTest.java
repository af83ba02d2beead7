/*
 * Checks the shared screen frame and the menu-level screens under Robolectric: header, tabs and
 * help, persisted settings and their effect on distances, the search menu's targets, sharing from
 * tools, and the crash relaunch path. LocalPlaceTest also uses its text and place helpers.
 */
package cr.co.trackit.navigarnica;

import static cr.co.trackit.navigarnica.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import cr.co.trackit.navigar.custom.CustomActivity;
import cr.co.trackit.navigar.database.DbHelper;
import cr.co.trackit.navigar.map.LocationImpl;
import cr.co.trackit.navigar.model.Filter;
import cr.co.trackit.navigar.model.Place;
import cr.co.trackit.navigar.utils.StaticData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Header and tabs, settings, search menu, tools, crash report. */
@RunWith(RobolectricTestRunner.class)
public class LocalScreensTest {
	@Before
	public void setUp() throws Exception {
		reset();
	}

	/**
	 * Reads the shared text of the intent wrapped inside a chooser intent.
	 */
	static String text(Intent chooser) {
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	/**
	 * Builds a minimal place; rating, phone, hex and the other fields keep their defaults.
	 */
	static Place place(String id, String name, double lat, double lon) {
		Place p = new Place();
		p.setId(id);
		p.setName(name);
		p.setLatitude(lat);
		p.setLongitude(lon);
		return p;
	}

	@Test
	public void headerBackHelpTabsAndExit() throws Exception {
		Settings s = launch(Settings.class);
		// The header shows the title in upper case, and the tab of the current screen is disabled.
		assertEquals(s.getString(R.string.settings).toUpperCase(), ((TextView) s.findViewById(R.id.lblHeader)).getText().toString());
		assertFalse(s.findViewById(R.id.tab1).isEnabled());
		View help = s.findViewById(R.id.btnTopRight);
		// A down event dims the clickable help button to half opacity, and cancel restores it.
		help.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(0.5f, help.getAlpha(), 0);
		help.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		assertEquals(1f, help.getAlpha(), 0);
		help.performClick();
		assertEquals(Html.fromHtml(s.getString(R.string.help_setting)).toString(), shadowOf(dialog()).getMessage().toString());
		s.findViewById(R.id.tab2).performClick();
		About a = launch(About.class, shadowOf(s).getNextStartedActivity());
		// About has no help button, and its top-left button closes it.
		assertEquals(View.GONE, a.findViewById(R.id.btnTopRight).getVisibility());
		assertFalse(a.findViewById(R.id.tab2).isEnabled());
		a.findViewById(R.id.btnTopLeft).performClick();
		assertTrue(a.isFinishing());
		try {
			// A paused Search stands in for a screen behind the current one.
			ActivityController<Search> back = Robolectric.buildActivity(Search.class).setup().pause();
			s.findViewById(R.id.tab3).performClick();
			// Confirming exit finishes the current screen at once. The screen behind finishes only
			// when it resumes, so the exit spreads as screens come back.
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(s.isFinishing());
			assertFalse(back.get().isFinishing());
			assertTrue(back.resume().get().isFinishing());
		} finally {
			// The exit flag is static and stays set after the exit, so it is cleared here;
			// otherwise later screens would close.
			CustomActivity.exit = false;
		}
	}

	@Test
	public void settingsPersistAndApply() throws Exception {
		Settings s = launch(Settings.class);
		// btn2 in each group picks always-on display and miles, and a relaunch shows them as the
		// disabled, selected choice.
		s.findViewById(R.id.vDisplay).findViewById(R.id.btn2).performClick();
		s.findViewById(R.id.vUnit).findViewById(R.id.btn2).performClick();
		s = launch(Settings.class);
		assertFalse(s.findViewById(R.id.vDisplay).findViewById(R.id.btn2).isEnabled());
		assertFalse(s.findViewById(R.id.vUnit).findViewById(R.id.btn2).isEnabled());
		assertTrue(StaticData.setting.isDisplayAlwaysOn());
		assertFalse(StaticData.setting.isKmUnit());
		Activity a = launch(About.class);
		// Always-on display also sets the keep-screen-on flag on other screens.
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		Place p = place("", "Far", 12.2, -86.3);
		DbHelper.saveFavorite(p);
		PlaceInfo pi = launch(PlaceInfo.class, new Intent(StaticData.appContext, PlaceInfo.class).putExtra("extraData", p));
		// Miles reach both the place screen's distance line and the favourite row's distance.
		assertTrue(((TextView) pi.findViewById(R.id.lblDist)).getText().toString().endsWith(" mi " + pi.getString(R.string.away)));
		final FavList f = launch(FavList.class, new Intent().setClass(pi, FavList.class).putExtra("extraData", true));
		final ListView list = (ListView) f.findViewById(R.id.list);
		waitFor(() -> list.getAdapter() != null);
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) row.findViewById(R.id.dist)).getText().toString().endsWith(" mi"));
	}

	@Test
	public void searchMenuOpensItsScreens() throws Exception {
		Search s = launch(Search.class);
		// Keeps the old filter to prove the menu replaced it with a fresh one whose province is
		// empty.
		Filter old = SearchFilter.filter;
		old.setProvince("Managua");
		int[] ids = { R.id.btnAddress, R.id.btnName, R.id.btnCoordinate, R.id.btnResult };
		Class<?>[] to = { AddressSearch.class, PlaceSearch.class, CoordinateSearch.class, FavList.class };
		for (int i = 0; i < ids.length; i++) {
			s.findViewById(ids[i]).performClick();
			Intent next = shadowOf(s).getNextStartedActivity();
			assertEquals(to[i].getName(), next.getComponent().getClassName());
			// The results button opens the list in history mode, with extraData false.
			if (i == 3) assertFalse(next.getBooleanExtra("extraData", true));
		}
		assertNotSame(old, SearchFilter.filter);
		assertNull(SearchFilter.filter.getProvince());
	}

	@Test
	public void toolsSharesTheNamedLocation() throws Exception {
		Location l = new Location("gps");
		l.setLatitude(12.124);
		l.setLongitude(-86.259);
		// with a fix the menu starts no repeating toast, which would outlive this test
		LocationImpl.current = l;
		MainActivity m = launch(MainActivity.class);
		m.findViewById(R.id.btnTools).performClick();
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(Tools.class.getName(), i.getComponent().getClassName());
		Tools t = launch(Tools.class, i);
		t.findViewById(R.id.btnShare).performClick();
		String s = text(next(t));
		// The shared text carries the geocoded name and a six-decimal geo link for the location.
		assertTrue(s, s.contains("Pizza Valenti, Managua, Nicaragua"));
		assertTrue(s, s.contains("?geo=12.124000,-86.259000"));
	}

	@Test
	public void crashRelaunchesTheSplashWithItsReport() throws Exception {
		Settings set = launch(Settings.class);
		// Calls the default handler the app installed, as a real crash would.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		Intent crash = shadowOf(set).getNextStartedActivity();
		assertEquals(SplashScreen.class.getName(), crash.getComponent().getClassName());
		assertTrue(crash.getStringExtra("crashReport").contains("boom"));

		SplashScreen sp = launch(SplashScreen.class, crash);
		// Sending the report shares a text holding the device model and the trace, then the splash
		// finishes.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		String s = text(shadowOf(sp).getNextStartedActivity());
		assertTrue(s, s.contains("Model ") && s.contains("IllegalStateException: boom"));
		assertTrue(sp.isFinishing());

		sp = launch(SplashScreen.class, crash);
		// Declining sends nothing. After the splash delay, waited out here with 2.5 s, the terms
		// screen opens.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(shadowOf(sp).getNextStartedActivity());
		Thread.sleep(2500);
		assertEquals(Terms.class.getName(), next(sp).getComponent().getClassName());
	}
}
