/*
 * Map bubble that remembers which point it shows and forwards body clicks, delete presses and
 * openings to a PopupListener. onOpen reads the point's number from the item's related object
 * before the base class opens the bubble, so later clicks report that number. Without a listener
 * the delete button is hidden and the body is not made clickable.
 */
package cr.co.trackit.navigar.map;

import android.view.View;
import android.widget.Button;

import cr.co.trackit.navigarnica.R;

import org.osmdroid.bonuspack.overlays.DefaultInfoWindow;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.views.MapView;

public class ViaPointInfoWindow extends DefaultInfoWindow {

    int mSelectedPoint;
	private PopupListener listener;

    public ViaPointInfoWindow(int layoutResId, MapView mapView, final PopupListener listener) {
        super(layoutResId, mapView);
        // mView is the inflated layout kept by DefaultInfoWindow.
        Button btnDelete = (Button)mView.findViewById(R.id.bubble_delete);
        this.listener = listener;
        if (listener == null){
        	btnDelete.setVisibility(Button.GONE);
        } else {
        	View v = mView.findViewById(R.id.vMain);
        	v.setClickable(true);
        	v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.onClick(mSelectedPoint);
					// Closes the bubble after the listener has handled the click.
					close();
				}
            });
        }
        // Attached even without a listener, but then the button is gone and can't be pressed.
        btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// remove marker:
				listener.onRemove(mSelectedPoint);
				close();
			}
        });
    }
    
    @Override public void onOpen(ExtendedOverlayItem item){
        // The related object must be an Integer; a null one fails on unboxing and another type
        // fails on the cast.
        mSelectedPoint = (Integer)item.getRelatedObject();
        super.onOpen(item);
        if(listener != null) listener.onOpen(mSelectedPoint);
    }
}
