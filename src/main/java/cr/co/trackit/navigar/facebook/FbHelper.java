/*
 * Static Facebook entry points for sharing, login, logout and posting; as shown, each method
 * returns without doing anything, and FACEBOOK holds null.
 */
package cr.co.trackit.navigar.facebook;

import android.app.Activity;

public class FbHelper {

	public static void share(Activity act) {
		
	}

	public static void onLogin(Activity act,
			String fbStart) {
		
	}

	public static void onLogout(Activity act) {
		
	}

	public static void post2Wall(String name, String comment) {
		
	}

	public static final String FACEBOOK = null;

}
