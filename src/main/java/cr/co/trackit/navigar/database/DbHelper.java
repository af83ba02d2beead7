/*
 * Static access to two SQLite databases: the app's own, opened through DbAdapter for history and
 * favorites, and a second, opened through DataBaseHelper, holding the country table of provinces,
 * counties, districts, zip codes and coordinates. init must run before any other method, since
 * each one uses the static handles it sets, and close releases both. Places are stored serialised
 * and keyed by their lat/lon string, so saving the same coordinates again updates the row instead
 * of adding one. Country lookups narrow step by step: provinces, then a province's counties, then
 * their districts, then coordinates or zip code.
 */
package cr.co.trackit.navigar.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cr.co.trackit.navigar.map.LocationImpl;
import cr.co.trackit.navigar.model.Place;
import cr.co.trackit.navigar.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeSet;

public class DbHelper {

	private static DbAdapter dbAdapter;
	private static DataBaseHelper dataBaseHelper;
	private static SQLiteDatabase db;
	private static SQLiteDatabase dbExt;

	public static void init(Context ctx) {
		dbAdapter = new DbAdapter(ctx);
		dataBaseHelper = new DataBaseHelper(ctx);
		db = dbAdapter.open();
		dbExt = dataBaseHelper.openDataBase();
		Log.e("OPEN", "OPENDB" + db);
	}

	/**
	 * Checks only the app database, not the country one.
	 */
	public static boolean isOpen() {
		return db != null && db.isOpen();
	}

