/*
 * Shows the static help layout under the help title.
 */
package cr.co.trackit.navigarnica;

import android.os.Bundle;

import cr.co.trackit.navigar.custom.CustomActivity;

public class Help extends CustomActivity{

	@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.help, getString(R.string.help), 0);
}

}
