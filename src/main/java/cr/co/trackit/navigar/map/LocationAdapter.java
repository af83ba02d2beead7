/*
 * Base class for receiving each new Location; subclasses implement onLocationChange.
 */
package cr.co.trackit.navigar.map;

import android.location.Location;

public abstract class LocationAdapter {

	public abstract void onLocationChange(Location loc);

}
