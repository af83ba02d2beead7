/*
 * Drives the place screens end to end under Robolectric. It covers the search list and its filter
 * against a local HTTP stub, the place screen's save, share, navigate and report actions against a
 * local mail server, and the favourites and history list. Each test starts from reset and reads
 * screen state through shared helpers such as launch, dialog, msg, ok, idle and waitFor.
 */
package cr.co.trackit.navigarnica;

import static cr.co.trackit.navigarnica.LocalScreensTest.*;
import static cr.co.trackit.navigarnica.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import cr.co.trackit.navigar.database.DbHelper;
import cr.co.trackit.navigar.model.Place;
import cr.co.trackit.navigar.model.SearchData;
import cr.co.trackit.navigar.utils.StaticData;
import cr.co.trackit.navigar.web.WebAccess;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Search filter, place info, problem reports, favourites and history. */
@RunWith(RobolectricTestRunner.class)
public class LocalPlaceTest {
	@Before
	public void setUp() throws Exception {
		reset();
	}

	/**
	 * Selects the last item equal to v, or leaves the selection unchanged if none matches, then
	 * idles the main looper so selection listeners run before the caller continues.
	 */
	static void pick(Spinner s, String v) {
		for (int i = 0; i < s.getCount(); i++)
			if (s.getItemAtPosition(i).equals(v)) s.setSelection(i);
		idle();
	}

	/**
	 * Returns the name of the Place at row i of the list's adapter; it fails if the adapter holds
	 * anything else.
	 */
	static String row(ListView l, int i) {
		return ((Place) l.getAdapter().getItem(i)).getName();
	}

	static Place pizza() {
		return place("1", "Pizza Valenti", 12.124, -86.259);
	}

	/**
	 * Opens the place screen for p, which is passed as the extraData extra the screen reads.
	 */
	static PlaceInfo info(Place p) {
		return launch(PlaceInfo.class, new Intent(StaticData.appContext, PlaceInfo.class).putExtra("extraData", p));
	}

