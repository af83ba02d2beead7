/*
 * Robolectric tests of the main menu, the map viewer and the add-place map. They drive the app
 * with ShadowLocationManager fixes, shadow dialogs and toasts, and the stub server. The static
 * helpers here are also imported by MapRulesTest, StartTest and WebPlaceTest. A map test usually
 * launches the screen and uses waitFor until the background POI loads fill the overlay. It then
 * simulates a fix and calls frames before it checks the map centre.
 */
package cr.co.trackit.navigarnica;

import static cr.co.trackit.navigarnica.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import cr.co.trackit.navigar.map.NewLocationOverlay;
import cr.co.trackit.navigar.model.Place;
import cr.co.trackit.navigar.utils.StaticData;
import cr.co.trackit.navigar.web.WebAccess;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** Main menu and location, map, add a place. */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {
	@Before
	public void setUp() throws Exception {
		reset();
	}

	static ShadowLocationManager lm() {
		// Shadows the location manager of StaticData.appContext, which reset rebinds for each
		// test, so provider states and locations set here are the ones the app reads.
		return shadowOf((LocationManager) StaticData.appContext.getSystemService(Context.LOCATION_SERVICE));
	}

	/**
	 * The provider string given here is what the menu's found-location toast repeats, for example
	 * "gps" or "network".
	 */
	static Location fix(String provider, double lat, double lon) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	// what drawing frames would do: delayed posts run and the map's scroll ends
	static void frames(MapView map) {
		// Advancing the looper clock by a second runs posts delayed up to that long; computeScroll
		// then applies the scroller's current position to the map.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		map.computeScroll();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@SuppressWarnings("unchecked")
	static ItemizedOverlayWithBubble<ExtendedOverlayItem> markers(MapView map, int n) {
		// n is decremented only for bubble overlays, so n picks among them in overlay order from
		// 0: 0 is the flag overlay and 1 the POI overlay in these tests. The method returns null
		// when there are fewer.
		for (Overlay o : map.getOverlays())
			if (o instanceof ItemizedOverlayWithBubble && n-- == 0) return (ItemizedOverlayWithBubble<ExtendedOverlayItem>) o;
		return null;
	}

	static String bubble(MapView map) {
		return ((TextView) map.findViewById(R.id.bubble_description)).getText().toString();
	}

	/**
	 * Idles after the press so that work posted by the button's handler has run before the test
	 * checks anything.
	 */
	static void click(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	@Test
	public void menuAsksForGpsLocatesAndOpensItsScreens() throws Exception {
		// With GPS off, the menu first asks through alert_gps_off, and its positive button opens
		// the location settings for a result.
		lm().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity m = launch(MainActivity.class);
		assertEquals(m.getString(R.string.alert_gps_off), msg());
		click(DialogInterface.BUTTON_POSITIVE);
		IntentForResult set = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, set.intent.getAction());
		// GPS is enabled before the result comes back, so the menu finds a provider and shows
		// msg_location.
		lm().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(m).receiveResult(set.intent, Activity.RESULT_OK, null);
		assertEquals(m.getString(R.string.msg_location), toast());
		// After the pause broadcast the test expects no toast for 2 s and then the location toast
		// again within about 10 s more.
		m.sendBroadcast(new Intent("naviagar.pause.toast"));
		idle();
		ShadowToast.reset();
		Thread.sleep(2000);
		idle();
		assertNull(toast());
		Thread.sleep(1000);
		waitFor(() -> toast() != null);
		assertEquals(m.getString(R.string.msg_location), toast());
		lm().simulateLocation(fix("gps", 12.13, -86.25));
		idle();
		assertEquals(m.getString(R.string.msg_loc_found) + " gps", toast());
		// Buttons and screens are paired by index; only the first, favourites, gets extraData
		// true.
		Class<?>[] screens = { FavList.class, MapViewer.class, Search.class, Tools.class, AddPoiMap.class };
		int[] ids = { R.id.btnFav, R.id.btnMap, R.id.btnSearch, R.id.btnTools, R.id.btnAddPlace };
		for (int i = 0; i < ids.length; i++) {
			m.findViewById(ids[i]).performClick();
			Intent next = shadowOf(m).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals(i == 0, next.getBooleanExtra("extraData", false));
		}
	}

	@Test
	public void cancelListensAnywayAndNoProviderGivesAnError() throws Exception {
		lm().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		lm().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// Cancelling still tries to listen, but with both providers off the menu shows the
		// err_location dialog.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(str(R.string.err_location), msg());
		// Once the menu is destroyed, no toast may appear within 1.6 s.
		c.destroy();
		ShadowToast.reset();
		Thread.sleep(1600);
		idle();
		assertNull(toast());
		lm().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		MainActivity m = launch(MainActivity.class);
		// This time the network provider is on, so a network fix is found and the toast names it.
		click(DialogInterface.BUTTON_NEGATIVE);
		lm().simulateLocation(fix("network", 12.13, -86.25));
		idle();
		assertEquals(m.getString(R.string.msg_loc_found) + " network", toast());
	}

	@Test
	public void mapShowsPlacesAroundFollowsMeAndOpensAPlace() throws Exception {
		MapViewer v = launch(MapViewer.class);
		final MapView map = (MapView) v.findViewById(R.id.map);
		final ItemizedOverlayWithBubble<ExtendedOverlayItem> pois = markers(map, 1);
		// Waits for two POIs whose icons have also been applied, as icon checks.
		waitFor(() -> pois.size() == 2 && icon(pois, 0) && icon(pois, 1));
		pois.showBubbleOnItem(pois.getItem(1), map, false);
		String name = pois.getItem(1).getTitle();
		// Clicking the open bubble starts a screen whose Place extra matches the item's title.
		map.findViewById(R.id.vMain).performClick();
		Place p = (Place) shadowOf(v).getNextStartedActivity().getSerializableExtra("extraData");
		assertEquals(name, p.getName());

		// Settles delayed work from the launch first, so the centre check below reflects the new
		// fix alone.
		frames(map);
		lm().simulateLocation(fix("gps", 12.1500, -86.2700));
		frames(map);
		assertEquals(12.15, map.getMapCenter().getLatitude(), 1e-3);
		// The location overlay is at overlay index 1.
		NewLocationOverlay me = (NewLocationOverlay) map.getOverlays().get(1);
		assertEquals(12.15, me.getMyLocation().getLatitude(), 1e-3);
		// The fix is about 1.5 km from the start, so the POIs reload and the list becomes a single
		// place.
		waitFor(() -> pois.size() == 1 && "Hotel Lago Azul".equals(pois.getItem(0).getTitle()));
		assertTrue(icon(pois, 0));
		ToggleButton follow = (ToggleButton) v.findViewById(R.id.tglFollow);
		// A drag on the map turns follow off and shows msg_follow_off; afterwards a fix moves the
		// location marker but not the centre.
		shadowOf(map).getOnTouchListener().onTouch(map, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 5, 0));
		assertFalse(follow.isChecked());
		assertEquals(v.getString(R.string.msg_follow_off), toast());
		lm().simulateLocation(fix("gps", 12.16, -86.28));
		frames(map);
		assertEquals(12.15, map.getMapCenter().getLatitude(), 1e-3);
		assertEquals(12.16, me.getMyLocation().getLatitude(), 1e-3);
	}

	static boolean icon(ItemizedOverlayWithBubble<ExtendedOverlayItem> pois, int i) {
		// An item's icon counts as applied once its bitmap is 29 dip tall.
		return ((BitmapDrawable) pois.getItem(i).getDrawable()).getBitmap().getHeight() == StaticData.getDIP(29);
	}

	@Test
	public void mapDestinationComesInOrFromALongPressAndIsNeededToAct() throws Exception {
		MapViewer v = launch(MapViewer.class);
		// With no place or destination, save, go and share each refuse with their own message.
		v.findViewById(R.id.btnSave).performClick();
		assertEquals(v.getString(R.string.err_no_place), msg());
		v.findViewById(R.id.btnGo).performClick();
		assertEquals(v.getString(R.string.err_no_destination), msg());
		v.findViewById(R.id.btnShare).performClick();
		assertEquals(v.getString(R.string.msg_share_dest_empty), toast());
		final MapView map = (MapView) v.findViewById(R.id.map);
		// A long press sets the destination. The stub server reverse-geocodes it into the bubble
		// text, and the marker gets start_flag.
		v.longPressHelper(new GeoPoint(12.1368, -86.2535));
		waitFor(() -> markers(map, 0).size() == 1);
		assertEquals("Hotel Colonial, Managua, Nicaragua", bubble(map));
		assertEquals(R.drawable.start_flag, shadowOf(markers(map, 0).getItem(0).getDrawable()).getCreatedFromResId());
		v.findViewById(R.id.btnShare).performClick();
		Intent send = shadowOf(v).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Share wraps the send intent in a chooser; its text holds the name and a link with the
		// coordinates at six decimals, so 12.1368 becomes 12.136800.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Hotel Colonial, Managua, Nicaragua\nhttp://places.example/?geo=12.136800,-86.253500"));

		Place p = WebAccess.getPOIDetail("4");
		// A place passed in the intent becomes the destination with end_flag and a red share icon.
		v = launch(MapViewer.class, new Intent(v, MapViewer.class).putExtra("place", p));
		assertEquals(R.drawable.end_flag, shadowOf(markers((MapView) v.findViewById(R.id.map), 0).getItem(0).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ic_share_red, shadowOf(v.findViewById(R.id.btnShare).getBackground()).getCreatedFromResId());
		v.findViewById(R.id.btnGo).performClick();
		assertTrue(shadowOf(v).getNextStartedActivity().getData().toString().contains("12.1368"));
		v.findViewById(R.id.btnSave).performClick();
		// The save dialog is prefilled with the place name.
		assertEquals("Hotel Colonial", ((EditText) shadowOf(dialog()).getView()).getText().toString());
	}

	@Test
	public void mapListensOnceBackFromLocationSettings() throws Exception {
		// Help is turned off so the only dialog is the GPS prompt.
		StaticData.pref.edit().putBoolean("showMapHelp", false).commit();
		lm().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MapViewer v = launch(MapViewer.class);
		click(DialogInterface.BUTTON_POSITIVE);
		lm().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(v).receiveResult(shadowOf(v).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		MapView map = (MapView) v.findViewById(R.id.map);
		frames(map);
		lm().simulateLocation(fix("gps", 12.15, -86.27));
		frames(map);
		// After returning from settings with GPS on, a fix recentres the map.
		assertEquals(12.15, map.getMapCenter().getLatitude(), 1e-3);
	}

	@Test
	public void mapHelpShowsUntilTicked() throws Exception {
		launch(MapViewer.class);
		click(DialogInterface.BUTTON_POSITIVE);
		// Pressing OK without ticking leaves showMapHelp true, so help shows again on the next
		// launch.
		assertTrue(StaticData.pref.getBoolean("showMapHelp", true));
		launch(MapViewer.class);
		AlertDialog help = dialog();
		((CheckBox) shadowOf(help).getView()).setChecked(true);
		click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(StaticData.pref.getBoolean("showMapHelp", true));
		launch(MapViewer.class);
		// No new dialog appears on the third launch: the latest dialog is still the help dialog.
		assertSame(help, dialog());
	}

	@Test
	public void addPlaceShowsPlacesAroundAndSendsTheNewOne() throws Exception {
		AddPoiMap a = launch(AddPoiMap.class);
		final MapView map = (MapView) a.findViewById(R.id.map);
		// The add-place map loads and reloads POIs just as the map viewer does.
		waitFor(() -> markers(map, 1).size() == 2 && icon(markers(map, 1), 0) && icon(markers(map, 1), 1));
		lm().simulateLocation(fix("gps", 12.1500, -86.2700));
		frames(map);
		waitFor(() -> markers(map, 1).size() == 1);
		assertTrue(icon(markers(map, 1), 0));
		a.findViewById(R.id.btnSave).performClick();
		// Saving before a place is marked shows alert_add_poi.
		assertEquals(a.getString(R.string.alert_add_poi), msg());
		a.longPressHelper(new GeoPoint(12.1105, -86.2485));
		waitFor(() -> markers(map, 0).size() == 1);
		a.findViewById(R.id.btnSave).performClick();
		EditText[] t = fields();
		t[0].setText("Taller Ruiz");
		t[1].setText("Calle Central");
		// Typing digits one at a time, "222233334" becomes "2222-3333": a dash is inserted after
		// four digits and the ninth digit is dropped.
		for (char c : "222233334".toCharArray()) t[2].append("" + c);
		assertEquals("2222-3333", t[2].getText().toString());
		click(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> a.isFinishing());
		assertEquals(a.getString(R.string.msg_add_poi), toast());
		boolean found = false;
		// The new place must be listed by the stub server near the marked point, with its
		// formatted phone.
		for (Place p : WebAccess.getPOIList(12.1105, -86.2485))
			found |= p.getName().equals("Taller Ruiz") && p.getPhone().equals("2222-3333");
		assertTrue(found);
	}

	@Test
	public void addPlaceChecksReopenTheDialogWithWhatWasTyped() throws Exception {
		AddPoiMap a = launch(AddPoiMap.class);
		a.longPressHelper(new GeoPoint(12.1105, -86.2485));
		waitFor(() -> markers((MapView) a.findViewById(R.id.map), 0).size() == 1);
		a.findViewById(R.id.btnSave).performClick();
		EditText[] t = fields();
		// The name field starts with the reverse-geocoded address of the pressed point.
		assertEquals("Carretera a Masaya, Managua, Nicaragua", t[0].getText().toString());
		t[0].setText("");
		t[1].setText("Calle Central");
		// An empty name gives err_field_empty and reopens the form with what was typed, so fields
		// is read again.
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.err_field_empty), toast());
		t = fields();
		assertEquals("Calle Central", t[1].getText().toString());
		t[0].setText("Taller");
		t[2].setText("123");
		click(DialogInterface.BUTTON_POSITIVE);
		// A three-digit phone gives the err_invalid_phone dialog; its OK reopens the form with all
		// three values kept.
		assertEquals(a.getString(R.string.err_invalid_phone), msg());
		click(DialogInterface.BUTTON_POSITIVE);
		t = fields();
		assertEquals("Taller|Calle Central|123", t[0].getText() + "|" + t[1].getText() + "|" + t[2].getText());
	}

	static EditText[] fields() {
		// Each reopen creates a new dialog, so callers fetch the fields again afterwards.
		AlertDialog d = dialog();
		return new EditText[] { (EditText) d.findViewById(R.id.txt1), (EditText) d.findViewById(R.id.txt2), (EditText) d.findViewById(R.id.txt3) };
	}
}
