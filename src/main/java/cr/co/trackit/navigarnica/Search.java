/*
 * Entry menu with four buttons, each starting one search screen or the saved-results list.
 */
package cr.co.trackit.navigarnica;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cr.co.trackit.navigar.custom.CustomActivity;
import cr.co.trackit.navigar.model.Filter;

public class Search extends CustomActivity {
	@Override
	protected void onCreate(Bundle save) {
		super.onCreate(save);
		setContentView(R.layout.search, getString(R.string.search), 0);

		setTouchNClick(R.id.btnAddress);
		setTouchNClick(R.id.btnName);
		setTouchNClick(R.id.btnCoordinate);
		setTouchNClick(R.id.btnResult);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId() == R.id.btnAddress) {
			startActivity(new Intent(this, AddressSearch.class));
		} else if(v.getId() == R.id.btnName) {
			// Resets the shared filter that SearchFilter reads and writes, so a name search starts
			// without an earlier area or zip choice.
			SearchFilter.filter = new Filter();
			startActivity(new Intent(this, PlaceSearch.class));
		} else if(v.getId() == R.id.btnCoordinate) {
			startActivity(new Intent(this, CoordinateSearch.class));
		} else if(v.getId() == R.id.btnResult) {
		    // FavList is opened with false as its extraData flag.
		    startActivity(new Intent(this, FavList.class).putExtra("extraData", false));
		}
	}
}
