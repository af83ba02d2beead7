/*
 * Lets the user enter a latitude and longitude, prefilled from an "extraData" string array or from
 * the last known location, and resolves them into a Place through WebAccess on a background
 * thread. Back on the UI thread, the progress dialog is dismissed and the place goes to
 * saveHistory. It is then shown in MapViewer, saved as a favorite or passed to gotoWaze, depending
 * on which button was pressed.
 */
package cr.co.trackit.navigarnica;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cr.co.trackit.navigar.custom.CustomActivity;
import cr.co.trackit.navigar.map.LocationImpl;
import cr.co.trackit.navigar.model.Place;
import cr.co.trackit.navigar.utils.Commons;
import cr.co.trackit.navigar.utils.Utils;
import cr.co.trackit.navigar.web.WebAccess;

import java.util.Locale;

public class CoordinateSearch extends CustomActivity {
private EditText txtLat, txtLon;

	@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.by_coordinate, getString(R.string.coordi_search), 0);
	setTouchNClick(R.id.btnCurrent);
	setTouchNClick(R.id.btnSave);
	setTouchNClick(R.id.btnGo);
	setTouchNClick(R.id.btnMap);
	
	txtLat=(EditText)findViewById(R.id.txtLat);
	txtLon=(EditText)findViewById(R.id.txtLng);
	
	// The extra is read as a two-element array: index 0 is the latitude and index 1 the longitude.
	if(getIntent().hasExtra("extraData")){
		String[] loc=getIntent().getStringArrayExtra("extraData");
		txtLat.setText(loc[0]);
		txtLon.setText(loc[1]);
	}
}
	
	@Override
	public void onClick(final View v) {
		super.onClick(v);
		if(v.getId()==R.id.btnSave || v.getId()==R.id.btnGo || v.getId()==R.id.btnMap){
			// length() counts characters, so a field holding only spaces passes this check and
			// goes to Commons.stringToDouble as it is.
			if(txtLat.length()==0 || txtLon.length()==0){
				Utils.showDialog(THIS, getString(R.string.err_field_empty));
				return;
			}
			Utils.hideKeyboard(THIS);
			final ProgressDialog dia=ProgressDialog.show(THIS, null, getString(R.string.alert_searching));
			new Thread(new Runnable() {
				public void run() {
					final Place p=WebAccess.getLocationByCoordinate(Commons.stringToDouble(txtLat.getText().toString()),
					Commons.stringToDouble(txtLon.getText().toString()));
					runOnUiThread(new Runnable() {
						public void run() {
							dia.dismiss();
							// History is saved for each of the three buttons, before the
							// button-specific action runs.
							saveHistory(p);
							if(v.getId()==R.id.btnMap){
								startActivity(new Intent(THIS, MapViewer.class).putExtra("place", p));
							}else if(v.getId()==R.id.btnSave){
								saveFavorite(p);
							}else if(v.getId()==R.id.btnGo){
								gotoWaze(p);
							}
						}
					});
				}
			}).start();
		}else if(v.getId()==R.id.btnCurrent){
			// The fields are filled with six decimals and Locale.US, so the separator is always a
			// dot; for example 9.9347 becomes "9.934700".
			double[] loc=LocationImpl.getAvailableLocation();
			txtLat.setText(String.format(Locale.US, "%.6f", loc[0]));
			txtLon.setText(String.format(Locale.US, "%.6f", loc[1]));
		}
	}
	
	
}
