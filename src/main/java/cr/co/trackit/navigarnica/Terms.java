/*
 * Lists the terms from a string array, one inflated row per term numbered from 1, and opens
 * MainActivity when Done is pressed.
 */
package cr.co.trackit.navigarnica;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cr.co.trackit.navigar.custom.CustomActivity;
import cr.co.trackit.navigar.utils.StaticData;

public class Terms extends CustomActivity {
	@Override
	protected void onCreate(Bundle save) {
		super.onCreate(save);
		setContentView(R.layout.terms, getString(R.string.terms_nd_condi), 0);
		
		setTouchNClick(R.id.btnDone);

		LinearLayout container = (LinearLayout) findViewById(R.id.vMain);
		// Each item gets a 10 dip bottom margin.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, StaticData.getDIP(10));
		String[] terms = getResources().getStringArray(R.array.terms_txt);
		// One LayoutParams object is reused for every row added to the container.
		for (int i = 0; i < terms.length; i++) {
			View v = getLayoutInflater().inflate(R.layout.term_item, null);
			TextView number = (TextView) v.findViewById(R.id.lbl1);
			// i + 1 is computed before it is joined to the string, so the first row shows "1", not
			// "01".
			number.setText(i + 1 + "");
			TextView text = (TextView) v.findViewById(R.id.lbl2);
			text.setText(terms[i]+"");
			container.addView(v, params);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId() == R.id.btnDone) {
			// Finishing here means pressing back in MainActivity does not return to the terms.
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
	}
}
