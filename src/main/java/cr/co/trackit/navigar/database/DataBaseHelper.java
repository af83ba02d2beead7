/*
 * Loads a bundled CSV into a fresh in-memory SQLite table each time openDataBase runs and hands
 * that database back; close releases it, and nothing is kept on disk between calls.
 */
package cr.co.trackit.navigar.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The country lookup table, built in memory from assets/country.csv (province, county, district,
 * zip code, latitude, longitude per line).
 */
public class DataBaseHelper {

	private Context ctx;
	private SQLiteDatabase db;

	public DataBaseHelper(Context ctx) {
		this.ctx = ctx;
	}

	public SQLiteDatabase openDataBase() {
		// A null path gives an in-memory database, and a second call replaces the reference held
		// for close.
		db = SQLiteDatabase.create(null);
		db.execSQL("create table " + DbConst.TBL_COUNTRY + "(" + DbConst.PROVINCE + " text, " + DbConst.COUNTY + " text, "
				+ DbConst.DISTRICT + " text, " + DbConst.ZIPCODE + " text, " + DbConst.LATITUDE + " real, "
				+ DbConst.LONGITUDE + " real)");
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(ctx.getAssets().open("country.csv"), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				// Blank lines are skipped. Every other line must split into exactly six comma
				// fields for the six placeholders, and SQLite's real affinity turns the numeric
				// text of the last two fields into numbers.
				if (line.trim().length() > 0)
					db.execSQL("insert into " + DbConst.TBL_COUNTRY + " values (?, ?, ?, ?, ?, ?)", line.split(","));
			}
			in.close();
		} catch (Exception e) {
			// Any failure ends the load, but the rows already inserted stay and the database is
			// still returned.
			e.printStackTrace();
		}
		return db;
	}

	public void close() {
		if (db != null)
			db.close();
	}
}
