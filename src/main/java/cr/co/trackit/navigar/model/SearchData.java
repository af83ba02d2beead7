/*
 * Carries a search request between screens as a Serializable intent extra: an id, a hex value and
 * a keyword, with no checks.
 */
package cr.co.trackit.navigar.model;

import java.io.Serializable;

public class SearchData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id, hex, keyword;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getHex() {
		return hex;
	}

	public void setHex(String hex) {
		this.hex = hex;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
}
