/*
 * Defines the SQLite database name and version, the table and column names, and builds the create
 * statements for the history and favorite tables from per-table field lists. Each created table
 * gets an autoincrement integer _id primary key followed by its fields in list order, all declared
 * as text here. CREATE_TABLES and TABLES list the two local tables in the same order; the country
 * table and its upper-case columns are only named, with no create statement built for them.
 */
package cr.co.trackit.navigar.database;

public class DbConst {

	final public static String DATABASE_NAME = "Navigar.db";
	final public static int DATABASE_VERSION = 4;
	
	public static final String ID = "_id";
	public static final String LAT_LON = "latlon";
	public static final String TIMESTAMP = "timemillis";
	public static final String OBJ_PLACE = "placeObj";

	public static final String TBL_HISTORY = "tblHistory";
	public static final String TBL_FAV = "tblFavorite";
	public static final String TBL_COUNTRY = "country";

	public static final String PROVINCE = "PROVINCE";
	public static final String COUNTY = "COUNTY";
	public static final String DISTRICT = "DISTRICT";
	public static final String ZIPCODE = "ZIPCODE";
	public static final String LATITUDE = "LATITUDE";
	public static final String LONGITUDE = "LONGITUDE";
	
	/**
	 * These field arrays must stay above CREATE_TABLES: static initializers run in textual order,
	 * so getCreateString would otherwise receive null and throw.
	 */
	public static final Fields[] FIELDS_TBL_HISTORY = { textField(OBJ_PLACE), textField(LAT_LON), textField(TIMESTAMP) };
	public static final Fields[] FIELDS_TBL_FAV = { textField(OBJ_PLACE), textField(LAT_LON), textField(TIMESTAMP) };
	
	public static final String[] CREATE_TABLES = { getCreateString(TBL_HISTORY, FIELDS_TBL_HISTORY),
			getCreateString(TBL_FAV, FIELDS_TBL_FAV) };
	public static final String[] TABLES = { TBL_HISTORY, TBL_FAV };

	private static String getCreateString(String tblName, Fields[] fields) {
		// For the history table this yields "create table tblHistory(_id integer primary key
		// autoincrement, placeObj text, latlon text, timemillis text)".
		StringBuffer create = new StringBuffer("create table " + tblName + "(" + ID + " integer primary key autoincrement");
		for (Fields f : fields)
			create.append(", " + f.name + " " + f.type);
		create.append(")");
		return create.toString();
	}

	static Fields textField(String name) {
		return new Fields(name, "text");
	}
	@SuppressWarnings("unused")
	static Fields blobField(String name) {
		return new Fields(name, "blob");
	}
	private static class Fields {
		String name;
		String type;

		Fields(String name, String type) {
			this.name = name;
			this.type = type;
		}
	}
}
