/*
 * Gathers stateless UI and system helpers: alert dialogs, keyboard hiding, network checks, a phone
 * format test, Java serialization to and from bytes, locale switching and a media scan marker.
 * Failures in the byte and file helpers are printed and turned into null or nothing.
 */
package cr.co.trackit.navigar.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cr.co.trackit.navigarnica.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

public class Utils {

	public static void showDialog(Context ctx, String msg) {
		showDialog(ctx, msg, null);
	}

	public static void showDialog(Context ctx, String msg, DialogInterface.OnClickListener ok) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(msg);
		// A null listener still gives a button; the platform dialog simply closes when it is
		// pressed.
		builder.setPositiveButton(R.string.ok, ok);
		builder.create().show();
	}

	public static void showDialog(Context ctx, String msg, String pos, String neg, DialogInterface.OnClickListener posListener) {
		showDialog(ctx, msg, pos, neg, posListener, null);
	}

	public static void showDialog(Context ctx, String msg, String pos, String neg, DialogInterface.OnClickListener posListener,
			DialogInterface.OnClickListener negListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(msg);
		builder.setPositiveButton(pos, posListener);
		// Both buttons close the dialog after their listener, if any, has run.
		builder.setNegativeButton(neg, negListener);
		builder.create().show();
	}

	public static void hideKeyboard(Activity act) {
		View v = act.getCurrentFocus();
		// When nothing has focus, the decor view supplies the window token instead.
		if (v == null)
			v = act.getWindow().getDecorView();
		hideKeyboard(act, v);
	}

	public static void hideKeyboard(Activity act, View v) {
		InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public static boolean isOnline() {
		return isOnline(StaticData.appContext);
	}

	public static boolean isOnline(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, as in airplane mode, reads as offline.
		return info != null && info.isConnected();
	}

	// e.g. "8888-8888"
	public static boolean isValidCostaRicaPhone(String phone) {
		// matches needs the whole text to fit: 8888-1234 passes, while 88881234 and 8888-12345
		// fail; a null phone throws.
		return phone.matches("\\d{4}-\\d{4}");
	}

	public static byte[] serialiseObj(Object obj) {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bout);
			out.writeObject(obj);
			out.close();
			return bout.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns null on any failure, for example an object graph that holds a non-serializable
		// field.
		return null;
	}

	public static Object deSerialiseObj(byte[] data) {
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			Object obj = in.readObject();
			in.close();
			return obj;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null data, corrupt bytes and an unknown class all come back as null, so callers can't
		// tell them apart from a stored null.
		return null;
	}

	public static void changeLocale(Context ctx, Locale locale) {
		// Setting the JVM default as well makes default-locale formatting, such as
		// Commons.millsToDateTime, follow the new language.
		Locale.setDefault(locale);
		Resources res = ctx.getResources();
		Configuration config = res.getConfiguration();
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	// Keeps the gallery from scanning the folder
	public static void createNoMediaFile(File dir) {
		try {
			// createNewFile leaves an existing file alone; a missing folder ends up in the catch.
			new File(dir, ".nomedia").createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
