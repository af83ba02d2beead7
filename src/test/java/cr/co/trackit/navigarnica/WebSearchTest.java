/*
 * Robolectric tests that drive the app's search screens end to end. Each test seeds places through
 * the shared server, types into fields and clicks buttons. It then checks the Intent the screen
 * starts (its target class and its Place or SearchData extra), the saved place history and the
 * rows the lists show. The static helpers read those views: text for labels, list for a ListView
 * once it has an adapter, and stars for the rating images. Failure paths are forced by pointing
 * WebAccess.BASE_URL at port 1 on the loopback address, and setUp runs TestApp's reset before
 * every test.
 */
package cr.co.trackit.navigarnica;

import static cr.co.trackit.navigarnica.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cr.co.trackit.navigar.database.DbHelper;
import cr.co.trackit.navigar.map.LocationImpl;
import cr.co.trackit.navigar.model.Place;
import cr.co.trackit.navigar.model.SearchData;
import cr.co.trackit.navigar.utils.StaticData;
import cr.co.trackit.navigar.web.WebAccess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Searches on the web service and geocoder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebSearchTest {
	@Before
	public void setUp() throws Exception {
		reset();
	}

	/**
	 * Casts whatever view carries the id to TextView, so a wrong id fails with a null or cast
	 * exception rather than giving an empty string.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the activity's decor view, so any view in its window can be read.
	 */
	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static ListView list(Activity a) throws Exception {
		// The ListView is final so the lambda can capture it; the method returns only after
		// waitFor has seen an adapter, because every caller reads getAdapter() at once.
		final ListView l = (ListView) a.findViewById(R.id.list);
		waitFor(() -> l.getAdapter() != null);
		return l;
	}

	/** Star images of a RatingBar: F full, H half, E empty. */
	static String stars(View v) {
		// Each child of the rating group is read as an ImageView and its drawable's resource id
		// becomes one letter, so a 3.5 rating gives FFFHE in the list test below.
		ViewGroup g = (ViewGroup) v.findViewById(R.id.rating);
		String s = "";
		for (int i = 0; i < g.getChildCount(); i++) {
			// Robolectric reports -1 for a drawable not made from a resource, and any id other
			// than the two star drawables counts as E.
			int r = shadowOf(((ImageView) g.getChildAt(i)).getDrawable()).getCreatedFromResId();
			s += r == R.drawable.star_full ? "F" : r == R.drawable.star_half ? "H" : "E";
		}
		return s;
	}

	static Intent in(Class<?> c) {
		// An explicit intent aimed at class c, so extras such as the SearchData under "search" can
		// be added before launch.
		return new Intent(StaticData.appContext, c);
	}

	@Test
	public void addressSearchMapsAndSavesAFoundStreet() throws Exception {
		server.addPlace("Via Diez, Managua", "x", 12.0911, -86.2911, "", "w10");
		AddressSearch a = launch(AddressSearch.class);
		EditText t = (EditText) a.findViewById(R.id.txtStreet);
		t.setText("Via Diez");
		a.findViewById(R.id.btnNext).performClick();
		// With only the street typed and the province spinner untouched, Next must report an empty
		// field, and it does so at once; the not-found message below comes later, hence waitFor.
		assertEquals(str(R.string.err_field_empty), msg());
		((Spinner) a.findViewById(R.id.spinProv)).setSelection(12);
		t.setText("Via Nueve");
		a.findViewById(R.id.btnNext).performClick();
		waitFor(() -> str(R.string.err_address_not_found).equals(msg()));
		t.setText("Via Diez");
		a.findViewById(R.id.btnNext).performClick();
		Intent i = next(a);
		assertEquals(MapViewer.class.getName(), i.getComponent().getClassName());
		Place p = (Place) i.getSerializableExtra("place");
		assertEquals("Via Diez, Managua, Managua, Nicaragua", p.getName());
		assertEquals(12.0911, p.getLatitude(), 1e-9);
		// The mapped place must also be the first entry of the stored history.
		assertEquals(p.getName(), DbHelper.loadPlaceHistory().get(0).getName());
	}

	@Test
	public void categoriesShowIconsAndOpenSubCategoriesAndPlaceLists() throws Exception {
		PlaceSearch s = launch(PlaceSearch.class);
		ListView l = list(s);
		// Waits until the first row's icon is no longer a resource drawable, that is, until an
		// image from elsewhere has replaced it.
		waitFor(() -> l.getChildCount() > 0
				&& shadowOf(((ImageView) l.getChildAt(0).findViewById(R.id.img)).getDrawable()).getCreatedFromResId() == -1);
		String url = WebAccess.BASE_URL;
		// Nothing is expected to listen on port 1, so a row built now cannot fetch its icon and
		// must show the trabajando drawable; the URL is put back at once so the later steps still
		// reach the service.
		WebAccess.BASE_URL = "http://127.0.0.1:1/x.php";
		View row = l.getAdapter().getView(0, null, l);
		WebAccess.BASE_URL = url;
		assertEquals("Restaurantes", text(row, R.id.lbl));
		assertEquals(R.drawable.trabajando, shadowOf(((ImageView) row.findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
		l.performItemClick(row, 0, 0);
		Intent i = shadowOf(s).getNextStartedActivity();
		// A main category opens another PlaceSearch with its name as extraData, and launching that
		// intent gives the sub-category screen.
		assertEquals("Restaurantes", i.getStringExtra("extraData"));

		PlaceSearch sub = launch(PlaceSearch.class, i);
		ListView l2 = list(sub);
		row = l2.getAdapter().getView(0, null, l2);
		assertEquals("Comida rapida", text(row, R.id.lbl));
		assertEquals(View.GONE, row.findViewById(R.id.img).getVisibility());
		l2.performItemClick(row, 0, 0);
		i = shadowOf(sub).getNextStartedActivity();
		assertEquals(PlaceList.class.getName(), i.getComponent().getClassName());
		SearchData d = (SearchData) i.getSerializableExtra("search");
		// Joining id and hex checks both in one assert: the chosen sub-category must carry id 1
		// and hex 11.
		assertEquals("1/11", d.getId() + "/" + d.getHex());

		((EditText) sub.findViewById(R.id.txtSearch)).setText("pizza");
		sub.findViewById(R.id.btnSearch).performClick();
		i = shadowOf(sub).getNextStartedActivity();
		assertEquals(PlaceList.class.getName(), i.getComponent().getClassName());
		// A keyword search from the sub-category screen opens PlaceList titled with the quoted
		// term, and its SearchData holds id 1 and the keyword.
		assertEquals(str(R.string.search_for) + " 'pizza'", i.getStringExtra("extraData"));
		d = (SearchData) i.getSerializableExtra("search");
		assertEquals("1/pizza", d.getId() + "/" + d.getKeyword());
	}

	@Test
	public void placeListSortsNearestFirstClosesOnNoneAndFails() throws Exception {
		// The two places share a longitude and lie 0.09° of latitude apart, about 6371 km ×
		// 0.00157 rad ≈ 10.0 km, which is the gap between the 1.1 km and 11.1 km shown below.
		server.addPlace("Lejos Web13", "Calle A", 12.2364, -86.2514, "1111-1111", "w13");
		String near = server.addPlace("Cerca Web13", "Calle B", 12.1464, -86.2514, "2222-2222", "w13");
		assertTrue(WebAccess.submitReview(near, "ok", "3.5"));
		SearchData d = new SearchData();
		d.setId("w");
		d.setHex("w13");
		PlaceList p = launch(PlaceList.class, in(PlaceList.class).putExtra("search", d));
		ListView l = list(p);
		assertEquals(2, l.getAdapter().getCount());
		View r = l.getAdapter().getView(0, null, l);
		// Row 0 is the near place although it was added second, so the list is ordered by
		// distance.
		assertEquals("Cerca Web13|1.1 km|Calle B|1", text(r, R.id.lbl) + "|" + text(r, R.id.dist) + "|" + text(r, R.id.address) + "|" + text(r, R.id.rCount));
		assertEquals("FFFHE", stars(r));
		r = l.getAdapter().getView(1, null, l);
		assertEquals("Lejos Web13|11.1 km", text(r, R.id.lbl) + "|" + text(r, R.id.dist));
		// With no reviews the count view is INVISIBLE, so it keeps its space, and all five stars
		// are empty.
		assertEquals(View.INVISIBLE, r.findViewById(R.id.rCount).getVisibility());
		assertEquals("EEEEE", stars(r));

		// No place has type none13, so the list must close itself and show the no-result toast.
		d.setHex("none13");
		final PlaceList none = launch(PlaceList.class, in(PlaceList.class).putExtra("search", d));
		waitFor(() -> none.isFinishing());
		assertTrue(ShadowToast.showedToast(str(R.string.err_no_result)));

		// With the service unreachable, the screen shows the unexpected-error dialog, and
		// confirming it finishes the activity.
		WebAccess.BASE_URL = "http://127.0.0.1:1/x.php";
		PlaceList f = launch(PlaceList.class, in(PlaceList.class).putExtra("search", d));
		waitFor(() -> str(R.string.err_unexpect).equals(msg()));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(f.isFinishing());
	}

	@Test
	public void coordinateSearchFillsCurrentAndMapsTheNamedPoint() throws Exception {
		server.addPlace("Punto Web17", "x", 12.171717, -86.171717, "", "w17");
		LocationImpl.current = new Location("gps");
		LocationImpl.current.setLatitude(12.1717171);
		LocationImpl.current.setLongitude(-86.1717168);
		CoordinateSearch c = launch(CoordinateSearch.class);
		c.findViewById(R.id.btnMap).performClick();
		assertEquals(str(R.string.err_field_empty), msg());
		c.findViewById(R.id.btnCurrent).performClick();
		// Current fills the fields to six decimals by rounding: -86.1717168 becomes -86.171717,
		// where truncation would give -86.171716.
		assertEquals("12.171717,-86.171717", text(c, R.id.txtLat) + "," + text(c, R.id.txtLng));
		c.findViewById(R.id.btnMap).performClick();
		Intent i = next(c);
		assertEquals(MapViewer.class.getName(), i.getComponent().getClassName());
		Place p = (Place) i.getSerializableExtra("place");
		// The point is named after the place seeded at exactly those rounded coordinates.
		assertEquals("Punto Web17, Managua, Nicaragua", p.getName());
		assertEquals(p.getName(), DbHelper.loadPlaceHistory().get(0).getName());
	}
}
