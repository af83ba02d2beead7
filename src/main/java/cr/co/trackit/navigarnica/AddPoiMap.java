/*
 * Lets the user pick a spot on an osmdroid map and submit it as a new place. A long press
 * reverse-geocodes the point through WebAccess on a worker thread into destination and shows it as
 * a marker in itineraryMarkers. The save button then opens a form whose fields fill destination
 * before WebAccess.addPOI uploads it; the activity finishes on success. Nearby places come from a
 * POIFinder that calls back onPOILoaded, which redraws poiMarkers. Places are requested on start,
 * when a touch ends and when the location provider changes, and fixes from LocationImpl are drawn
 * by a Runnable posted on a Handler.
 */
package cr.co.trackit.navigarnica;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import cr.co.trackit.navigar.custom.CustomActivity;
import cr.co.trackit.navigar.map.LocationAdapter;
import cr.co.trackit.navigar.map.LocationImpl;
import cr.co.trackit.navigar.map.POIFinder;
import cr.co.trackit.navigar.map.PopupListener;
import cr.co.trackit.navigar.map.ViaPointInfoWindow;
import cr.co.trackit.navigar.model.Place;
import cr.co.trackit.navigar.utils.ImageLoader;
import cr.co.trackit.navigar.utils.StaticData;
import cr.co.trackit.navigar.utils.Utils;
import cr.co.trackit.navigar.web.WebAccess;

import java.util.ArrayList;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.bonuspack.overlays.MapEventsOverlay;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.DirectedLocationOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;

/**
 * Serves as the bubble listener for the destination marker, the receiver of map long presses and
 * taps, and the POIFinder callback target.
 */
