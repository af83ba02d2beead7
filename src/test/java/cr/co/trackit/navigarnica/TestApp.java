/*
 * Shared static helpers that every test class imports. reset runs in each @Before, and launch
 * builds activities through their full setup. idle and waitFor drain Robolectric's main looper,
 * which only runs posted work when it is idled, so helpers idle after each action. dialog and msg
 * read the latest dialog.
 */
package cr.co.trackit.navigarnica;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import cr.co.trackit.navigar.database.DbHelper;
import cr.co.trackit.navigar.map.LocationImpl;
import cr.co.trackit.navigar.model.Filter;
import cr.co.trackit.navigar.utils.StaticData;
import cr.co.trackit.navigar.web.WebAccess;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** The one test helper: fresh app state, screens, waiting for background work, the local server. */
public class TestApp {
	/**
	 * Static, so the stub server is started once and reused by every test, while reset only
	 * re-points the URLs.
	 */
	static StubServer server;

	/** Static state as a new process has it, with the web service and geocoder on the local server. */
	static void reset() throws Exception {
		// Closes a database left open by an earlier test before StaticData is initialised again.
		if (DbHelper.isOpen()) DbHelper.close();
		StaticData.appContext = null;
		StaticData.init(Robolectric.buildActivity(Activity.class).get());
		// The current fix and the search filter are static and would otherwise carry over between
		// tests.
		LocationImpl.current = null;
		SearchFilter.filter = new Filter();
		if (server == null) server = StubServer.start();
		// Set again on every reset because some tests point BASE_URL at their own server.
		WebAccess.BASE_URL = server.serviceUrl();
		WebAccess.GEOCODE_URL = server.searchUrl();
		WebAccess.REVERSE_GEOCODE_URL = server.reverseUrl();
	}

	static <T extends Activity> T launch(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static <T extends Activity> T launch(Class<T> c) {
		return launch(c, new Intent(StaticData.appContext, c));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for at most 10 s. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		// 500 rounds of 20 ms give roughly 10 s before the test fails.
		for (int i = 0; i < 500; i++) {
			idle();
			if (done.call()) return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** The screen's next started activity, once its background work has started it. */
	static Intent next(final Activity a) throws Exception {
		// Peeks so the intent stays queued for getNextStartedActivity to take.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** The latest dialog's message, or null with none. */
	static String msg() {
		// Concatenating turns the CharSequence into a String; a dialog with no message yields
		// "null".
		return dialog() == null ? null : "" + shadowOf(dialog()).getMessage();
	}

	static String str(int id) {
		return StaticData.appContext.getString(id);
	}

	/** Presses the latest dialog's positive button. */
	static void ok() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}
}
