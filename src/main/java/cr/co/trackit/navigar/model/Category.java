/*
 * Holds a category's id, name and child flag, and builds its icon address from the web service
 * base.
 */
package cr.co.trackit.navigar.model;

import cr.co.trackit.navigar.web.WebAccess;

public class Category {

	private String id, name;
	private boolean hasChild;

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

	public boolean hasChild() {
		return hasChild;
	}

	public void setHasChild(boolean hasChild) {
		this.hasChild = hasChild;
	}

	// Icon of the category, beside the web service
	public String getImage() {
		String base = WebAccess.BASE_URL;
		// Keeps the base up to and including its last slash. A base with no slash gives just
		// icons/<id>.png, because lastIndexOf returns -1.
		return base.substring(0, base.lastIndexOf('/') + 1) + "icons/" + id + ".png";
	}
}
