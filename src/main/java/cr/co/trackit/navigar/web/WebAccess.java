/*
 * Wraps every network call the app makes as a blocking HTTP GET, against either the Nominatim
 * geocoder or the app's own web service, and turns the JSON replies into Place, Category and
 * Review objects. Each public method builds a parameter list, passes it to executeGetRequest and
 * parses the string it gets back. When the save flag is true, executeGetRequest stores each
 * response body in a cache file named after the full request URL. It reads that file back when the
 * device is offline or the request fails. All failures are caught and printed, so callers only
 * ever see null, an empty list or false.
 */
package cr.co.trackit.navigar.web;

import android.net.Uri;
import android.util.Log;

import cr.co.trackit.navigar.map.LocationImpl;
import cr.co.trackit.navigar.model.Category;
import cr.co.trackit.navigar.model.Place;
import cr.co.trackit.navigar.model.Review;
import cr.co.trackit.navigar.model.SearchData;
import cr.co.trackit.navigar.utils.Commons;
import cr.co.trackit.navigar.utils.Const;
import cr.co.trackit.navigar.utils.StaticData;
import cr.co.trackit.navigar.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebAccess {

	/**
	 * These endpoints are public, static and not final, so reassigning one changes every later
	 * request that uses it.
	 */
	public static String GEOCODE_URL = "http://nominatim.openstreetmap.org/search";
	public static String REVERSE_GEOCODE_URL = "http://nominatim.openstreetmap.org/reverse";

	/**
	 * Every app-side call uses this one endpoint and picks the operation with its "action"
	 * parameter.
	 */
	public static String BASE_URL = "http://www.mapservice.example/webservice/getDataINGnica.php";

	/**
	 * The cache key is the whole URL including the query, so the same call with parameters in a
	 * different order or with different values is cached separately. With save false nothing is
	 * written or read, and any failure returns null.
	 */
	private static String executeGetRequest(String url,	ArrayList<NameValuePair> param, final boolean save) {

		Uri uri = Uri.parse(url);

		Uri.Builder builder = uri.buildUpon();
		
		// A null list sends the URL unchanged.
		if(param != null){
			for (NameValuePair np : param) {
				builder.appendQueryParameter(np.getName(), np.getValue());
			}
		}
		
		uri = builder.build();
		
		// Captured before the request so the same string names the cache file for both the write
		// and the fallback read.
		final String fileName = uri.toString();
		
		Log.e("URL", uri.toString());

		String body = null;

		try{
			
			// When Utils.isOnline reports no connection, the network step is skipped and control
			// goes straight to the cache fallback below.
			if(Utils.isOnline()){
		
				HttpGet get = new HttpGet(uri.toString());
				
				HttpParams httpParameters = new BasicHttpParams();
				
				// Both the connect timeout and the read timeout are 10 seconds. A timeout throws,
				// lands in the catch and then falls back to the cache.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
				HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		
				DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
				final HttpResponse res = httpclient.execute(get);
				
				if (res != null)
					body = EntityUtils.toString(res.getEntity());

				// Any non-null body is returned whatever the HTTP status, and with save it
				// replaces the previously cached copy.
				if (body != null){
					if(save)
						saveToFile(fileName, body);
					return body;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		// Fall back to the cached response when offline or the request failed
		if(save)
			body = loadFromFile(fileName);
		
		return body;
	}

	
	/**
	 * The write runs on a new thread so the caller returns at once. A load issued straight after
	 * may therefore still see the old or empty file. writeUTF stores a two-byte length prefix, so
	 * a body longer than 65535 encoded bytes throws here. That exception is printed and the
	 * response is not cached.
	 */
	private static void saveToFile(final String url, final String res) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					File f = getFile(url);

					DataOutputStream dout = new DataOutputStream(
							new FileOutputStream(f));

					dout.writeUTF(res);
					dout.flush();
					dout.close();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}).start();

	}

	/**
	 * Reads back the single writeUTF record that saveToFile wrote. getFile creates an empty file
	 * for a URL never cached, so readUTF hits end of file, the exception is caught and null is
	 * returned.
	 */
	private static String loadFromFile(String url) {

		String content = null;

		try {

			File f = getFile(url);
			DataInputStream din = new DataInputStream(new FileInputStream(f));

			try {
				content = din.readUTF();
			} finally {
				din.close();
			}

			// An empty cached body is reported as null, the same as having no cache at all.
			if (content != null && content.length() == 0)
				content = null;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return content;
	}

	// Cache file named after the encoded request URL
	private static final File getFile(String url) throws IOException {
		File f = new File(Const.WEB_DIR, Uri.encode(url));

		// Because the file is created on lookup, a read of an uncached URL finds an empty file
		// rather than a missing one.
		if (!f.exists())
			f.createNewFile();

		return f;
	}

	
	/**
	 * Structured Nominatim query with street, city and country as separate fields and at most one
	 * result. It returns null when there are no hits, when the body is null or does not parse as
	 * an array, or when the first hit lacks display_name, lat or lon.
	 */
	@Deprecated
	public static Place getLocationByAddress(String street, String city, String country) {

		ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("street", street));
		param.add(new BasicNameValuePair("city", city));
		param.add(new BasicNameValuePair("country", country));
		param.add(new BasicNameValuePair("format", "json"));
		param.add(new BasicNameValuePair("addressdetails", "1"));
		param.add(new BasicNameValuePair("limit", "1"));
		
		String res = executeGetRequest(GEOCODE_URL, param, true);

		try {

			JSONArray json = new JSONArray(res);

			if (json.length() > 0) {

				JSONObject obj = json.getJSONObject(0);

				Place place = new Place();
				place.setName(obj.getString("display_name"));
				place.setLatitude(obj.getDouble("lat"));
				place.setLongitude(obj.getDouble("lon"));

				return place;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}
	

	/**
	 * Free-form Nominatim search of the whole address text, parsed like the structured variant.
	 * Since it caches, repeating an address while offline returns the earlier answer.
	 */
	public static Place getLocationByAddress(String address) {

		ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("q", address));
		param.add(new BasicNameValuePair("format", "json"));
		param.add(new BasicNameValuePair("addressdetails", "1"));
		param.add(new BasicNameValuePair("limit", "1"));

		String res = executeGetRequest(GEOCODE_URL, param, true);

		try {

			JSONArray json = new JSONArray(res);

			if (json.length() > 0) {

				JSONObject obj = json.getJSONObject(0);

				Place place = new Place();
				place.setName(obj.getString("display_name"));
				place.setLatitude(obj.getDouble("lat"));
				place.setLongitude(obj.getDouble("lon"));

				return place;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * Always returns a Place. Its name starts as coordinate text, for example lat 9.5 and lon
	 * -84.25 give "Lat: 9.5, Lon:-84.25". That name is replaced by display_name only when the
	 * reverse lookup parses.
	 */
	public static Place getLocationByCoordinate(double lat, double lon) {

		Place loc = new Place();
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setName("Lat: " + lat + ", Lon:" + lon);

		ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("format", "json"));
		param.add(new BasicNameValuePair("lat", "" + lat));
		param.add(new BasicNameValuePair("lon", "" + lon));

		String res = executeGetRequest(REVERSE_GEOCODE_URL, param, true);

		try {

			JSONObject json = new JSONObject(res);
			loc.setName(json.getString("display_name"));

		} catch (Exception e) {
			e.printStackTrace();
		}

		return loc;
	}

	/**
	 * A null id lists the main categories; otherwise the subcategories of that id are listed. A
	 * missing "posts" array yields an empty list. An unparseable body or an item without id or
	 * category_name yields null.
	 */
	public static ArrayList<Category> getCategories(String id) {

		ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();

		if (id == null) {
			param.add(new BasicNameValuePair("action", "listMainCategory"));
		} else {
			param.add(new BasicNameValuePair("action", "listSubCategoryByMain"));
			param.add(new BasicNameValuePair("catId", id));
		}

		String res = executeGetRequest(BASE_URL, param, true);

		try {

			JSONObject json = new JSONObject(res);
			JSONArray ds = json.optJSONArray("posts");

			ArrayList<Category> list = new ArrayList<Category>();

			if (ds != null) {
				for (int i = 0; i < ds.length(); i++) {
					JSONObject obj = ds.getJSONObject(i);

					Category c = new Category();
					c.setId(obj.getString("id"));
					c.setName(obj.getString("category_name"));
					
					// Only main categories get hasChild. It is true when hexcode_range is 0 or
					// absent, since optInt defaults to 0; a value of 5 gives false.
					if(id == null)
						c.setHasChild(obj.optInt("hexcode_range")==0);

					list.add(c);
				}
			}

			return list;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * Searches with a 300000 radius around LocationImpl's position, or with 15000 when the caller
	 * supplies coords. Without a keyword it asks getPOIPlaces by parent id or by hex. With a
	 * keyword it asks spellSearch and applies the hex and zip filters on the client side. Results
	 * are never cached, so offline searches return null.
	 */
	public static ArrayList<Place> getLocationsByName(SearchData data, double[] coords, String zip) {

		boolean filter = false;
		String distance = "300000";

		if (coords == null){
			coords = LocationImpl.getAvailableLocation();
		}else {
			distance = "15000";
		}

		ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();

		if (data.getKeyword() == null) {

			param.add(new BasicNameValuePair("action", "getPOIPlaces"));
			param.add(new BasicNameValuePair("distance", distance));

			if (data.getHex() == null) {
				param.add(new BasicNameValuePair("parent_ID", data.getId()));
			} else {
				param.add(new BasicNameValuePair("typehex", data.getHex()));
			}

		} else {
			param.add(new BasicNameValuePair("action", "spellSearch"));
			param.add(new BasicNameValuePair("radius", distance));

			param.add(new BasicNameValuePair("search_term", data.getKeyword()));

			if (data.getId() != null)
				param.add(new BasicNameValuePair("main_category_id", data
						.getId()));

			if (data.getHex() != null)
				filter = true;
		}

		// coords must hold the latitude at index 0 and the longitude at index 1.
		param.add(new BasicNameValuePair("c_latitude", coords[0] + ""));
		param.add(new BasicNameValuePair("c_longitude", coords[1] + ""));
		param.add(new BasicNameValuePair("imei", StaticData.getUDID()));

		String res = executeGetRequest(BASE_URL, param, false);

		try {

			JSONObject json = new JSONObject(res);
			JSONArray ds = json.optJSONArray("posts");
			
			ArrayList<Place> list = new ArrayList<Place>();

			if (ds != null) {
				for (int i = 0; i < ds.length(); i++) {
					JSONObject obj = ds.getJSONObject(i);
					
					// Both filters compare case-insensitively, so "A1" matches "a1". optString
					// gives "" for a missing field, which drops that item whenever the filter is
					// active.
					if(filter && !data.getHex().equalsIgnoreCase(obj.optString("typeHex")))
						continue;
					
					if(zip != null && !zip.equalsIgnoreCase(obj.optString("pincode")))
						continue;

					Place loc = new Place();
					// getString and getBoolean throw on a missing key, which abandons the whole
					// list and returns null rather than skipping the item.
					loc.setId(obj.getString("id"));
					loc.setName(obj.getString("label"));
					loc.setAddress(obj.getString("street"));
					loc.setLocation(obj.getString("location"));
					loc.setLatitude(Commons.stringToDouble(obj
							.getString("latitude")));
					loc.setLongitude(Commons.stringToDouble(obj
							.getString("longitude")));
					loc.setRating((float) Commons.stringToDouble(obj
							.getString("rating")));
					loc.setRated(obj.getBoolean("already_reviewd"));
					loc.setReviewCount(Commons.strToInt(obj.optString("review_count")));
					loc.setPhone(obj.getString("phone"));

					list.add(loc);
				}
			}

			return list;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Lists points of interest within a fixed distance of 500 around the given point, with the
	 * same fields as the search plus typeHex. Nothing is filtered or cached.
	 */
	public static ArrayList<Place> getPOIList(double lat, double lng) {

		ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("action", "getPOIMap"));
		param.add(new BasicNameValuePair("distance", "500"));
		param.add(new BasicNameValuePair("c_latitude", "" + lat));
		param.add(new BasicNameValuePair("c_longitude", "" + lng));
		param.add(new BasicNameValuePair("imei", StaticData.getUDID()));

		String res = executeGetRequest(BASE_URL, param, false);

		try {

			JSONObject json = new JSONObject(res);
			JSONArray ds = json.optJSONArray("posts");

			ArrayList<Place> list = new ArrayList<Place>();

			if (ds != null) {
				for (int i = 0; i < ds.length(); i++) {
					JSONObject obj = ds.getJSONObject(i);

					Place loc = new Place();
					loc.setId(obj.getString("id"));
					loc.setName(obj.getString("label"));
					loc.setAddress(obj.getString("street"));
					loc.setLocation(obj.getString("location"));
					loc.setLatitude(Commons.stringToDouble(obj
							.getString("latitude")));
					loc.setLongitude(Commons.stringToDouble(obj
							.getString("longitude")));
					loc.setRating((float) Commons.stringToDouble(obj
							.getString("rating")));
					loc.setRated(obj.getBoolean("already_reviewd"));
					loc.setReviewCount(Commons.strToInt(obj.optString("review_count")));
					loc.setPhone(obj.getString("phone"));
					loc.setHex(obj.optString("typeHex"));

					list.add(loc);
				}
			}

			return list;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Only the first entry of "posts" is used. The result is null when there are none or when a
	 * required field is missing.
	 */
	public static Place getPOIDetail(String pid) {

		ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("action", "getPOIDetail"));
		param.add(new BasicNameValuePair("pid", pid));
		param.add(new BasicNameValuePair("imei", StaticData.getUDID()));

		String res = executeGetRequest(BASE_URL, param, false);

		try {

			JSONObject json = new JSONObject(res);
			JSONArray ds = json.optJSONArray("posts");

			if (ds != null && ds.length() > 0) {
				
				JSONObject obj = ds.getJSONObject(0);
				
				Place loc = new Place();
				loc.setId(obj.getString("id"));
				loc.setName(obj.getString("label"));
				loc.setAddress(obj.getString("street"));
				loc.setLocation(obj.getString("location"));
				loc.setLatitude(Commons.stringToDouble(obj
						.getString("latitude")));
				loc.setLongitude(Commons.stringToDouble(obj
						.getString("longitude")));
				loc.setRating((float) Commons.stringToDouble(obj
						.getString("rating")));
				loc.setRated(obj.getBoolean("already_reviewd"));
				loc.setReviewCount(Commons.strToInt(obj.optString("review_count")));
				loc.setPhone(obj.getString("phone"));
				loc.setHex(obj.optString("typeHex"));

				return loc;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	

	/**
	 * Each value goes through "" + value, so a null field is sent as the text "null". The address
	 * travels as business_type. Success means the reply's error field is 0 or absent.
	 */
	public static boolean addPOI(Place place) {

		ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("action", "addPOINEW"));
		param.add(new BasicNameValuePair("latitude", "" + place.getLatitude()));
		param.add(new BasicNameValuePair("longitude", "" + place.getLongitude()));
		param.add(new BasicNameValuePair("title", "" + place.getName()));
		param.add(new BasicNameValuePair("business_type", "" + place.getAddress()));
		param.add(new BasicNameValuePair("phone", "" + place.getPhone()));

		String res = executeGetRequest(BASE_URL, param, false);

		try {

			JSONObject json = new JSONObject(res);
			return (json.optInt("error") == 0);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;

	}

	
	/**
	 * Uses the same success rule as addPOI; the rate is forwarded exactly as given.
	 */
	public static boolean submitReview(String id, String comment, String rate) {
		
		ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("action", "addReview"));
		param.add(new BasicNameValuePair("poi_id", id));
		param.add(new BasicNameValuePair("rate", rate));
		param.add(new BasicNameValuePair("review_desc", comment));
		param.add(new BasicNameValuePair("imei", StaticData.getUDID()));
		
		String res = executeGetRequest(BASE_URL, param, false);
		
		try {
		
			JSONObject json = new JSONObject(res);		
			return (json.optInt("error") == 0);
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
		
	}

	/**
	 * Each rate string is parsed with Commons.stringToDouble and narrowed to float. No posts
	 * yields an empty list, and a parse failure or missing key yields null.
	 */
	public static ArrayList<Review> getComments(String id) {

		ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("action", "getReview"));
		param.add(new BasicNameValuePair("poi_id", id));

		String res = executeGetRequest(BASE_URL, param, false);

		try {

			JSONObject json = new JSONObject(res);
			JSONArray ds = json.optJSONArray("posts");

			ArrayList<Review> list = new ArrayList<Review>();

			if (ds != null) {
				for (int i = 0; i < ds.length(); i++) {
					JSONObject obj = ds.getJSONObject(i);

					Review r = new Review();
					r.setComment(obj.getString("review_desc"));
					r.setDate(obj.getString("submit_date"));
					r.setRating((float) Commons.stringToDouble(obj
							.getString("rate")));

					list.add(r);
				}
			}

			return list;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
