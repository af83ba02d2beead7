/*
 * Lets outside code push a location into osmdroid's my-location overlay, which then handles it
 * just as it handles its own provider callback.
 */
package cr.co.trackit.navigar.map;

import android.content.Context;
import android.location.Location;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MyLocationOverlay;

/**
 * My-location overlay that is also fed the fixes of LocationImpl.
 */
public class NewLocationOverlay extends MyLocationOverlay {

	public NewLocationOverlay(Context ctx, MapView mapView) {
		super(ctx, mapView);
	}

	public void setLocation(Location location) {
		onLocationChanged(location);
	}
}
