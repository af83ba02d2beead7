/*
 * Tests one place against the stub server: rating and commenting from PlaceInfo, CommentList for a
 * place with no reviews, shared links handled by SplashScreen and MainActivity, and WebAccess
 * answering from its cache once its server is gone. Each test adds its own place with
 * server.addPlace, so ratings and comments start empty. The in, list, text and stars helpers come
 * from WebSearchTest.
 */
package cr.co.trackit.navigarnica;

import static cr.co.trackit.navigarnica.TestApp.*;
import static cr.co.trackit.navigarnica.WebSearchTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import cr.co.trackit.navigar.map.LocationImpl;
import cr.co.trackit.navigar.model.Place;
import cr.co.trackit.navigar.model.Review;
import cr.co.trackit.navigar.utils.Const;
import cr.co.trackit.navigar.web.WebAccess;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** One place: review, comments, shared links, offline answers. */
@RunWith(RobolectricTestRunner.class)
public class WebPlaceTest {
	@Before
	public void setUp() throws Exception {
		reset();
	}

	/**
	 * Fills the latest dialog's stars and comment and presses OK.
	 */
	static void send(float stars, String comment) {
		AlertDialog d = dialog();
		((RatingBar) d.findViewById(R.id.ratingBar)).setRating(stars);
		((EditText) d.findViewById(R.id.txt)).setText(comment);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void reviewNeedsStarAndCommentThenCountsAndShowsInComments() throws Exception {
		String id = server.addPlace("Resena Web14", "Calle C", 12.1414, -86.2514, "2222-1414", "w14");
		final PlaceInfo a = launch(PlaceInfo.class, in(PlaceInfo.class).putExtra("extraData", WebAccess.getPOIDetail(id)));
		assertEquals(View.GONE, a.findViewById(R.id.lblRating).getVisibility());
		a.findViewById(R.id.btnReview).performClick();
		// After an error is dismissed with ok, send works on the latest dialog, so the review form
		// must be shown again.
		send(0, "Muy bueno");
		assertEquals(str(R.string.err_review_star), msg());
		ok();
		// A comment of a single space counts as empty.
		send(4, " ");
		assertEquals(str(R.string.err_review_comment), msg());
		ok();
		send(4, "Muy bueno");
		// The review is sent in the background, and the button is disabled once it is done.
		waitFor(() -> !a.findViewById(R.id.btnReview).isEnabled());
		assertEquals("1", text(a, R.id.lblRating));
		assertEquals("FFFFE", stars(a.getWindow().getDecorView()));
		ArrayList<Review> r = WebAccess.getComments(id);
		assertEquals(1, r.size());
		assertEquals("Muy bueno", r.get(0).getComment());
		assertEquals(4, r.get(0).getRating(), 0);

		a.findViewById(R.id.btnComment).performClick();
		CommentList c = launch(CommentList.class, shadowOf(a).getNextStartedActivity());
		ListView l = list(c);
		View row = l.getAdapter().getView(0, null, l);
		assertEquals("Muy bueno", text(row, R.id.lbl));
		// Each comment row shows a yyyy-mm-dd date.
		assertTrue(text(row, R.id.dist).matches("\\d{4}-\\d\\d-\\d\\d .*"));
		assertEquals("FFFFE", stars(row));
	}

	@Test
	public void commentsOfAnUnreviewedPlaceCloseWithAToast() throws Exception {
		String id = server.addPlace("Sin Web16", "Calle E", 12.1616, -86.2514, "", "w16");
		final CommentList c = launch(CommentList.class, in(CommentList.class).putExtra("extraData", id));
		// With no reviews, CommentList finishes itself and shows err_no_comment.
		waitFor(() -> c.isFinishing());
		assertTrue(ShadowToast.showedToast(str(R.string.err_no_comment)));
	}

	@Test
	public void sharedLinksOpenTheMapOrThePlace() throws Exception {
		String id = server.addPlace("Enlace Web19", "Calle D", 12.191919, -86.191919, "", "w19");
		LocationImpl.current = MapScreensTest.fix("gps", 12.13, -86.25); // no repeating toast to outlive this test
		// A VIEW link with coordinates makes the splash pass them to the menu as the "geo" extra.
		SplashScreen s = launch(SplashScreen.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://places.example/?geo=12.191919,-86.191919")));
		Intent i = next(s);
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("12.191919,-86.191919", i.getStringExtra("geo"));
		// The menu turns "geo" into a MapViewer destination named by reverse geocoding.
		i = next(launch(MainActivity.class, i));
		assertEquals(MapViewer.class.getName(), i.getComponent().getClassName());
		assertEquals("Enlace Web19, Managua, Nicaragua", ((Place) i.getSerializableExtra("place")).getName());

		// A "pid" extra makes the menu fetch that place and open PlaceInfo.
		i = next(launch(MainActivity.class, in(MainActivity.class).putExtra("pid", id)));
		assertEquals(PlaceInfo.class.getName(), i.getComponent().getClassName());
		assertEquals("Enlace Web19", ((Place) i.getSerializableExtra("extraData")).getName());

		// No place has id "0", so the menu shows err_no_place after its background fetch.
		launch(MainActivity.class, in(MainActivity.class).putExtra("pid", "0"));
		waitFor(() -> str(R.string.err_no_place).equals(msg()));
	}

	@Test
	public void cachedCategoriesAndNamesServeWhenTheServerIsGone() throws Exception {
		// A separate server, so stopping it leaves the shared one running; geocoding keeps the
		// shared URL.
		StubServer own = StubServer.start();
		WebAccess.BASE_URL = own.serviceUrl();
		WebAccess.REVERSE_GEOCODE_URL = own.reverseUrl();
		assertEquals(3, WebAccess.getCategories(null).size());
		assertEquals("Pizza Valenti, Managua, Nicaragua", WebAccess.getLocationByCoordinate(12.124, -86.259).getName());
		// Cache file names contain the encoded request URL. The greedy pattern removes everything
		// through the last colon, leaving the port, so a port of 8123 gives "%3A8123%2F".
		final String port = "%3A" + own.url().replaceAll(".*:", "") + "%2F";
		waitFor(() -> {
			int n = 0;
			for (File f : Const.WEB_DIR.listFiles())
				n += f.getName().contains(port) && f.length() > 0 ? 1 : 0;
			// Two files are expected: one for the categories and one for the reverse-geocode
			// answer.
			return n == 2;
		});
		// Once the server is stopped, the category list and the reverse-geocode name must still
		// come back from the cache.
		own.stop();
		PlaceSearch p = launch(PlaceSearch.class);
		ListView l = list(p);
		assertEquals(3, l.getAdapter().getCount());
		assertEquals("Pizza Valenti, Managua, Nicaragua", WebAccess.getLocationByCoordinate(12.124, -86.259).getName());
	}
}
