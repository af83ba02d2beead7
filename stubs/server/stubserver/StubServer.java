// Stands in for the app's web service (getDataINGnica.php and its icons) and for the geocoder
// (/search, /reverse), which can't be had here. Data comes from seed.json and what the API adds.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer implements HttpHandler {

	private static final String PHP = "/webservice/getDataINGnica.php";

	private HttpServer http;
	private JSONArray cats, places, streets, reviews;
	private int nextId;

	public StubServer(String seed) throws Exception {
		JSONObject o = new JSONObject(new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8));
		cats = o.getJSONArray("categories");
		places = o.getJSONArray("places");
		streets = o.getJSONArray("streets");
		reviews = o.getJSONArray("reviews");
		for (JSONObject p : list(places))
			nextId = Math.max(nextId, p.getInt("id"));
	}

	public static StubServer start() throws Exception {
		return start(System.getProperty("stubserver.seed", "stubs/server/seed.json"));
	}

	public static StubServer start(String seed) throws Exception {
		StubServer s = new StubServer(seed);
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.http.createContext("/", s);
		s.http.start();
		return s;
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public String serviceUrl() {
		return url() + PHP;
	}

	public String searchUrl() {
		return url() + "/search";
	}

	public String reverseUrl() {
		return url() + "/reverse";
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		StubServer s = args.length > 0 ? start(args[0]) : start();
		System.out.println(s.serviceUrl() + "\n" + s.searchUrl() + "\n" + s.reverseUrl());
	}

	public synchronized String addPlace(String label, String street, double lat, double lon, String phone, String typeHex) throws JSONException {
		JSONObject near = nearest(list(places), lat, lon, Double.MAX_VALUE);
		String id = "" + (++nextId);
		places.put(new JSONObject().put("id", id).put("label", label).put("street", street)
				.put("location", near == null ? "" : near.getString("location")).put("latitude", lat).put("longitude", lon)
				.put("phone", phone).put("typeHex", typeHex).put("pincode", near == null ? "" : near.getString("pincode")));
		return id;
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), type = "application/json; charset=utf-8", res = "{}";
		byte[] body;
		int code = 200;
		try {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (path.equals(PHP))
				res = service(q.get("action"), q);
			else if (path.equals("/search"))
				res = search(q.get("q"));
			else if (path.equals("/reverse"))
				res = reverse(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
			else if (!path.startsWith("/webservice/icons/") || !path.endsWith(".png"))
				code = 404;
			else
				type = "image/png";
			body = type.equals("image/png") ? icon(path.substring(18, path.length() - 4)) : res.getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			code = 500;
			body = ("" + e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private String service(String a, Map<String, String> q) throws Exception {
		JSONArray posts = new JSONArray();
		if (a.equals("listMainCategory") || a.equals("listSubCategoryByMain")) {
			for (JSONObject c : list(cats)) {
				String parent = c.optString("parent", null);
				if (parent == null ? a.equals("listMainCategory") : parent.equals(q.get("catId")))
					posts.put(new JSONObject().put("id", c.getString("id")).put("category_name", c.getString("name"))
							.put("hexcode_range", hasChild(c.getString("id")) ? 0 : 1));
			}
		} else if (a.startsWith("getPOI") || a.equals("spellSearch")) {
			String r = q.containsKey("radius") ? q.get("radius") : q.get("distance"), term = q.get("search_term");
			for (JSONObject p : list(places)) {
				String hex = p.getString("typeHex"), main = mainOf(hex);
				boolean ok = a.equals("getPOIDetail") ? p.getString("id").equals(q.get("pid"))
						: dist(Double.parseDouble(q.get("c_latitude")), Double.parseDouble(q.get("c_longitude")), p) <= Double.parseDouble(r)
						&& match(q.get("parent_ID"), main) && match(q.get("main_category_id"), main) && match(q.get("typehex"), hex)
						&& (term == null || p.getString("label").toLowerCase(Locale.ROOT).contains(term.toLowerCase(Locale.ROOT)));
				if (ok)
					posts.put(out(p, q.get("imei")));
			}
		} else if (a.equals("addPOINEW")) {
			String t = q.get("title");
			if (t == null || t.trim().length() == 0)
				return "{\"error\":1}";
			addPlace(t, q.get("business_type"), Double.parseDouble(q.get("latitude")), Double.parseDouble(q.get("longitude")), q.get("phone"), "");
			return "{\"error\":0}";
		} else if (a.equals("addReview")) {
			if (find(q.get("poi_id")) == null)
				return "{\"error\":1}";
			reviews.put(new JSONObject().put("poi_id", q.get("poi_id")).put("rate", "" + Double.parseDouble(q.get("rate")))
					.put("review_desc", q.get("review_desc")).put("imei", q.get("imei"))
					.put("submit_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())));
			return "{\"error\":0}";
		} else if (a.equals("getReview")) {
			for (JSONObject r : list(reviews))
				if (r.getString("poi_id").equals(q.get("poi_id")))
					posts.put(new JSONObject().put("review_desc", r.getString("review_desc")).put("submit_date", r.getString("submit_date"))
							.put("rate", r.getString("rate")));
		} else
			return "{\"error\":1}";
		return new JSONObject().put("posts", posts).toString();
	}

	private JSONObject out(JSONObject p, String imei) throws JSONException {
		double sum = 0;
		int n = 0;
		boolean mine = false;
		for (JSONObject r : list(reviews))
			if (r.getString("poi_id").equals(p.getString("id"))) {
				sum += r.getDouble("rate");
				n++;
				mine |= r.optString("imei").equals(imei);
			}
		return new JSONObject(p.toString()).put("rating", n == 0 ? "0" : String.format(Locale.US, "%.1f", sum / n))
				.put("review_count", n).put("already_reviewd", mine);
	}

	private String search(String s) throws JSONException {
		JSONArray res = new JSONArray();
		for (JSONObject o : list(places, streets))
			if (s.toLowerCase(Locale.ROOT).contains(name(o).toLowerCase(Locale.ROOT))) {
				res.put(new JSONObject().put("display_name", display(o)).put("lat", "" + o.getDouble("latitude"))
						.put("lon", "" + o.getDouble("longitude")));
				// Stops at the first place or street whose name the query contains, so at most one
				// hit comes back, where a geocoder's search can list several.
				break;
			}
		return res.toString();
	}

	private String reverse(double lat, double lon) throws JSONException {
		// Names the nearest seeded place or street within 2000 m instead of resolving an actual
		// address.
		JSONObject o = nearest(list(places, streets), lat, lon, 2000);
		return o == null ? "{\"error\":\"Unable to geocode\"}" : new JSONObject().put("display_name", display(o)).toString();
	}

	private boolean hasChild(String id) throws JSONException {
		for (JSONObject c : list(cats))
			if (id.equals(c.optString("parent", null)))
				return true;
		return false;
	}

	private String mainOf(String hex) throws JSONException {
		for (JSONObject c : list(cats))
			if (c.getString("id").equals(hex))
				return c.optString("parent", hex);
		return hex;
	}

	private JSONObject find(String id) throws JSONException {
		for (JSONObject p : list(places))
			if (p.getString("id").equals(id))
				return p;
		return null;
	}

	private static boolean match(String want, String have) {
		return want == null || want.equals(have);
	}

	private static String name(JSONObject o) {
		return o.has("label") ? o.optString("label") : o.optString("name");
	}

	private static String display(JSONObject o) {
		return name(o) + ", " + o.optString("location") + ", Nicaragua";
	}

	private static JSONObject nearest(List<JSONObject> l, double lat, double lon, double max) throws JSONException {
		JSONObject best = null;
		for (JSONObject o : l) {
			double d = dist(lat, lon, o);
			if (d <= max) {
				max = d;
				best = o;
			}
		}
		return best;
	}

	// Haversine distance in metres
	private static double dist(double lat, double lon, JSONObject o) throws JSONException {
		double p1 = Math.toRadians(lat), p2 = Math.toRadians(o.getDouble("latitude"));
		double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(o.getDouble("longitude") - lon) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	private static List<JSONObject> list(JSONArray... arrays) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONArray arr : arrays)
			for (int i = 0; i < arr.length(); i++)
				l.add(arr.getJSONObject(i));
		return l;
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		return m;
	}

	// A solid square whose colour follows the code
	private static byte[] icon(String code) throws IOException {
		int rgb = Color.HSBtoRGB((float) (code.hashCode() * 0.618034 % 1), 0.6f, 0.85f);
		BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 32 * 32; i++)
			img.setRGB(i % 32, i / 32, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
