/*
 * Shows two two-way toggles, one for the screen display mode and one for the distance unit, and
 * writes each change straight into StaticData.setting.
 */
package cr.co.trackit.navigarnica;

import android.os.Bundle;

import cr.co.trackit.navigar.custom.CustomActivity;
import cr.co.trackit.navigar.custom.ToggleView;
import cr.co.trackit.navigar.utils.StaticData;

public class Settings extends CustomActivity {
    @Override
    protected void onCreate(Bundle save) {
	super.onCreate(save);
	setContentView(R.layout.setting, getString(R.string.settings), R.id.tab1);
	// Option A is the default display. It starts selected when the display is not always on, and
	// choosing it turns always-on off.
	new ToggleView(findViewById(R.id.vDisplay), R.string.default1, R.string.always_on, 
	    !StaticData.setting.isDisplayAlwaysOn(), new ToggleView.ClickListener() {
		@Override
		public void onClick(boolean selectedA) {
		    StaticData.setting.setDisplay(!selectedA);
		}
	    });
	
	// Option A is kilometres, so selecting it passes true to setUnit and selecting miles passes
	// false.
	new ToggleView(findViewById(R.id.vUnit), R.string.km, R.string.miles, StaticData.setting.isKmUnit(), new ToggleView.ClickListener() {
	    @Override
	    public void onClick(boolean selectedA) {
		StaticData.setting.setUnit(selectedA);
	    }
        });
    }
}
