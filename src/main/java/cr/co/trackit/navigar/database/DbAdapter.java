/*
 * Opens the app's persistent database, creating it on first use from the table statements of
 * DbConst; open returns the writable handle.
 */
package cr.co.trackit.navigar.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the history and favourite tables of DbConst.
 */
public class DbAdapter extends SQLiteOpenHelper {

	public DbAdapter(Context ctx) {
		super(ctx, DbConst.DATABASE_NAME, null, DbConst.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : DbConst.CREATE_TABLES)
			db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change drops every table listed in DbConst.TABLES and recreates them, so the
		// stored history and favourites are lost.
		for (String tbl : DbConst.TABLES)
			db.execSQL("drop table if exists " + tbl);
		onCreate(db);
	}

	public SQLiteDatabase open() {
		return getWritableDatabase();
	}
}
