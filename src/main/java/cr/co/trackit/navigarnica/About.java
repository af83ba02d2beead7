/*
 * Shows the about screen by passing its layout, the localized title and the tab2 id to
 * CustomActivity's setContentView.
 */
package cr.co.trackit.navigarnica;

import android.os.Bundle;

import cr.co.trackit.navigar.custom.CustomActivity;

public class About extends CustomActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		setContentView(R.layout.about, getString(R.string.about), R.id.tab2);
	}
	
}
