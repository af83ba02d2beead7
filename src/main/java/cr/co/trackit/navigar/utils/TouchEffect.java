/*
 * Supplies a touch listener that only changes opacity and never consumes events.
 */
package cr.co.trackit.navigar.utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dims a clickable view while it is pressed. Views that are not clickable get no up event, so they
 * are left alone.
 */
public class TouchEffect implements View.OnTouchListener {

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.isClickable()) {
			// Cancel also restores full opacity, so a gesture taken over elsewhere doesn't leave
			// the view dimmed.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				v.setAlpha(0.5f);
			else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				v.setAlpha(1f);
		}
		// false lets the view handle the click
		return false;
	}
}
