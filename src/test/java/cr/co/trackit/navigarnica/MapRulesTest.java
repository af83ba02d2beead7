/*
 * Tests the rules beneath the map screens, using the stub server that TestApp.reset points the web
 * service at. POIFinder delivers a place list only from zoom 17 up. After a load it skips requests
 * whose centre has not moved far enough, and it drops results once stopped.
 * LocationImpl.getAvailableLocation prefers the current fix, then the last known location, then
 * fixed fallback coordinates. getDistance formats one distance in km or mi according to the unit
 * setting.
 */
package cr.co.trackit.navigarnica;

import static cr.co.trackit.navigarnica.MapScreensTest.*;
import static cr.co.trackit.navigarnica.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.os.Looper;

import cr.co.trackit.navigar.map.LocationImpl;
import cr.co.trackit.navigar.map.POIFinder;
import cr.co.trackit.navigar.model.Place;
import cr.co.trackit.navigar.utils.StaticData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules under the map screens: POIFinder's zoom and 500 m rule, LocationImpl's fallbacks and distances. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {
	@Before
	public void setUp() throws Exception {
		reset();
	}

	@Test
	public void poiFinderLoadsFromZoom17AndAfterMovesOver500m() throws Exception {
		final List<ArrayList<Place>> loads = new ArrayList<ArrayList<Place>>();
		// Each delivered list is appended, so the size of loads counts the deliveries.
		POIFinder f = POIFinder.start(Robolectric.buildActivity(Activity.class).setup().get(), places -> loads.add(places));
		f.loadPOI(new GeoPoint(12.1364, -86.2514), 16);
		// At zoom 16 the test sleeps and then idles, so any background result would already have
		// been posted; the list staying empty shows nothing was loaded.
		Thread.sleep(300);
		idle();
		assertTrue(loads.isEmpty());
		f.loadPOI(new GeoPoint(12.1364, -86.2514), 17);
		waitFor(() -> loads.size() == 1);
		assertEquals(2, loads.get(0).size());
		Thread.sleep(100);
		// A longitude shift of 0.004° at latitude 12.14 is about 0.004 × 108.8 km ≈ 435 m, and the
		// assertion expects no new load.
		f.loadPOI(new GeoPoint(12.1364, -86.2554), 17);
		Thread.sleep(300);
		idle();
		assertEquals(1, loads.size());
		// This point is about 1.5 km from the first one, so a second load is expected.
		f.loadPOI(new GeoPoint(12.1240, -86.2590), 17);
		waitFor(() -> loads.size() == 2);
		assertEquals("Pizza Valenti", loads.get(1).get(0).getName());
		f.loadPOI(new GeoPoint(12.1364, -86.2514), 17);
		// Sleeps in 20 ms steps (at most 10 s) until a task is queued on the main looper, meaning
		// the third result has been posted. Stopping before idling checks that a result already
		// posted is dropped.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
		f.stop();
		idle();
		assertEquals(2, loads.size());
	}

	@Test
	public void locationIsTheFixElseTheLastKnownElseManagua() throws Exception {
		// With no fix and no last known location, the fallback coordinates are returned.
		assertArrayEquals(new double[] { 12.1364, -86.2514 }, LocationImpl.getAvailableLocation(), 1e-9);
		lm().setLastKnownLocation("network", fix("network", 12.2, -86.3));
		assertArrayEquals(new double[] { 12.2, -86.3 }, LocationImpl.getAvailableLocation(), 1e-9);
		LocationImpl.current = fix("gps", 12.1, -86.2);
		assertArrayEquals(new double[] { 12.1, -86.2 }, LocationImpl.getAvailableLocation(), 1e-9);
		float[] d = new float[1];
		// The expected text uses the platform's own distance routine, with 1000 m per km and
		// 1609.344 m per mile.
		Location.distanceBetween(12.1, -86.2, 12.2, -86.3, d);
		assertEquals(String.format("%.1f km", d[0] / 1000), LocationImpl.getDistance(12.2, -86.3));
		// setUnit(false) switches the output to miles.
		StaticData.setting.setUnit(false);
		assertEquals(String.format("%.1f mi", d[0] / 1609.344), LocationImpl.getDistance(12.2, -86.3));
	}
}