	/**
	 * An exception from either close, including the one thrown when init never ran, is printed and
	 * not rethrown.
	 */
	public static void close() {
		try {
			dbAdapter.close();
			dataBaseHelper.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveHistory(Place p) {
	    ContentValues cv = new ContentValues();
	    cv.put(DbConst.OBJ_PLACE, Utils.serialiseObj(p));
	    cv.put(DbConst.LAT_LON, p.getLatLong());
	    // Current time in milliseconds, used to order history newest first.
	    cv.put(DbConst.TIMESTAMP, System.currentTimeMillis());
	    
	    String where = DbConst.LAT_LON +"=?";
	    String[] arg = new String[] { p.getLatLong() };
	    // update returns the number of changed rows; zero means no row has this lat/lon yet, so a
	    // new one is inserted.
	    if(db.update(DbConst.TBL_HISTORY, cv, where, arg) <= 0) {
	    	db.insert(DbConst.TBL_HISTORY, null, cv);
	    }
	}
	
	public static ArrayList<Place> loadPlaceHistory() {
		ArrayList<Place> list = new ArrayList<Place>();
		
		Cursor c = db.query(DbConst.TBL_HISTORY, new String[] { DbConst.OBJ_PLACE, DbConst.TIMESTAMP }, null, null, null, null, DbConst.TIMESTAMP+" DESC");
		while(c.moveToNext()) {
			// The timestamp stored in the row replaces whatever the serialised object carried.
			Place p = (Place) Utils.deSerialiseObj(c.getBlob(0));
			p.setTimestamp(c.getLong(1));
			// Rows arrive newest first, so the ten newest are returned and every older row is
			// deleted by its lat/lon; with 12 rows, the 11th and 12th are removed during this
			// load.
			if(list.size() < 10) {
				list.add(p);
			} else {
				String where = DbConst.LAT_LON +"=?";
			    String[] arg = new String[] { p.getLatLong() };
				db.delete(DbConst.TBL_HISTORY, where, arg);
			}
		}
		c.close();

		return list;
	}
	
	public static void saveFavorite(Place p) {
	    ContentValues cv = new ContentValues();
	    cv.put(DbConst.OBJ_PLACE, Utils.serialiseObj(p));
	    cv.put(DbConst.LAT_LON, p.getLatLong());
	    cv.put(DbConst.TIMESTAMP, System.currentTimeMillis());
	    
	    String where = DbConst.LAT_LON +"=?";
	    String[] arg = new String[] { p.getLatLong() };
	    // Same update-or-insert as saveHistory, but into the favorites table.
	    if(db.update(DbConst.TBL_FAV, cv, where, arg) <= 0) {
	    	db.insert(DbConst.TBL_FAV, null, cv);
	    }
	}
	public static void deleteFavorite(Place p) {
	    String where = DbConst.LAT_LON +"=?";
	    String[] arg = new String[] { p.getLatLong() };
	    // Removes every favorite stored under the same lat/lon string.
	    db.delete(DbConst.TBL_FAV, where, arg);
	}
	
	public static ArrayList<Place> loadFavorites() {
		// Orders favorites by ascending distance from LocationImpl.getDistanceMeter, nearest
		// first.
		TreeSet<Place> ts = new TreeSet<Place>(new Comparator<Place>() {
			@Override
			public int compare(Place lhs, Place rhs) {
				double d1 = LocationImpl.getDistanceMeter(lhs.getLatitude(), lhs.getLongitude());
				double d2 = LocationImpl.getDistanceMeter(rhs.getLatitude(), rhs.getLongitude());
				// never report equality, so places at the same distance are all kept
				return d1 - d2 == 0 ? -1 : (d1 < d2 ? -1 : 1);
			}
		});
		Cursor c = db.query(DbConst.TBL_FAV, new String[] { DbConst.OBJ_PLACE, DbConst.TIMESTAMP }, null, null, null, null, DbConst.TIMESTAMP+" DESC");
		while(c.moveToNext()) {
			Place p = (Place) Utils.deSerialiseObj(c.getBlob(0));
			p.setTimestamp(c.getLong(1));
			ts.add(p);
		}
		c.close();
		// Because ties compare as -1, a later-read place goes before an equal-distance one, so
		// among ties older timestamps come first.
		return new ArrayList<Place>(ts);
	}

	public static ArrayList<String> loadProvinces() {
		ArrayList<String> ts = new ArrayList<String>();
		// Distinct query sorted by province, so each province name appears once.
		Cursor c = dbExt.query(true, DbConst.TBL_COUNTRY, new String[] { DbConst.PROVINCE }, null, null, null, null, DbConst.PROVINCE, null);
		while(c.moveToNext()) {
			ts.add(c.getString(0));
		}
		c.close();
		return ts;
	}
	public static ArrayList<String> loadZipCode() {
		ArrayList<String> ts = new ArrayList<String>();
		Cursor c = dbExt.query(true, DbConst.TBL_COUNTRY, new String[] { DbConst.ZIPCODE }, null, null, null, null, DbConst.ZIPCODE, null);
		while(c.moveToNext()) {
			ts.add(c.getString(0));
		}
		c.close();
		return ts;
	}

	public static ArrayList<String> loadCounty(String province) {
		ArrayList<String> ts = new ArrayList<String>();
		String where = DbConst.PROVINCE+"=?";
		String[] arg = new String[] { province };
		// Counties of the given province only, each listed once and sorted.
		Cursor c = dbExt.query(true, DbConst.TBL_COUNTRY, new String[] { DbConst.COUNTY }, where, arg, null, null, DbConst.COUNTY, null);
		while(c.moveToNext()) {
			ts.add(c.getString(0));
		}
		c.close();
		return ts;
	}

	public static ArrayList<String> loadDistrict(String province, String county) {
		ArrayList<String> ts = new ArrayList<String>();
		String where = DbConst.PROVINCE+"=? and "+DbConst.COUNTY+"=?";
		String[] arg = new String[] { province, county };
		// Districts matching both the province and the county.
		Cursor c = dbExt.query(true, DbConst.TBL_COUNTRY, new String[] { DbConst.DISTRICT }, where, arg, null, null, DbConst.DISTRICT, null);
		while(c.moveToNext()) {
			ts.add(c.getString(0));
		}
		c.close();
		return ts;
	}
	
	public static double[] loadLatLong(String province, String county, String district, String zip) {
		String where, arg[];
		// A non-null zip takes precedence and is looked up alone; otherwise the three names must
		// all match.
		if(zip == null) {
			where = DbConst.PROVINCE+"=? and "+DbConst.COUNTY+"=? and "+ DbConst.DISTRICT +"=?";
			arg = new String[] { province, county, district };
		} else {
			where = DbConst.ZIPCODE+"=?";
			arg = new String[] { zip };
		}
		Cursor c = dbExt.query(true, DbConst.TBL_COUNTRY, new String[] { DbConst.LATITUDE, DbConst.LONGITUDE }, where, arg, null, null, null, null);
		// Latitude goes in d[0] and longitude in d[1]; only the first matching row is read, and
		// with no match the array stays {0, 0}.
		double[] d = new double[2];
		if(c.moveToNext()) {
			d[0] = c.getDouble(0);
			d[1] = c.getDouble(1);
		}
		c.close();
		return d;
	}
	
	public static String getZipCode(String province, String county, String district) {
		String where = DbConst.PROVINCE+"=? and "+DbConst.COUNTY+"=? and "+ DbConst.DISTRICT +"=?";
		String[] arg = new String[] { province, county, district };
		Cursor c = dbExt.query(true, DbConst.TBL_COUNTRY, new String[] { DbConst.ZIPCODE }, where, arg, null, null, null, null);
		// Stays null when no row matches the three names.
		String zip = null;
		if(c.moveToNext()) {
			zip = c.getString(0);
		}
		c.close();
		return zip;
	}
}
