/*
 * Holds one place as it is shown and stored across screens; because it is Serializable, it travels
 * between activities as an intent extra. Plain fields carry what the web service and the database
 * supply, and two derived getters build a key from the coordinates and an icon address from hex.
 */
package cr.co.trackit.navigar.model;

import cr.co.trackit.navigar.web.WebAccess;

import java.io.Serializable;

public class Place implements Serializable {

	/**
	 * Fixed, so serialized forms keep reading back as long as fields change only in compatible
	 * ways.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * hex has no getter; only getMarker reads it.
	 */
	private String id, name, address, location, phone, hex;
	private double latitude, longitude;
	private float rating;
	private boolean rated;
	private int reviewCount;
	private long timestamp;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setHex(String hex) {
		this.hex = hex;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	public boolean isRated() {
		return rated;
	}

	public void setRated(boolean rated) {
		this.rated = rated;
	}

	public int getReviewCount() {
		return reviewCount;
	}

	public void setReviewCount(int reviewCount) {
		this.reviewCount = reviewCount;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	// Key of the place in the history and favourite tables
	public String getLatLong() {
		// Uses Double's text form, so latitude 12.124 and longitude -86.259 give 12.124,-86.259,
		// while a whole 12 is written as 12.0.
		return latitude + "," + longitude;
	}

	// Icon of the place's type, beside the web service
	public String getMarker() {
		String base = WebAccess.BASE_URL;
		// Follows the same base rule as category icons; a null hex yields null.png.
		return base.substring(0, base.lastIndexOf('/') + 1) + "icons/" + hex + ".png";
	}
}
