/*
 * Lenient number parsing and date formatting helpers.
 */
package cr.co.trackit.navigar.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Commons {

	// 0 when the text is not a number
	public static double stringToDouble(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Null, blank or decimal text such as 12.5 all give 0.
	 */
	public static int strToInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return 0;
		}
	}

	public static String millsToDateTime(long millis) {
		// Uses the default locale and time zone; for example, 0 in English and UTC gives 01 Jan
		// 1970, 12:00 AM.
		return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(new Date(millis));
	}
}
