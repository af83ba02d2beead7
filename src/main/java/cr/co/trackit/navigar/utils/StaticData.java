/*
 * Holds process-wide state that the first activity sets up once: preferences, resources, display
 * metrics, the Config wrapper, the web base URL and the database. init must run before getDIP,
 * getUDID or any field is read. clear closes the database and ends the process.
 */
package cr.co.trackit.navigar.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.provider.Settings;

import cr.co.trackit.navigar.custom.CustomActivity;
import cr.co.trackit.navigar.database.DbHelper;
import cr.co.trackit.navigar.web.WebAccess;
import cr.co.trackit.navigarnica.R;

public class StaticData {

	public static SharedPreferences pref;
	public static Context appContext;

	public static Resources res;
	public static int width, screenSize;
	public static float density;
	public static Config setting;

	public static boolean isRunning;

	/**
	 * The appContext check makes later calls from other activities do nothing. The application
	 * context is stored rather than the activity itself.
	 */
	public static void init(Activity ctx) {
		if (appContext == null) {
			appContext = ctx.getApplicationContext();

			pref = PreferenceManager.getDefaultSharedPreferences(appContext);
			res = appContext.getResources();
			density = res.getDisplayMetrics().density;
			width = res.getDisplayMetrics().widthPixels;
			screenSize = res.getConfiguration().screenLayout;

			// Masking keeps only the size bits of screenLayout, so the XLARGE comparison below can
			// match.
			screenSize &= Configuration.SCREENLAYOUT_SIZE_MASK;
			// Extra-large screens use a fixed density
			if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE)
				density = 2.0f;

			isRunning = true;
			CustomActivity.exit = false;

			setting = new Config(appContext);

			// Setting BASE url
			WebAccess.BASE_URL = ctx.getString(R.string.base_url);

			if (!DbHelper.isOpen()) {
				DbHelper.init(appContext);
			}
		}
	}

	/**
	 * Scales by density and truncates toward zero: at density 1.5, 10 gives 15 and 3 gives 4.
	 */
	public static int getDIP(int val) {
		return (int) ((val * density));
	}

	public static String getUDID() {
		return Settings.Secure.getString(appContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	private StaticData() {
	}

	/**
	 * System.exit then terminates the whole process, after the database is closed and isRunning is
	 * reset.
	 */
	public static void clear() {
		DbHelper.close();
		isRunning = false;
		System.exit(0);
	}
}
