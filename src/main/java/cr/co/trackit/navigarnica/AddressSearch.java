/*
 * Geocodes a street and province typed by the user and opens the result on the map. The lookup
 * runs on a worker thread behind a progress dialog; a found place is saved to history and passed
 * to MapViewer in the "place" extra, while no match shows an error dialog.
 */
package cr.co.trackit.navigarnica;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import cr.co.trackit.navigar.custom.CustomActivity;
import cr.co.trackit.navigar.model.Place;
import cr.co.trackit.navigar.utils.Utils;
import cr.co.trackit.navigar.web.WebAccess;

public class AddressSearch extends CustomActivity {

	// ===========================================================
	// External method
	// ===========================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		setContentView(R.layout.by_address, getString(R.string.address_search), 0);

		// handle button click listener + touch light
		setTouchNClick(R.id.btnNext);
	}

	/**
	 * Spinner position 0 counts as no province chosen, so it and an empty street are both rejected
	 * before any request is sent.
	 */
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btnNext) {
			final Spinner spinProv = (Spinner) findViewById(R.id.spinProv);
			final EditText txtStreet = (EditText) findViewById(R.id.txtStreet);

			if (spinProv.getSelectedItemPosition() == 0
					|| txtStreet.length() == 0) {
				Utils.showDialog(THIS, getString(R.string.err_field_empty));
			} else {
				final ProgressDialog dia = ProgressDialog.show(THIS, null,
						getString(R.string.alert_searching));
				new Thread(new Runnable() {

					@Override
					public void run() {
						// The query reads street, province, country; a street "Calle 5" with
						// province "Leon" gives "Calle 5, Leon, Nicaragua".
						String address = txtStreet.getText().toString() + ", "
								+ spinProv.getSelectedItem() + ", Nicaragua";
						final Place p = WebAccess.getLocationByAddress(address);
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								dia.dismiss();
								// A null place means the address could not be geocoded.
								if (p == null) {
									Utils.showDialog(THIS, getString(R.string.err_address_not_found));
								} else {
									Utils.hideKeyboard(THIS);
									saveHistory(p);
									AddressSearch.this.startActivity(new Intent(THIS, MapViewer.class).putExtra("place", p));
								}
							}
						});
					}
				}).start();
			}
		}

	}
}
