/*
 * Holds shared constants: the app's folder tree on external storage, which is created when the
 * class is first initialized, and string keys and action names used elsewhere.
 */
package cr.co.trackit.navigar.utils;

import android.os.Environment;

import java.io.File;

public class Const {

	public static final File ROOT_DIR = new File(
			Environment.getExternalStorageDirectory(), "NavigarGPS");
	public static final File WEB_DIR = new File(ROOT_DIR, "web");
	public static final File CACHE_DIR = new File(ROOT_DIR, "Cache");

	static {
		// The .nomedia marker is added only when the root folder is newly made, and the mkdirs
		// results are not checked.
		if (!ROOT_DIR.exists()) {
			ROOT_DIR.mkdirs();
			Utils.createNoMediaFile(ROOT_DIR);
		}
		if (!WEB_DIR.exists()) {
			WEB_DIR.mkdirs();
		}
		if (!CACHE_DIR.exists()) {
			CACHE_DIR.mkdirs();
		}
	}

	/**
	 * These String literals are compile-time constants, so reading them does not run the static
	 * block above. Only touching the File fields does.
	 */
	public static final String PID = "pid";
	public static final String GEO = "geo";
	public static final String PLACE = "place";
	public static final String SEARCH = "search";
	public static final String LANGUAGE = "language";
	public static final String SHOW_MAP_HELP = "showMapHelp";
	public static final String EXTRA_DATA = "extraData";
	public static final String VIEW_ACTION = "http://maps.example/?";

	public static final String ACTION_TOAST = "naviagar.pause.toast";
	public static final String LENGTH = "lengthTime";
}
