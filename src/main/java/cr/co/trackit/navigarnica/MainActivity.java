/*
 * Main menu: its buttons open the other screens, and on creation it starts location listening and
 * shows a repeating "locating" toast until some provider reports. The showToast flag is shared by
 * the UI thread, the toast loop thread and the pause thread, while provider holds the name of the
 * provider last announced. A receiver for "naviagar.pause.toast" pauses the toast for a while.
 * Once listening is set up, checkIntent handles a "geo" or "pid" extra by looking up the place and
 * opening it. The back key asks for confirmation and clears StaticData before finishing.
 */
package cr.co.trackit.navigarnica;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import cr.co.trackit.navigar.custom.CustomActivity;
import cr.co.trackit.navigar.map.LocationAdapter;
import cr.co.trackit.navigar.map.LocationImpl;
import cr.co.trackit.navigar.model.Place;
import cr.co.trackit.navigar.utils.Commons;
import cr.co.trackit.navigar.utils.StaticData;
import cr.co.trackit.navigar.utils.Utils;
import cr.co.trackit.navigar.web.WebAccess;

public class MainActivity extends CustomActivity {
	/**
	 * Stays null until the first location is announced.
	 */
	private String provider;
	/**
	 * While true, the loop in showNotification keeps re-showing the toast; setting it to false
	 * ends that loop.
	 */
	private boolean showToast;
	
