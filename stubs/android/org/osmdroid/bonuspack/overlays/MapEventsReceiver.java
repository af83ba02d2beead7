// Stand-in for osmbonuspack's MapEventsReceiver (not served): what MapEventsOverlay calls with the map point.
package org.osmdroid.bonuspack.overlays;

import org.osmdroid.api.IGeoPoint;

public interface MapEventsReceiver {

	boolean singleTapUpHelper(IGeoPoint p);

	boolean longPressHelper(IGeoPoint p);
}
