// Stand-in for osmbonuspack's ExtendedOverlayItem (not served): an OverlayItem with a bubble image and a related object.
package org.osmdroid.bonuspack.overlays;

import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Has no sub-description and no setters for title or description, unlike the library's class.
 */
public class ExtendedOverlayItem extends OverlayItem {

	private Drawable mImage;
	private Object mRelatedObject;

	public ExtendedOverlayItem(String title, String description, GeoPoint point) {
		super(title, description, point);
	}

	public String getDescription() {
		return getSnippet();
	}

	public void setImage(Drawable image) {
		mImage = image;
	}

	public Drawable getImage() {
		return mImage;
	}

	public void setRelatedObject(Object relatedObject) {
		mRelatedObject = relatedObject;
	}

	public Object getRelatedObject() {
		return mRelatedObject;
	}
}