	// Pauses the repeating location toast for a while, then resumes it if no provider was found yet
	private BroadcastReceiver br= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only while the toast is running, so more broadcasts during a pause start no
			// further threads.
			if(showToast){
				showToast=false;
				// A lengthTime of LENGTH_SHORT, or none at all, pauses for 2.5 s. Any other value pauses for
				// 5 s.
				final long l=intent.getIntExtra("lengthTime", Toast.LENGTH_SHORT)==Toast.LENGTH_SHORT ? 2500 : 5000;
				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(l);
							runOnUiThread(new Runnable() {
								public void run() {
									// The toast comes back only if no provider has reported during
									// the pause and the menu is still open.
									showToast=provider==null && !isFinishing();
									if(showToast){
										showNotification();
									}
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
			
		}
	};
	
	private LocationAdapter loc= new LocationAdapter() {
		@Override
		public void onLocationChange(Location location) {
			// Announces only the first fix or a change of provider, such as gps to network;
			// further updates from the same provider are ignored.
			if(provider==null || !provider.equals(location.getProvider())){
				showToast=false;
				provider=location.getProvider();
				Toast.makeText(THIS, getString(R.string.msg_loc_found)+" "+provider, Toast.LENGTH_LONG).show();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main, getString(R.string.menu), 0);
		setTouchNClick(R.id.btnFav);
		setTouchNClick(R.id.btnMap);
		setTouchNClick(R.id.btnSearch);
		setTouchNClick(R.id.btnTools);
		setTouchNClick(R.id.btnAddPlace);
		
		IntentFilter filter= new IntentFilter("naviagar.pause.toast");
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(br, filter);
		
		addListener();

	}
	
	private void addListener(){
		// With GPS off, the user picks settings, which re-runs addListener through REQ_LOC,
		// or cancel, which listens with whatever providers are on.
		if(!lManager.isProviderEnabled(LocationManager.GPS_PROVIDER ) ){
			Utils.showDialog(this, getString(R.string.alert_gps_off), getString(R.string.enable_now),
					getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQ_LOC);
						}
					}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startListener();
						}
					});
		}else{
			startListener();
		}
	}

	private void startListener(){
		// Removing first keeps loc from being registered twice when addListener runs again after a
		// return from settings.
		LocationImpl.removeListener(loc);
		boolean added=LocationImpl.addListener(loc);
		// When no provider could be added, the settings offer is shown, but the code below still
		// runs.
		if(!added){
			Utils.showDialog(THIS, getString(R.string.err_location)
					, getString(R.string.enable_now)
					, getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQ_LOC);
						}
					});
		}
		// With no known fix the repeating toast starts; otherwise the provider of the existing fix
		// is announced at once.
		if(LocationImpl.current==null){
			showToast=true;
			showNotification();
		}else{
			showToast=false;
			provider=LocationImpl.current.getProvider();
			Toast.makeText(THIS, getString(R.string.msg_loc_found)+" "+provider, Toast.LENGTH_LONG).show();
		}
		
		// Runs on every startListener call, including after a return from location settings.
		checkIntent();
	}
	
	
	
	private void checkIntent() {
		final String geo=getIntent().getStringExtra("geo");
		final String pid=getIntent().getStringExtra("pid");
		// If both extras are present, "geo" wins.
		if(geo!=null || pid!=null){
			final ProgressDialog dia=ProgressDialog.show(THIS, null, getString(R.string.alert_loading));
			new Thread(new Runnable() {
				public void run() {
					try {
						Place p;
						if(geo!=null){
							// "geo" is read as "lat,lon", so "9.93,-84.08" gives latitude 9.93 and
							// longitude -84.08; a string without a comma throws here and ends in
							// the catch below.
							String[] s=geo.split(",");
							p=WebAccess.getLocationByCoordinate(Commons.stringToDouble(s[0]),
									Commons.stringToDouble(s[1]));
						}else{
							p=WebAccess.getPOIDetail(pid);
						}
						final Place place=p;
						
						runOnUiThread(new Runnable() {
							public void run() {
								dia.dismiss();
								if(place==null){
									Utils.showDialog(THIS, getString(R.string.err_no_place));
								}else{
									// A coordinate lookup opens on the map, and a
									// point-of-interest lookup opens its detail screen.
									if(geo!=null)
										startActivity(new Intent(THIS, MapViewer.class).putExtra("place", place));
									else
										startActivity(new Intent(THIS, PlaceInfo.class).putExtra("extraData", place));
								}
							}
						});
					} catch (Exception e) {
						// Any failure dismisses the dialog and shows the same error as a null
						// place.
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							public void run() {
								dia.dismiss();
								Utils.showDialog(THIS, getString(R.string.err_no_place));
							}
						});
					}
				}
			}).start();
		}
	}


	
	// Keeps re-showing the "locating" toast while no location has been found
	private void showNotification(){
		// The same Toast instance is shown again every 1.5 s while showToast holds, and it is
		// cancelled once the flag turns false.
		final Toast t=Toast.makeText(THIS, R.string.msg_location, Toast.LENGTH_SHORT);
		t.show();
		new Thread(new Runnable() {
			public void run() {
				// The flag is checked both here and again inside the posted runnable, so a change
				// during the sleep cancels the toast instead of showing it.
				while(showToast){
					try{
						Thread.sleep(1500);
						runOnUiThread(new Runnable() {
							public void run() {
								if(showToast){
									t.show();
								}else{
									t.cancel();
								}
							}
						});
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocationImpl.removeListener(loc);
		unregisterReceiver(br);
		// Ends the showNotification loop.
		showToast=false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Whatever the result code, a return from location settings checks GPS again and restarts
		// listening.
		if(requestCode==REQ_LOC){
			addListener();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId()==R.id.btnSearch){
			startActivity(new Intent(this, Search.class));
		}else if(v.getId()==R.id.btnMap){
			startActivity(new Intent(this, MapViewer.class));
		}else if(v.getId()==R.id.btnAddPlace){
			startActivity(new Intent(THIS, AddPoiMap.class));
		}else if(v.getId()==R.id.btnFav){
			// Passing true opens FavList in favorites mode.
			startActivity(new Intent(this, FavList.class).putExtra("extraData", true));
		}else if(v.getId()==R.id.btnTools){
			startActivity(new Intent(this, Tools.class));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key is always consumed, and the screen finishes only through the dialog's exit
	    // button.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	        Utils.showDialog(THIS, getString(R.string.alert_exit), getString(R.string.exit)
	        		, getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Shared static data is cleared only on a confirmed exit.
					StaticData.clear();
					finish();
				}
			});
	        return true;

	    }
	    return super.onKeyDown(keyCode, event);
	}

}
