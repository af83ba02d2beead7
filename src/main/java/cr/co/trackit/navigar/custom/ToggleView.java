package cr.co.trackit.navigar.custom;

import android.view.View;
import android.widget.Button;

import cr.co.trackit.navigarnica.R;

public class ToggleView implements View.OnClickListener {
	private Button btn1, btn2;
	private ClickListener cl;

	/**
	 * Creates a view of two buttons that will only allow one selected at a time.
	 * @param v - View containing the buttons.
	 * @param text1 - text for left button.
	 * @param text2 - text for right button.
	 * @param select - true: select left button. false: select right button.
	 * @param cl - object listener.
	 */
	public ToggleView(View v, int text1, int text2, boolean select, ClickListener cl) {
		this.cl = cl;
		btn1 = (Button)v.findViewById(R.id.btn1);
		btn2 = (Button)v.findViewById(R.id.btn2);
		btn1.setOnClickListener(this);
		btn2.setOnClickListener(this);
		btn1.setOnTouchListener(CustomActivity.TOUCH);
		btn2.setOnTouchListener(CustomActivity.TOUCH);
		btn1.setText(text1);
		btn2.setText(text2);
		toggle(select);
	}

	/**
	 * The selected button is disabled, so only the other button can be clicked. true highlights
	 * btn1, false highlights btn2.
	 */
	private void toggle(boolean select) {
		if(select) {
			btn1.setBackgroundResource(R.drawable.btn_1_h);
			btn2.setBackgroundResource(R.drawable.btn_2_n);
		}
		else {
			btn1.setBackgroundResource(R.drawable.btn_1_n);
			btn2.setBackgroundResource(R.drawable.btn_2_h);
		}
		btn1.setEnabled(!select);
		btn2.setEnabled(select);
	}
	
	@Override
	public void onClick(View v) {
		// Any id other than btn1 is treated as the right button.
		if(v.getId() == R.id.btn1) toggle(true);
		else toggle(false);
		// The listener runs after the backgrounds have changed. cl must not be null.
		cl.onClick(v.getId() == R.id.btn1);
	}

	public static interface ClickListener {
		/**
		 * Listener for click event
		 * @param left - true if left button clicked, false for right button
		 */
		public void onClick(boolean left);
	}

}
