/*
 * An Android map screen built on osmdroid that centres either on a place passed in the launching
 * intent or on the device position, and keeps three layers above the tiles: the user-position
 * overlay, an itinerary layer holding at most the destination marker, and a POI layer rebuilt each
 * time POIFinder reports places. Location fixes reach the LocationAdapter registered with
 * LocationImpl. Each fix is stored in the location field and handled on a posted Runnable that
 * moves the position overlay, recentres in follow mode and starts a POI search when the provider
 * changes. A POI search also runs when a touch gesture ends. A long press sets a new destination,
 * which is looked up on a background thread. Location listening starts in onCreate through
 * addListener and ends in onDestroy.
 */
package cr.co.trackit.navigarnica;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import cr.co.trackit.navigar.custom.CustomActivity;
import cr.co.trackit.navigar.map.LocationAdapter;
import cr.co.trackit.navigar.map.LocationImpl;
import cr.co.trackit.navigar.map.NewLocationOverlay;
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
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.bonuspack.overlays.MapEventsOverlay;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

public class MapViewer extends CustomActivity implements MapEventsReceiver, POIFinder.POIListener {

	/**
	 * Tag stored as the related object of the destination marker; POI markers carry their position
	 * 0..n-1 in placeList instead, so -1 keeps the two apart.
	 */
	private static final int DEST_INDEX = -1;
	private MapView map;
	private IMapController mc;
	private ToggleButton tglFollow;
	/**
	 * Replaced on every onPOILoaded together with the POI markers; the bubble click handler reads
	 * from it by index, so list and markers must stay in step.
	 */
	private ArrayList<Place> placeList;
	/**
	 * Provider of the last handled fix; when a fix arrives from a different provider, a new POI
	 * search is started.
	 */
	private String provider;
	private POIFinder poiFinder;
	private View btnShare;
	private ItemizedOverlayWithBubble<ExtendedOverlayItem> itineraryMarkers;
	private ExtendedOverlayItem destMarker;
	private Place destination;
	private NewLocationOverlay myLocationOverlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map, getString(R.string.map), 0);

		tglFollow = (ToggleButton) findViewById(R.id.tglFollow);

		// Follow mode starts on; it is switched off further down when a destination was passed in.
		tglFollow.setChecked(true);
		tglFollow.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning follow on recentres on the last fix and zooms to 18; turning it off only
				// shows the message and leaves the map where it is.
				sendToastAlert(Toast.LENGTH_SHORT);
				Toast.makeText(THIS, (isChecked ? R.string.msg_follow_on:R.string.msg_follow_off), Toast.LENGTH_SHORT).show();
				updateUIWithTrackingMode();
			}
		});

		loader = new ImageLoader(StaticData.getDIP(23), StaticData.getDIP(29));
		poiFinder = POIFinder.start(this, this);

		setTouchNClick(R.id.btnSave);
		setTouchNClick(R.id.btnGo);
		setTouchNClick(R.id.btnTool);
		btnShare = setTouchNClick(R.id.btnShare);

		map = (MapView) findViewById(R.id.map);
		map.setTileSource(TileSourceFactory.MAPQUESTOSM);
		map.setBuiltInZoomControls(false);
		map.setMultiTouchControls(true);
		map.getController().setZoom(17);

		map.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// A drag while following a shown position cancels follow mode; otherwise
				// showLocation would pull the map back to the user on the next fix.
				if(event.getAction() == MotionEvent.ACTION_MOVE && tglFollow.isChecked() && myLocationOverlay.isEnabled() && myLocationOverlay.getMyLocation() != null){
					tglFollow.setChecked(false);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
					// When a gesture ends, the pixel centre of the view (width/2, height/2) is
					// turned into a map point for a POI search; returning false still lets the map
					// handle the touch itself.
					IGeoPoint gp = map.getProjection().fromPixels(map.getWidth()/2, map.getHeight()/2);
					findPOI(gp);
				}

				return false;
			}
		});

		mc = map.getController();
		// Sends long presses and single taps to longPressHelper and singleTapUpHelper below.
		map.getOverlays().add(new MapEventsOverlay(this, this));

		myLocationOverlay = new NewLocationOverlay(THIS, map);
		myLocationOverlay.enableCompass();
		map.getOverlays().add(myLocationOverlay);

		Place pl = (Place) getIntent().getSerializableExtra("place");

		if(pl != null){
			destination = pl;
		}

		// This layer holds only the destination marker; its bubble gets no listener.
		ArrayList<ExtendedOverlayItem> poiItems = new ArrayList<ExtendedOverlayItem>();
		itineraryMarkers = new ItemizedOverlayWithBubble<ExtendedOverlayItem>(this, poiItems, map,
				new ViaPointInfoWindow(R.layout.itinerary_bubble, map, null));
		map.getOverlays().add(itineraryMarkers);

		// A click in a POI bubble opens PlaceInfo with the place at that index in placeList;
		// remove and open events are ignored.
		ViaPointInfoWindow info = new ViaPointInfoWindow(R.layout.itinerary_bubble, map, new PopupListener() {

			@Override
			public void onRemove(int viaIndex) { }

			@Override
			public void onOpen(int viaIndex) { }

			@Override
			public void onClick(int viaIndex) {
				startActivity(new Intent(THIS, PlaceInfo.class).putExtra("extraData", placeList.get(viaIndex)) );
			}
		});
		poiMarkers = new ItemizedOverlayWithBubble<ExtendedOverlayItem>(this, new ArrayList<ExtendedOverlayItem>(), map, info);
		map.getOverlays().add(poiMarkers);

		// With a destination, follow mode is switched off so location updates do not move the view
		// away, and the map centres on the end_flag marker. No POI search starts here; one runs
		// later from a touch or from location updates.
		if(destination != null){
			btnShare.setBackgroundResource(R.drawable.ic_share_red);
			tglFollow.setChecked(false);
			GeoPoint gp = new GeoPoint(destination.getLatitude(), destination.getLongitude());
			destMarker = putMarkerItem(destMarker, gp, DEST_INDEX, getString(R.string.destination), destination.getName(), R.drawable.end_flag, -1);
			map.getController().animateTo(gp);
		}
		else{
			// Without a destination, the map centres on the stored fix or on the pair from
			// LocationImpl.getAvailableLocation, read as latitude then longitude, and POIs are
			// searched there.
			mc.setZoom(18);
			GeoPoint gp;
			if(location == null){
				double[] loc = LocationImpl.getAvailableLocation();
				gp = new GeoPoint(loc[0], loc[1]);
			}
			else{
				gp = new GeoPoint(location);
			}
			map.getController().animateTo(gp);
			findPOI(gp);
		}

		updateUIWithTrackingMode();

		// Starts location updates, possibly after asking the user to turn GPS on.
		addListener();

		// Help is shown while the "showMapHelp" preference is true, which is also the default.
		if(StaticData.pref.getBoolean("showMapHelp", true)){
			showHelp(true, 1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The position overlay listens only while the screen is in front; the LocationImpl
		// listener stays registered until onDestroy.
		myLocationOverlay.enableMyLocation();
	}

	@Override
	protected void onPause() {
		super.onPause();

		myLocationOverlay.disableMyLocation();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Go and Save receive destination as it is, which is null when none was chosen; only Share
		// checks for null.
		if(v.getId() == R.id.btnGo){
			gotoWaze(destination);
		}
		else if(v.getId() == R.id.btnSave){
			saveFavorite(destination);
		}
		else if(v.getId() == R.id.btnShare){
			if(destination != null)
				PlaceInfo.sharePOI(THIS, destination);
			else{
				sendToastAlert(Toast.LENGTH_SHORT);
				Toast.makeText(THIS, R.string.msg_share_dest_empty, Toast.LENGTH_SHORT).show();
			}
		}
		else if(v.getId() == R.id.btnTool){
			startActivity(new Intent(MapViewer.this, Tools.class));
		}
	}

	/**
	 * Does nothing when follow mode is off. When it is on, the map zooms to 18 and also recentres
	 * if a fix has already arrived.
	 */
	private void updateUIWithTrackingMode() {
		if(tglFollow.isChecked()){
			if(location != null){
				final GeoPoint gp =	new GeoPoint(location);
				mc.animateTo(gp);
			}
			mc.setZoom(18);
		}
	}

	private static Handler handler = new Handler();

	private LocationAdapter loc = new LocationAdapter() {

		@Override
		public void onLocationChange(Location newLocation) {
			// The fix is stored before the delayed post, and run reads the field when it fires, so
			// runs posted within 100 ms of each other all use the newest fix.
			location = newLocation;
			Log.e("LOC", "" + location);
			handler.postDelayed(run, 100);
		}
	};

	private Location location;

	private Runnable run = new Runnable() {

		@Override
		public void run() {
			if(map != null){
				GeoPoint gp = new GeoPoint(location);
				// The first fix, or a switch such as from network to gps, starts a POI search;
				// later fixes from the same provider only move the overlay.
				if(provider == null || !provider.equals(location.getProvider())){
					provider = location.getProvider();
					findPOI(gp);
				}
				showLocation(location, gp);
			}
		}
	};

	/**
	 * The marker and toast change on the UI thread, while the place lookup runs on a new thread
	 * and the result is applied through runOnUiThread. Coordinates are converted from E6, for
	 * example 9934000 / 1E6 = 9.934 degrees. Unlike an intent destination, this marker uses
	 * start_flag and opens its bubble.
	 */
	private void addDestinationMarker(final GeoPoint gp){
		removeDestinationMarker();
		sendToastAlert(Toast.LENGTH_SHORT);
		Toast.makeText(THIS, R.string.alert_loading, Toast.LENGTH_SHORT).show();
		new Thread( new Runnable() {

			@Override
			public void run() {
				destination = WebAccess.getLocationByCoordinate(gp.getLatitudeE6() / 1E6, gp.getLongitudeE6() / 1E6);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						btnShare.setBackgroundResource(R.drawable.ic_share_red);
						destMarker = putMarkerItem(destMarker, gp, DEST_INDEX, getString(R.string.destination), destination.getName(), R.drawable.start_flag, -1);
						itineraryMarkers.showBubbleOnItem(destMarker, map, true);
					}
				});
			}
		}).start();
	}

	/**
	 * Always clears destination, even when no marker exists, so Go, Save and Share see no
	 * destination while a lookup is pending.
	 */
	private void removeDestinationMarker(){
		if(destMarker != null){
			itineraryMarkers.removeItem(destMarker);
			map.invalidate();
		}
		destination = null;
	}

	/**
	 * Replaces the given item in the itinerary layer and returns the new one, which the caller
	 * must keep so it can be removed next time; -1 as iconResId means no bubble image.
	 */
	private ExtendedOverlayItem putMarkerItem(ExtendedOverlayItem item, GeoPoint p, int index, String title, String desc, int markerResId, int iconResId){
		if(item != null)
			itineraryMarkers.removeItem(item);

		Drawable marker = getResources().getDrawable(markerResId);
		ExtendedOverlayItem overlayItem = new ExtendedOverlayItem(title, desc, p);
		overlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.LOWER_LEFT_CORNER);
		overlayItem.setMarker(marker);
		if(iconResId != -1)
			overlayItem.setImage(getResources().getDrawable(iconResId));
		overlayItem.setRelatedObject(index);
		itineraryMarkers.addItem(overlayItem);
		map.invalidate();
		return overlayItem;
	}

	private void addListener(){
		// With GPS off, the user either opens location settings, whose return reaches
		// onActivityResult and calls this again, or cancels and listening starts anyway.
		if(!lManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			Utils.showDialog(THIS, getString(R.string.alert_gps_off), getString(R.string.enable_now), getString(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivityForResult( new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS ), REQ_LOC);
				}
			}, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					startListener();
				}
			});
		}
		else{
			startListener();
		}
	}

	private void startListener(){
		// Removing first keeps a second call, after returning from settings, from registering loc
		// twice.
		LocationImpl.removeListener(loc);
		boolean added = LocationImpl.addListener(loc);
		if(!added){
			Utils.showDialog(THIS, getString(R.string.err_location), getString(R.string.enable_now), getString(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivityForResult( new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS ), REQ_LOC);
				}
			});
		}
		// A fix already known to LocationImpl starts a search now and sets provider, so the first
		// update from the same provider does not search again.
		if(LocationImpl.current != null){
			provider = LocationImpl.current.getProvider();
			findPOI(new GeoPoint(LocationImpl.current));
		}
	}

	private void showLocation(Location location, GeoPoint gp){
		// The overlay is enabled on the first fix; the touch handler checks isEnabled before
		// cancelling follow mode.
		myLocationOverlay.setEnabled(true);
		myLocationOverlay.setLocation(location);
		if(tglFollow.isChecked())
			map.getController().animateTo(gp);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with startListener and POIFinder.start in onCreate.
		LocationImpl.removeListener(loc);
		poiFinder.stop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// REQ_LOC is the return from the location settings.
		if(requestCode == REQ_LOC){
			addListener();
		}
	}

	@Override
	public boolean longPressHelper(IGeoPoint gp) {
		// Returning true consumes the long press after setting the destination there.
		addDestinationMarker((GeoPoint) gp);
		return true;
	}

	@Override
	public boolean singleTapUpHelper(IGeoPoint gp) {
		// Returning false leaves single taps unconsumed.
		return false;
	}

	private ItemizedOverlayWithBubble<ExtendedOverlayItem> poiMarkers;

	private void findPOI(IGeoPoint gp){
		// The request is sent at every zoom level. Below 17, POI markers are cleared at once with
		// an empty list, because onPOILoaded draws markers only from zoom 17 up.
		poiFinder.loadPOI(gp, map.getZoomLevel());
		if(map.getZoomLevel() < 17){
			onPOILoaded(new ArrayList<Place>());
		}
	}

	@Override
	public void onPOILoaded(ArrayList<Place> places) {
		// At zoom 16, for example, the places are still kept in placeList but no marker is drawn.
		placeList = places;

		if(poiMarkers != null)
			poiMarkers.removeAllItems();
		// The image loader queue is cleared before markers for the new places are created.
		loader.clearQueue();
		int size = places.size();
		if(map.getZoomLevel()  >= 17){
			for (int i = 0; i < size; i++) {
				putPOIMarkerItem(places.get(i), i);
			}
		}
		map.invalidate();
	}

	/**
	 * Each POI starts with the pin1 marker and switches to its own icon once the image loader
	 * provides it; the list index is stored as related object for the bubble click.
	 */
	private ExtendedOverlayItem putPOIMarkerItem(final Place p, final int index){
		GeoPoint gp = new GeoPoint(p.getLatitude(), p.getLongitude());
		Drawable marker = getResources().getDrawable(R.drawable.pin1);
		final ExtendedOverlayItem overlayItem = new ExtendedOverlayItem(p.getName(),
				p.getAddress(), gp);
		overlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.LOWER_LEFT_CORNER);
		overlayItem.setMarker(marker);

		Bitmap icon = loader.loadImage(p.getMarker(), new ImageLoader.ImageLoadedListener() {

			@Override
			public void imageLoaded(Bitmap imageBitmap) {
				// A late load replaces the marker and redraws the map, even if the item has since
				// been cleared from the layer.
				if(imageBitmap != null){
					Log.e("BMP", imageBitmap.getWidth() + "__" + imageBitmap.getHeight());
					overlayItem.setMarker(new BitmapDrawable(getResources(), imageBitmap));
					map.invalidate();
				}
			}
		});
		// A cached icon is returned at once, without a call to the listener.
		if(icon != null)
			overlayItem.setMarker(new BitmapDrawable(getResources(), icon));

		overlayItem.setRelatedObject(index);
		poiMarkers.addItem(overlayItem);
		return overlayItem;
	}
}
