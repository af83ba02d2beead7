package cr.co.trackit.navigarnica;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implements;

/** Lets the framework's own ZoomButtonsController run, so osmdroid's MapView can be built. */
@Implements(ZoomButtonsController.class)
public class NoZoomControls {
}
