/*
 * Screen with a share button that resolves the best known position to a named place on a
 * background thread, then hands that place to PlaceInfo's share flow on the UI thread.
 */
package cr.co.trackit.navigarnica;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;

import cr.co.trackit.navigar.custom.CustomActivity;
import cr.co.trackit.navigar.map.LocationImpl;
import cr.co.trackit.navigar.model.Place;
import cr.co.trackit.navigar.web.WebAccess;

/**
 * Tools screen: shares the current location.
 */
public class Tools extends CustomActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tools, getString(R.string.tools), 0);
		setTouchNClick(R.id.btnShare);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btnShare) {
			// The loading dialog stays up during the web lookup and is dismissed before sharing
			// opens.
			final ProgressDialog dia = ProgressDialog.show(THIS, null, getString(R.string.alert_loading));
			new Thread(new Runnable() {
				public void run() {
					// the geocoder names the point, or it keeps "Lat: ..., Lon:..."
					double[] loc = LocationImpl.getAvailableLocation();
					final Place p = WebAccess.getLocationByCoordinate(loc[0], loc[1]);
					// Runs on the UI thread because both the dialog and the share chooser must be
					// touched there.
					runOnUiThread(new Runnable() {
						public void run() {
							dia.dismiss();
							PlaceInfo.sharePOI(THIS, p);
						}
					});
				}
			}).start();
		}
	}
}