public class AddPoiMap extends CustomActivity implements PopupListener,
		MapEventsReceiver, POIFinder.POIListener {

	/**
	 * Used only to post run 100 ms after each location update.
	 */
	private static Handler handler = new Handler();
	/**
	 * Related-object tag for the destination marker, unlike the positions from 0 upward given to
	 * POI markers.
	 */
	private static final int DEST_INDEX = -1;
	/**
	 * When checked, each location update re-centres the map; dragging the map unchecks it.
	 */
	private ToggleButton tglFollow;

	private MapView map;
	/**
	 * poiMarkers shows the places loaded by POIFinder; itineraryMarkers carries the long-pressed
	 * destination marker.
	 */
	private ItemizedOverlayWithBubble<ExtendedOverlayItem> poiMarkers,
			itineraryMarkers;
	private DirectedLocationOverlay myLocationOverlay;
	private CompassOverlay compassOverlay;
	// ===========================================================
	// Declaration
	// ===========================================================

	private Place destination;
	/**
	 * Last destination marker placed, handed back to putMarkerItem so the old one is removed
	 * before its replacement is added.
	 */
	private ExtendedOverlayItem destMarker;
	/**
	 * Started in onCreate and stopped in onDestroy; results arrive in onPOILoaded.
	 */
	private POIFinder poiFinder;

	// ===========================================================
	// External method
	// ===========================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_poi_map, getString(R.string.add_new_place),
				0);

		tglFollow = (ToggleButton) findViewById(R.id.tglFollow);
		// Starting unchecked means only the first fix moves the map, through isFirst in
		// showLocation.
		tglFollow.setChecked(false);
		tglFollow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Announces the new state; when it is switched on, updateUIWithTrackingMode jumps
				// to the last fix.
				sendToastAlert(Toast.LENGTH_SHORT);
				Toast.makeText(THIS,
						isChecked ? R.string.msg_follow_on
								: R.string.msg_follow_off, Toast.LENGTH_SHORT)
						.show();
				updateUIWithTrackingMode();
			}
		});

		// handle help part
		showHelp(false, 0);
		// ===========================================================
		// Initialization
		// ===========================================================

		loader = new ImageLoader(StaticData.getDIP(23), StaticData.getDIP(29));
		poiFinder = POIFinder.start(this, this);

		// ===========================================================
		// Implementation
		// ===========================================================

		// handle button click listener + touch light
		setTouchNClick(R.id.btnSave);

		map = (MapView) findViewById(R.id.map);

		map.setTileSource(TileSourceFactory.MAPQUESTOSM);
		map.setBuiltInZoomControls(false);
		map.setMultiTouchControls(true);
		// Zoom 18 is above the level-17 threshold in onPOILoaded, so POI markers are drawn on the
		// first load.
		map.getController().setZoom(18);

		// Routes long presses to longPressHelper and single taps to singleTapUpHelper.
		MapEventsOverlay overlay = new MapEventsOverlay(this, this);
		map.getOverlays().add(overlay);

		// ===========================================================
		// My location
		// ===========================================================

		myLocationOverlay = new DirectedLocationOverlay(THIS);
		map.getOverlays().add(myLocationOverlay);

		ArrayList<ExtendedOverlayItem> poiItems = new ArrayList<ExtendedOverlayItem>();
		// Bubble events on this overlay go to this activity's PopupListener methods, where
		// onRemove clears the destination.
		itineraryMarkers = new ItemizedOverlayWithBubble<ExtendedOverlayItem>(
				this, poiItems, map, new ViaPointInfoWindow(
						R.layout.itinerary_bubble, map, this));
		map.getOverlays().add(itineraryMarkers);

		// ===========================================================
		// Tracking Mode
		// ===========================================================
		updateUIWithTrackingMode();

		// Starts location updates, possibly after asking the user to turn GPS on.
		addListener();
		map.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// A drag while following hands control to the user; unchecking fires the toggle
				// listener above.
				if (event.getAction() == MotionEvent.ACTION_MOVE
						&& tglFollow.isChecked()
						&& myLocationOverlay.isEnabled()
						&& myLocationOverlay.getLocation() != null) {
					tglFollow.setChecked(false);
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					// When a gesture ends, the view's centre pixel is projected to a coordinate
					// and places are reloaded there; a 1080x1920 view uses pixel (540, 960).
					IGeoPoint gp = map.getProjection().fromPixels(
							map.getWidth() / 2, map.getHeight() / 2);
					findPOI(gp);

				}
				// Returning false leaves the touch to the MapView, so panning and pinch zoom still
				// work.
				return false;
			}
		});

		// ===========================================================
		// Compass
		// ===========================================================
		compassOverlay = new CompassOverlay(THIS,
				new InternalCompassOrientationProvider(THIS), map);
		compassOverlay.setEnabled(true);
		compassOverlay.setCompassCenter(StaticData.getDIP(30),
				StaticData.getDIP(-5));
		map.getOverlays().add(compassOverlay);

		// ===========================================================
		// POI
		// ===========================================================
		// The bubble index is the position given in putPOIMarkerItem. placeList must be the same
		// list the markers were built from.
		ViaPointInfoWindow info = new ViaPointInfoWindow(
				R.layout.itinerary_bubble, map, new PopupListener() {
					public void onRemove(int index) {
					}

					public void onOpen(int index) {

					}

					public void onClick(int index) {
						startActivity(new Intent(THIS, PlaceInfo.class)
								.putExtra("extraData", placeList.get(index)));
					}
				});

		// Starts empty; onPOILoaded refills it on every result.
		poiMarkers = new ItemizedOverlayWithBubble<ExtendedOverlayItem>(this,
				new ArrayList<ExtendedOverlayItem>(), map, info);
		map.getOverlays().add(poiMarkers);

		GeoPoint gp;
		// Before any fix arrives location is null, so the map centres on
		// LocationImpl.getAvailableLocation(), read as latitude at index 0 and longitude at index
		// 1.
		if (location == null) {
			double[] loc = LocationImpl.getAvailableLocation();
			gp = new GeoPoint(loc[0], loc[1]);
		} else {
			gp = new GeoPoint(location);
		}
		map.getController().animateTo(gp);
		findPOI(gp);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The compass reads sensors only while the activity is in the foreground.
		compassOverlay.enableCompass(compassOverlay.getOrientationProvider());
	}

	@Override
	protected void onPause() {
		super.onPause();
		compassOverlay.disableCompass();
	}

	/**
	 * Replaces the destination with the place geocoded for gp: the lookup runs on a new thread,
	 * then the marker is placed and its bubble opened on the UI thread.
	 */
	private void addDestinationMarker(final GeoPoint gp) {

		removeDestinationMarker();

		sendToastAlert(Toast.LENGTH_SHORT);
		Toast.makeText(THIS, R.string.alert_loading, Toast.LENGTH_SHORT).show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Microdegrees become degrees, e.g. 9934567 / 1e6 = 9.934567.
				destination = WebAccess.getLocationByCoordinate(gp
						.getLatitudeE6() / 1e6, gp.getLongitudeE6() / 1e6);

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// iconResId -1 tells putMarkerItem to set no bubble image.
						destMarker = putMarkerItem(destMarker, gp, DEST_INDEX,
								getString(R.string.destination),
								destination.getName(), R.drawable.start_flag,
								-1);
						itineraryMarkers.showBubbleOnItem(destMarker, map, true);
					}
				});
			}
		}).start();
	}

	/**
	 * Clearing destination makes the save button show a prompt instead of the form until a new
	 * point is long-pressed.
	 */
	private void removeDestinationMarker() {
		if (destMarker != null) {
			itineraryMarkers.removeItem(destMarker);
			map.invalidate();
		}
		destination = null;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btnSave) {

			// Saving needs a geocoded point first.
			if (destination == null) {
				Utils.showDialog(THIS, getString(R.string.alert_add_poi));
			} else {
				showAddPlaceDialog(null, null, null);
			}
		}
	}

	/**
	 * Builds the form anew each time it is shown; after a failed check the typed values are passed
	 * back so the reopened dialog keeps them.
	 */
	private void showAddPlaceDialog(String name, String address, String phone) {
		AlertDialog.Builder builder = new AlertDialog.Builder(THIS);
		View layout = getLayoutInflater().inflate(R.layout.add_poi, null);

		final EditText txt1 = (EditText) layout.findViewById(R.id.txt1);
		// A geocoded name beginning with "Lat:" is not prefilled, so the user types one.
		if (!destination.getName().startsWith("Lat:")) {
			txt1.setText(destination.getName());
		}

		final EditText txt2 = (EditText) layout.findViewById(R.id.txt2);
		final EditText txt3 = (EditText) layout.findViewById(R.id.txt3);
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(9); // the dash will be
															// added so only 9
		txt3.setFilters(FilterArray);

		// Adding the automatic dash
		txt3.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Adds the dash when adding a new number and at that point the
				// length is 4 characters.
				// do not add if the user deleted a character or it is longer
				// than 5 characters (just added the 5th
				// and dash is already there)
				if (before == 0 && txt3.length() == 4
						&& !txt3.getText().toString().contains("-")) {
					// The append fires this watcher again, but the text now holds a dash, so no
					// second dash is added; typing 8888 gives "8888-".
					txt3.append("-");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});

		// A null name on the first open keeps the geocoded name set above.
		if (name != null)
			txt1.setText(name);
		txt2.setText(address);
		txt3.setText(phone);

		builder.setView(layout);

		builder.setPositiveButton(R.string.save1,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Each failed check opens a fresh dialog rather than keeping this one.
						dialog.dismiss();
						// Name and address are required; the phone may stay empty.
						if (txt1.length() == 0 || txt2.length() == 0) {
							sendToastAlert(Toast.LENGTH_SHORT);
							Toast.makeText(THIS, R.string.err_field_empty,
									Toast.LENGTH_SHORT).show();
							showAddPlaceDialog(txt1.getText().toString(), txt2
									.getText().toString(), txt3.getText()
									.toString());
						} else if (txt3.getText().toString().length() > 0
								&& !Utils.isValidCostaRicaPhone(txt3.getText()
										.toString())) {
							// A non-empty phone must pass Utils.isValidCostaRicaPhone; the error
							// dialog's button reopens the form with the typed values.
							Utils.showDialog(THIS,
									getString(R.string.err_invalid_phone),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											showAddPlaceDialog(txt1.getText()
													.toString(), txt2.getText()
													.toString(), txt3.getText()
													.toString());
										}
									});
						} else {
							// Only name, address and phone are overwritten on the geocoded place
							// before upload.
							destination.setName(txt1.getText().toString());
							destination.setAddress(txt2.getText().toString());
							destination.setPhone(txt3.getText().toString());

							addPOI();
						}
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	/**
	 * Uploads destination on a worker thread behind a progress dialog; success finishes the
	 * activity, failure shows an error and leaves the form values in destination.
	 */
	private void addPOI() {
		final ProgressDialog dia = ProgressDialog.show(THIS, null,
				getString(R.string.alert_loading));
		new Thread(new Runnable() {

			@Override
			public void run() {
				final boolean success = WebAccess.addPOI(destination);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dia.dismiss();
						if (success) {
							sendToastAlert(Toast.LENGTH_SHORT);
							Toast.makeText(THIS, R.string.msg_add_poi,
									Toast.LENGTH_SHORT).show();
							finish();
						} else {
							Utils.showDialog(THIS,
									getString(R.string.err_unexpect));
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Acts only while following is on: centres on the last fix if one exists and resets zoom to
	 * 18.
	 */
	private void updateUIWithTrackingMode() {
		if (tglFollow.isChecked()) {
			if (location != null) {
				GeoPoint gp = new GeoPoint(location);
				map.getController().animateTo(gp);
			}

			map.getController().setZoom(18);
		}

	}

	/**
	 * Adds a marker to itineraryMarkers, first removing item when it is non-null, and returns the
	 * new item so the caller can replace it later.
	 */
	private ExtendedOverlayItem putMarkerItem(ExtendedOverlayItem item,
			GeoPoint p, int index, String title, String desc, int markerResId,
			int iconResId) {
		if (item != null) {
			itineraryMarkers.removeItem(item);
		}

		Drawable marker = getResources().getDrawable(markerResId);
		ExtendedOverlayItem overlayItem = new ExtendedOverlayItem(title, desc,
				p);
		// The drawable's lower-left corner is anchored on the coordinate.
		overlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.LOWER_LEFT_CORNER);
		overlayItem.setMarker(marker);
		if (iconResId != -1) {
			overlayItem.setImage(getResources().getDrawable(iconResId));
		}
		overlayItem.setRelatedObject(index);
		itineraryMarkers.addItem(overlayItem);
		map.invalidate();
		return overlayItem;
	}

	/**
	 * If GPS is off, offers the location settings screen, whose result comes back through
	 * onActivityResult to call this again; Cancel starts listening anyway.
	 */
	private void addListener() {
		if (!lManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Utils.showDialog(THIS, getString(R.string.alert_gps_off),
					getString(R.string.enable_now),
					getString(R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivityForResult(
									new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS),
									REQ_LOC);
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							startListener();
						}
					});
		} else {
			startListener();
		}
	}

	/**
	 * Stores each fix and schedules run 100 ms later to draw it.
	 */
	private LocationAdapter loc = new LocationAdapter() {

		@Override
		public void onLocationChange(Location location) {
			AddPoiMap.this.location = location;
			Log.e("LOC", "" + location);
			handler.postDelayed(run, 100);
		}
	};
	/**
	 * Provider of the last fix handled; a change triggers a new POI load in run.
	 */
	private String provider;

	/**
	 * Removes loc before adding it, since this runs again each time the user returns from location
	 * settings.
	 */
	private void startListener() {
		LocationImpl.removeListener(loc);
		boolean added = LocationImpl.addListener(loc);
		if (!added) {
			Utils.showDialog(THIS, getString(R.string.err_location),
					getString(R.string.enable_now),
					getString(R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivityForResult(
									new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS),
									REQ_LOC);
						}
					});
		}
		// If LocationImpl already holds a fix, its provider is recorded and places load there at
		// once; the location marker waits for the next update.
		if (LocationImpl.current != null) {
			provider = LocationImpl.current.getProvider();
			findPOI(new GeoPoint(LocationImpl.current));
		}
	}

	private Runnable run = new Runnable() {

		@Override
		public void run() {
			if (map != null) {
				GeoPoint gp = new GeoPoint(location);
				// Places reload only on the first fix or when the provider changes; ordinary
				// movement does not reload them.
				if (provider == null
						|| !provider.equals(location.getProvider())) {
					provider = location.getProvider();
					findPOI(gp);
				}

				showLocation(gp);
			}
		}
	};

	/**
	 * Latest fix delivered through loc; null until the first update.
	 */
	private Location location;

	/**
	 * Draws the location arrow and centres on gp when following, or once for the first fix.
	 */
	private void showLocation(GeoPoint gp) {
		myLocationOverlay.setEnabled(true);
		myLocationOverlay.setLocation(gp);
		if (tglFollow.isChecked() || isFirst) {
			isFirst = false;
			map.getController().animateTo(gp);
		}
	}

	/**
	 * Detaching loc and stopping the finder ends location and POI callbacks once the activity is
	 * gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocationImpl.removeListener(loc);
		poiFinder.stop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// REQ_LOC is the return from the location settings.
		if (requestCode == REQ_LOC) {
			addListener();
		}
	}

	/**
	 * Dropping the destination bubble removes its marker and clears destination.
	 */
	@Override
	public void onRemove(int index) {
		removeDestinationMarker();
	}

	@Override
	public void onClick(int index) {
	}

	@Override
	public void onOpen(int index) {

	}

	/**
	 * A long press sets the destination; returning true consumes the event.
	 */
	@Override
	public boolean longPressHelper(IGeoPoint gp) {
		addDestinationMarker((GeoPoint) gp);
		return true;
	}

	/**
	 * Taps are not handled here.
	 */
	@Override
	public boolean singleTapUpHelper(IGeoPoint gp) {
		return false;
	}

	/**
	 * Asks POIFinder for places around gp at the current zoom level.
	 */
	private void findPOI(IGeoPoint gp) {
		poiFinder.loadPOI(gp, map.getZoomLevel());
	}

	/**
	 * Last list from onPOILoaded; POI bubble clicks index into it.
	 */
	private ArrayList<Place> placeList;
	/**
	 * Lets showLocation centre the map on the first fix even when not following.
	 */
	private boolean isFirst = true;

	/**
	 * Replaces all POI markers with the new list; below zoom 17 the list is still stored but none
	 * are drawn, so zoom 16 shows an empty map.
	 */
	@Override
	public void onPOILoaded(ArrayList<Place> places) {
		this.placeList = places;
		if (poiMarkers != null) {
			poiMarkers.removeAllItems();
		}
		loader.clearQueue();
		if (map.getZoomLevel() >= 17) {
			// Index i is the place's position in placeList, stored on the marker for the bubble
			// click.
			for (int i = 0, j = places.size(); i < j; i++) {
				putPOIMarkerItem(places.get(i), i);
			}
		}
		map.invalidate();
	}

	/**
	 * Shows a default pin for p at once and swaps in the place's own marker image when the loader
	 * returns it.
	 */
	private ExtendedOverlayItem putPOIMarkerItem(Place p, int index) {
		GeoPoint gp = new GeoPoint(p.getLatitude(), p.getLongitude());
		Drawable marker = getResources().getDrawable(R.drawable.pin1);
		final ExtendedOverlayItem overlayItem = new ExtendedOverlayItem(
				p.getName(), p.getAddress(), gp);
		overlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.LOWER_LEFT_CORNER);
		overlayItem.setMarker(marker);

		Bitmap icon = loader.loadImage(p.getMarker(), new ImageLoader.ImageLoadedListener() {

			@Override
			public void imageLoaded(Bitmap imageBitmap) {
				// A null bitmap keeps the default pin.
				if (imageBitmap != null) {
					Log.e("BMP", imageBitmap.getWidth() + "__"
							+ imageBitmap.getHeight());
					overlayItem.setMarker(new BitmapDrawable(getResources(),
							imageBitmap));
					map.invalidate();
				}
			}
		});
		// A cached icon is returned at once, without a call to the listener.
		if (icon != null) {
			overlayItem.setMarker(new BitmapDrawable(getResources(), icon));
		}
		overlayItem.setRelatedObject(index);
		poiMarkers.addItem(overlayItem);
		return overlayItem;
	}
}
