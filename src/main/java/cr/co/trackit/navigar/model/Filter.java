/*
 * Carries the search filter's province, county, district and zip choices plus a coordinate array
 * as plain fields with no checks; setLocation stores the given array itself, not a copy.
 */
package cr.co.trackit.navigar.model;

public class Filter {

	private String province, county, district, zip, zipVal;
	private double[] location;

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCounty() {
		return county;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getZipVal() {
		return zipVal;
	}

	public void setZipVal(String zipVal) {
		this.zipVal = zipVal;
	}

	public double[] getLocation() {
		return location;
	}

	public void setLocation(double[] location) {
		this.location = location;
	}
}