	@Test
	public void filterCascadeErrorsAndItsSearch() throws Exception {
		// Holds the query string of the latest request, so assertions can check which coordinates
		// the list sent.
		final String[] got = new String[1];
		// Port 0 lets the system choose a free loopback port, which is read back below for the
		// base URL.
		HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		h.createContext("/", ex -> {
			got[0] = ex.getRequestURI().getQuery();
			// Each post is formatted with an id, a label and a pincode. A has 11000 and B has
			// 11200, so a zip filter keeps exactly one of them.
			String p = "{'id':'%s','label':'%s','street':'s','location':'l','latitude':'12.13','longitude':'-86.25','rating':'0','already_reviewd':false,'phone':'','pincode':'%s'}";
			byte[] b = ("{'posts':[" + String.format(p, 8, "A", "11000") + "," + String.format(p, 9, "B", "11200") + "]}").getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		h.start();
		// Points every later web call of the app at this stub.
		WebAccess.BASE_URL = "http://127.0.0.1:" + h.getAddress().getPort() + "/";
		SearchData sd = new SearchData();
		sd.setKeyword("a");
		PlaceList pl = launch(PlaceList.class, new Intent(StaticData.appContext, PlaceList.class).putExtra("search", sd));
		ListView list = (ListView) pl.findViewById(R.id.list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getCount());

		pl.findViewById(R.id.btnFilter).performClick();
		Intent fi = shadowOf(pl).getNextStartedActivity();
		SearchFilter sf = launch(SearchFilter.class, fi);
		// The district spinner starts hidden. Pressing next then reports the first missing level:
		// province, then county.
		assertEquals(View.GONE, sf.findViewById(R.id.spinDist).getVisibility());
		sf.findViewById(R.id.btnNext).performClick();
		assertEquals(str(R.string.err_filter_province), msg());
		pick((Spinner) sf.findViewById(R.id.spinProv), "Managua");
		sf.findViewById(R.id.btnNext).performClick();
		assertEquals(str(R.string.err_filter_county), msg());
		pick((Spinner) sf.findViewById(R.id.spinCounty), "Managua");
		sf.findViewById(R.id.btnNext).performClick();
		assertTrue(sf.isFinishing());
		// Choosing the province and county fills in the district without a pick, and the filter
		// lives in a static field of SearchFilter.
		assertEquals("Centro", SearchFilter.filter.getDistrict());
		// Hands the filter screen's OK back to the list, as returning from that screen would; the
		// list answers with a fresh query.
		shadowOf(pl).receiveResult(fi, android.app.Activity.RESULT_OK, null);
		waitFor(() -> list.getAdapter() != null);
		assertTrue(got[0], got[0].contains("c_latitude=12.1364&c_longitude=-86.2514"));
		// The stub returns both posts again, but only A, the one the filter matches, stays.
		assertEquals(1, list.getCount());
		assertEquals("A", row(list, 0));

		sf = launch(SearchFilter.class, fi);
		// btnNext1 is the zip path. Pressing it with no zip reports the zip error; after picking
		// 11200, the query carries that zip's coordinates and only B is left.
		sf.findViewById(R.id.btnNext1).performClick();
		assertEquals(str(R.string.err_filter_zip), msg());
		pick((Spinner) sf.findViewById(R.id.spinZip), "11200");
		sf.findViewById(R.id.btnNext1).performClick();
		assertTrue(sf.isFinishing());
		shadowOf(pl).receiveResult(fi, android.app.Activity.RESULT_OK, null);
		waitFor(() -> list.getAdapter() != null);
		assertTrue(got[0], got[0].contains("c_latitude=12.1967&c_longitude=-86.0978"));
		assertEquals("B", row(list, 0));
		h.stop(0);
	}

	@Test
	public void placeInfoSaveShareAndGo() throws Exception {
		PlaceInfo pi = info(pizza());
		// Save opens a name prompt prefilled with the place name, and the favourite stores the
		// edited name.
		pi.findViewById(R.id.btnSave).performClick();
		EditText t = (EditText) shadowOf(dialog()).getView();
		assertEquals("Pizza Valenti", t.getText().toString());
		t.setText("Mine");
		ok();
		assertEquals("Mine", DbHelper.loadFavorites().get(0).getName());
		// Share starts a chooser whose text carries the place link, with the place id as pid.
		pi.findViewById(R.id.btnShare).performClick();
		assertTrue(text(shadowOf(pi).getNextStartedActivity()).contains("http://places.example/?pid=1\n"));
		// With activity checks off, Robolectric records any started intent, so Go's navigation URI
		// with ll=lat,lon is seen directly.
		pi.findViewById(R.id.btnGo).performClick();
		assertEquals("waze://?ll=12.124,-86.259&navigate=yes", shadowOf(pi).getNextStartedActivity().getDataString());

		// A place with no id and a coordinate-style name, the form the geocoder fallback uses,
		// gets an empty name prompt; saving it empty keeps the generated name.
		PlaceInfo geo = info(place(null, "Lat: 1.5, Lon:2.5", 1.5, 2.5));
		geo.findViewById(R.id.btnSave).performClick();
		assertEquals("", ((EditText) shadowOf(dialog()).getView()).getText().toString());
		ok();
		assertEquals(2, DbHelper.loadFavorites().size());
		assertEquals("Lat: 1.5, Lon:2.5", DbHelper.loadFavorites().get(1).getName());
		geo.findViewById(R.id.btnShare).performClick();
		// Without an id, sharing falls back to a geo link with six decimals.
		assertTrue(text(shadowOf(geo).getNextStartedActivity()).contains("?geo=1.500000,2.500000\n"));

		Application app = RuntimeEnvironment.getApplication();
		// From here on, an intent starts only if something resolves it. Only the store page is
		// registered, so Go can't open navigation; it shows a toast and opens the store instead.
		shadowOf(app).checkActivities(true);
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "store";
		ri.activityInfo.name = "store.Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, ri);
		pi.findViewById(R.id.btnGo).performClick();
		assertEquals(str(R.string.msg_install_waze), ShadowToast.getTextOfLatestToast());
		assertEquals(market.getDataString(), shadowOf(pi).getNextStartedActivity().getDataString());
	}

	/**
	 * Runs one report: picks problem which from the list, fills its follow-up dialog unless which
	 * is 0 and presses OK, then waits for the dialog that replaces it and returns its message.
	 */
	String report(PlaceInfo pi, int which, String... typed) throws Exception {
		pi.findViewById(R.id.btnReport).performClick();
		AlertDialog before = dialog();
		shadowOf(before).clickOnItem(which);
		idle();
		if (which > 0) {
			before = dialog();
			View v = shadowOf(before).getView();
			// The follow-up view is either one text field or a layout with latitude and longitude
			// fields, and the typed values fill them in order.
			EditText[] f = v instanceof EditText ? new EditText[] { (EditText) v }
					: new EditText[] { (EditText) v.findViewById(R.id.txtLat), (EditText) v.findViewById(R.id.txtLng) };
			// Appending one character at a time feeds any text watcher as typing would. The mail
			// check below expects 888812345 to arrive as 8888-1234.
			for (int i = 0; i < typed.length; i++)
				for (char c : typed[i].toCharArray())
					f[i].append("" + c);
			ok();
		}
		final AlertDialog b = before;
		// Waits past the progress dialog, so the message read is the final error or confirmation,
		// not the dialog just answered.
		waitFor(() -> dialog() != b && !(dialog() instanceof ProgressDialog));
		return msg();
	}

	/**
	 * Drops the four-character jar: prefix and everything from !/ on, which leaves the URL of the
	 * jar file itself. A class that isn't loaded from a jar gives indexOf -1 and throws.
	 */
	static URL jar(String c) throws Exception {
		String u = ClassLoader.getSystemResource(c.replace('.', '/') + ".class").toString();
		return new URL(u.substring(4, u.indexOf("!/")));
	}

	/**
	 * Calls the first public method with that name and argument count, without checking types, and
	 * returns null when none exists. This works across class loaders, where direct typing can't.
	 */
	static Object call(Object o, String m, Object... a) throws Exception {
		for (Method x : o.getClass().getMethods())
			if (x.getName().equals(m) && x.getParameterCount() == a.length) return x.invoke(o, a);
		return null;
	}

	@Test
	public void reportsAreCheckedAndMailed() throws Exception {
		// GreenMail's own loader: it asks for the default session without an authenticator
		ClassLoader cl = new URLClassLoader(new URL[] { jar("com.icegreen.greenmail.util.GreenMail"), jar("javax.mail.Session"), jar("javax.activation.DataSource"),
				jar("org.slf4j.Logger") }, ClassLoader.getPlatformClassLoader());
		// The platform parent keeps this loader from seeing the test classpath, so GreenMail's
		// mail classes are copies separate from the app's.
		Class<?> ss = cl.loadClass("com.icegreen.greenmail.util.ServerSetup");
		// Port 0 with dynamicPort lets the server take any free port, which is read back for the
		// session properties.
		Object mail = cl.loadClass("com.icegreen.greenmail.util.GreenMail").getConstructor(ss)
				.newInstance(call(ss.getConstructor(int.class, String.class, String.class).newInstance(0, "127.0.0.1", "smtp"), "dynamicPort"));
		call(mail, "start");
		// Registers the mailbox and the login the sender authenticates with.
		call(mail, "setUser", "reports@mail.example", "YOUR_SMTP_USER", "YOUR_SMTP_PASSWORD");
		Properties props = new Properties();
		props.put("mail.smtp.host", "127.0.0.1");
		props.put("mail.smtp.port", "" + call(call(mail, "getSmtp"), "getPort"));
		props.put("mail.smtp.auth", "true");
		// The first default session in this loader is the one later callers share, so the app's
		// sends go to the local server with this login.
		Session.getDefaultInstance(props, new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication("YOUR_SMTP_USER", "YOUR_SMTP_PASSWORD");
			}
		});
		try {
			PlaceInfo pi = info(pizza());
			String sent = str(R.string.msg_report_sent);
			// Each invalid input returns its error and sends nothing: an empty name, no phone, a
			// three-digit phone, latitude only, or a blank comment.
			assertEquals(str(R.string.err_empty_name), report(pi, 1, ""));
			assertEquals(str(R.string.err_phone_empty), report(pi, 2));
			assertEquals(str(R.string.err_invalid_phone), report(pi, 2, "888"));
			assertEquals(str(R.string.err_coord_empty), report(pi, 3, "12.1"));
			assertEquals(str(R.string.err_comment_empty), report(pi, 4, " "));
			// Item 0 needs no input and sends at once.
			assertEquals(sent, report(pi, 0));
			assertEquals(sent, report(pi, 1, "Pizza V"));
			assertEquals(sent, report(pi, 2, "888812345"));
			assertEquals(sent, report(pi, 3, "12.1", "-86.2"));
			assertEquals(sent, report(pi, 4, "Closed"));
			Object[] m = (Object[]) call(mail, "getReceivedMessages");
			Method body = cl.loadClass("com.icegreen.greenmail.util.GreenMailUtil").getMethod("getBody", cl.loadClass("javax.mail.Part"));
			// Exactly five mails show that the error cases sent none. Each body names the place
			// and holds its problem text, with N/A where no comment was asked for.
			assertEquals(5, m.length);
			String[] want = { "Place does not exist<br/><b>Comment:</b>  N/A", "Wrong name<br/><b>Comment:</b>  Pizza V",
					"Wrong phone<br/><b>Comment:</b>  8888-1234", "Latitude: 12.1<br/>Longitude: -86.2", "Other problem<br/><b>Comment:</b>  Closed" };
			for (int i = 0; i < 5; i++) {
				String b = (String) body.invoke(null, m[i]);
				assertTrue(b, b.contains("Pizza Valenti") && b.contains(want[i]));
			}
		} finally {
			// Stops the server even when an assertion fails.
			call(mail, "stop");
		}
	}

