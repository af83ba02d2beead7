/*
 * Keeps one location listener for the whole process and passes each new location to the registered
 * adapters, also keeping it in current. Callers add an adapter to start updates on the enabled
 * providers and remove it when done, and updates stop once the last adapter leaves.
 * getAvailableLocation falls back from the live location to stored ones and then to a fixed point,
 * and the distance helpers measure from whatever it returns.
 */
package cr.co.trackit.navigar.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import cr.co.trackit.navigar.utils.StaticData;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One location listener for the whole app; every registered LocationAdapter gets each fix.
 */
public class LocationImpl {

	public static Location current;
	private static final ArrayList<LocationAdapter> adapters = new ArrayList<LocationAdapter>();

	private static final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			current = location;
			// a copy, as an adapter may remove itself
			for (LocationAdapter la : new ArrayList<LocationAdapter>(adapters))
				la.onLocationChange(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private static LocationManager getManager() {
		return (LocationManager) StaticData.appContext.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Listens on every enabled provider. Returns false when none is on.
	 */
	public static boolean addListener(LocationAdapter la) {
		if (!adapters.contains(la))
			adapters.add(la);
		LocationManager lm = getManager();
		boolean added = false;
		for (String provider : lm.getProviders(true)) {
			// the passive provider is always on and brings no fix of its own
			if (provider.equals(LocationManager.PASSIVE_PROVIDER))
				continue;
			// Each enabled provider is asked for updates every second with no minimum distance.
			// They are delivered on the main thread, so adapters may touch views directly.
			lm.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
			added = true;
		}
		return added;
	}

	public static void removeListener(LocationAdapter la) {
		adapters.remove(la);
		// Updates stop only when no adapter is left. Removing an adapter that was never added
		// still runs this check.
		if (adapters.isEmpty())
			getManager().removeUpdates(listener);
	}

	/**
	 * {latitude, longitude} of the last fix, else of the newest last known location, else
	 * Managua.
	 */
	public static double[] getAvailableLocation() {
		Location loc = current;
		if (loc == null) {
			LocationManager lm = getManager();
			// Checks every provider, enabled or not, and keeps the location with the latest time;
			// for example, times 5000 and 9000 pick the second.
			for (String provider : lm.getAllProviders()) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (loc == null || l.getTime() > loc.getTime()))
					loc = l;
			}
		}
		if (loc == null)
			return new double[] { 12.1364, -86.2514 };
		return new double[] { loc.getLatitude(), loc.getLongitude() };
	}

	public static double getDistanceMeter(double lat, double lon) {
		double[] loc = getAvailableLocation();
		float[] d = new float[1];
		Location.distanceBetween(loc[0], loc[1], lat, lon, d);
		return d[0];
	}

	// e.g. "1.2 km" or "0.7 mi"
	public static String getDistance(double lat, double lon) {
		double m = getDistanceMeter(lat, lon);
		// Locale.US keeps the decimal point a dot even after the default locale changes. For
		// example, 1234 m gives 1.2 km, or 0.8 mi, since 1234 / 1609.344 is about 0.77.
		if (StaticData.setting.isKmUnit())
			return String.format(Locale.US, "%.1f km", m / 1000);
		return String.format(Locale.US, "%.1f mi", m / 1609.344);
	}
}
