// Stand-in for osmbonuspack's DefaultInfoWindow (not served): a bubble view laid on the map at an item.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.osmdroid.views.MapView;

public class DefaultInfoWindow {

	protected View mView;
	protected MapView mMapView;
	private boolean mIsOpen;

	public DefaultInfoWindow(int layoutResId, MapView mapView) {
		mMapView = mapView;
		// No touch listener is set, so tapping the bubble does not close it as it does in the
		// library.
		mView = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, null);
	}

	// The layout is the app's, so its ids are looked up by name.
	private View find(String name) {
		Context context = mMapView.getContext();
		return mView.findViewById(context.getResources().getIdentifier(name, "id", context.getPackageName()));
	}

	public void onOpen(ExtendedOverlayItem item) {
		((TextView)find("bubble_title")).setText(item.getTitle());
		((TextView)find("bubble_description")).setText(item.getDescription());
		// Always hidden; the library shows the item's sub-description when it has one.
		find("bubble_subdescription").setVisibility(View.GONE);
		ImageView image = (ImageView)find("bubble_image");
		Drawable d = item.getImage();
		if (d != null) {
			image.setImageDrawable(d);
			image.setVisibility(View.VISIBLE);
		} else {
			image.setVisibility(View.GONE);
		}
	}

	public void open(ExtendedOverlayItem item, int offsetX, int offsetY) {
		close();
		onOpen(item);
		mMapView.addView(mView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, item.getPoint(),
				MapView.LayoutParams.BOTTOM_CENTER, offsetX, offsetY));
		mIsOpen = true;
	}

	public void close() {
		if (mIsOpen) {
			mIsOpen = false;
			mMapView.removeView(mView);
		}
	}

	public boolean isOpen() {
		return mIsOpen;
	}
}
