/*
 * Fetches points of interest from the web for a map point on a background thread and delivers them
 * to a listener on the UI thread. A fetch starts only at zoom 17 or more, when none is running,
 * and when the point is over DISTANCE meters from the last fetched point, which gp holds; zooming
 * below 17 resets gp. Calls made during a fetch record the latest point, and the worker runs
 * loadPOI again for it when done. stop clears the activity and listener so later results are
 * dropped.
 */
package cr.co.trackit.navigar.map;

import android.app.Activity;
import android.location.Location;
import android.util.Log;

import cr.co.trackit.navigar.model.Place;
import cr.co.trackit.navigar.web.WebAccess;

import java.util.ArrayList;

import org.osmdroid.api.IGeoPoint;

public class POIFinder {
	/**
	 * Minimum move, in meters, from the last fetched point before a new fetch.
	 */
	public static final int DISTANCE = 500;
	public double[] gp;
	private boolean isRunning;
	private Activity act;
	private POIListener listener;
	
	private IGeoPoint lastGP;
	private int lastZoom;
	
	
	private POIFinder(Activity act, POIListener listener) {
		this.act = act;
		this.listener = listener;
	}
	
	public static POIFinder start(Activity act, POIListener listener) {
		return new POIFinder(act, listener);
	}
	
	public void stop() {
		act = null;
		listener = null;
	}
	
	public double[] getLocation(IGeoPoint point) {
		// Converts microdegrees to degrees, e.g. 9934000 becomes 9.934.
		return new double[] { point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6 };
	}
	
	public void loadPOI(final IGeoPoint point, int zoom) {
		// After a zoom change the first call takes the else branch, which records the new zoom, so
		// only the next call at that zoom can fetch.
		if(!isRunning && (gp == null || zoom == lastZoom) && zoom >= 17) {

			lastGP = point;
			lastZoom = zoom;

	 		boolean allow = false;
	 		final double[] newGp = getLocation(point);
		 	if(gp == null) {
		 		allow = true;
		 		gp = newGp;
		 	} else {
			 	float[] d = new float[3];
				// d[0] is the distance in meters; a 600 m move passes, a 300 m move does not and
				// leaves gp unchanged, so small moves add up against the old fetch point.
				Location.distanceBetween(gp[0], gp[1], newGp[0], newGp[1], d);
				Log.e("DISTa", d[0] + "");
				if(d[0] > DISTANCE) {
					allow = true;
					gp = newGp;
				}
		 	}
		 	
		 	if(allow) {
				isRunning = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						final ArrayList<Place> places = WebAccess.getPOIList(newGp[0], newGp[1]);
						// stop() may run on the UI thread at any time: act is read once here, listener
						// again when the results arrive.
						final Activity act = POIFinder.this.act;
						if(places != null && places.size() > 0 && listener != null && act != null) {
							act.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(listener != null)
										listener.onPOILoaded(places);
								}
							});
						}
						isRunning = false;
						
						// the map moved while loading: load again for the latest point
						if(lastGP != point) {
							// Points are compared by reference; the rerun happens on this worker
							// thread and still passes the distance check, so a nearby point won't
							// fetch again.
							loadPOI(lastGP, lastZoom);
						}
						
					}
				}).start();
		 	}
	 	} else {
	 		// The zoom is always recorded; the point only while a fetch runs, so the worker can
	 		// retry it.
	 		lastZoom = zoom;
			if(isRunning) {
				lastGP = point;
			}
	 		if(zoom < 17) {
	 			// Clearing gp lets the next call at zoom 17 or more fetch without a distance
	 			// check.
	 			gp = null;
	 		}
	 	}
	}
	
	/**
	 * Called on the UI thread, only with a non-empty list.
	 */
	public interface POIListener {
		public void onPOILoaded(ArrayList<Place> places);
		
	}
	
}