	@Test
	public void favouritesAndHistory() throws Exception {
		// extraData true opens favourites; with none saved, the screen finishes with a toast.
		FavList f = launch(FavList.class, new Intent(StaticData.appContext, FavList.class).putExtra("extraData", true));
		waitFor(() -> f.isFinishing());
		assertEquals(str(R.string.err_no_fav), ShadowToast.getTextOfLatestToast());
		DbHelper.saveFavorite(place(null, "Near", 12.1365, -86.2514));
		DbHelper.saveFavorite(pizza());
		FavList fav = launch(FavList.class, f.getIntent());
		ListView list = (ListView) fav.findViewById(R.id.list);
		waitFor(() -> list.getAdapter() != null);
		// Near comes first, and clicking it opens the map. The other row opens a screen whose
		// place carries rating 4.5 with a count of 2, and that rating is also written back to the
		// stored favourite.
		assertEquals("Near", row(list, 0));
		list.performItemClick(null, 0, 0);
		assertEquals(MapViewer.class.getName(), shadowOf(fav).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(null, 1, 1);
		Place p = (Place) next(fav).getSerializableExtra("extraData");
		assertEquals(4.5f, p.getRating(), 0.01);
		assertEquals(2, p.getReviewCount());
		assertEquals(4.5f, DbHelper.loadFavorites().get(1).getRating(), 0.01);
		// A long click asks to delete, and confirming removes the row from both the list and the
		// database.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals(str(R.string.alert_del_fav), msg());
		ok();
		assertEquals(1, list.getCount());
		assertEquals("Pizza Valenti", DbHelper.loadFavorites().get(0).getName());

		// No extraData means history mode, which starts empty.
		FavList h = launch(FavList.class, new Intent(StaticData.appContext, FavList.class));
		waitFor(() -> h.isFinishing());
		assertEquals(str(R.string.err_no_result), ShadowToast.getTextOfLatestToast());
		// Eleven saves three milliseconds apart get distinct timestamps. The list keeps the ten
		// newest, newest first, so H10 leads, H1 is last and H0 is gone.
		for (int i = 0; i < 11; i++) {
			DbHelper.saveHistory(place(null, "H" + i, 12 + i / 100.0, -86));
			Thread.sleep(3);
		}
		FavList hist = launch(FavList.class, h.getIntent());
		ListView hl = (ListView) hist.findViewById(R.id.list);
		waitFor(() -> hl.getAdapter() != null);
		assertEquals(10, hl.getCount());
		assertEquals("H10", row(hl, 0));
		assertEquals("H1", row(hl, 9));
	}
}
