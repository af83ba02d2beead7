/*
 * Reads and writes two boolean user settings, the distance unit and keep-display-on, in the app's
 * default shared preferences, so every instance sees the same stored values.
 */
package cr.co.trackit.navigar.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Config {

	private static final String KM_UNIT = "setting_km_unit";
	private static final String DISPLAY_ON = "setting_display_on";
	private SharedPreferences pref;

	public Config(Context context) {
		pref = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean isKmUnit() {
		// Kilometres are the default until setUnit stores a value.
		return pref.getBoolean(KM_UNIT, true);
	}

	public void setUnit(boolean isKm) {
		// commit writes synchronously on the calling thread, and its success result is ignored.
		pref.edit().putBoolean(KM_UNIT, isKm).commit();
	}

	public boolean isDisplayAlwaysOn() {
		return pref.getBoolean(DISPLAY_ON, false);
	}

	public void setDisplay(boolean isAlwaysOn) {
		pref.edit().putBoolean(DISPLAY_ON, isAlwaysOn).commit();
	}
}
