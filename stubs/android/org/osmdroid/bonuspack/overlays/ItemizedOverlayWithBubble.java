// Stand-in for osmbonuspack's ItemizedOverlayWithBubble (not served): markers whose tap opens a DefaultInfoWindow.
package org.osmdroid.bonuspack.overlays;

import java.util.List;

import android.content.Context;
import android.graphics.drawable.Drawable;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class ItemizedOverlayWithBubble<Item extends OverlayItem> extends ItemizedIconOverlay<Item> {

	protected DefaultInfoWindow mBubble;
	protected Item mItemWithBubble;

	public ItemizedOverlayWithBubble(Context context, List<Item> aList, final MapView mapView, DefaultInfoWindow bubble) {
		super(context, aList, null);
		mBubble = bubble;
		mOnItemGestureListener = new OnItemGestureListener<Item>() {
			@Override
			public boolean onItemSingleTapUp(int index, Item item) {
				// Opens the bubble without panning; the library's tap handler pans the map to the
				// item.
				showBubbleOnItem(item, mapView, false);
				return true;
			}

			@Override
			public boolean onItemLongPress(int index, Item item) {
				return false;
			}
		};
	}

	// The items given here are ExtendedOverlayItems; the bubble sits above the marker.
	public void showBubbleOnItem(Item item, MapView mapView, boolean panIntoView) {
		Drawable marker = item.getDrawable();
		mBubble.open((ExtendedOverlayItem)item, 0, marker == null ? 0 : -marker.getIntrinsicHeight());
		mItemWithBubble = item;
		if (panIntoView)
			mapView.getController().animateTo(item.getPoint());
	}

	private void hideBubble() {
		mBubble.close();
		mItemWithBubble = null;
	}

	@Override
	public boolean removeItem(Item item) {
		boolean removed = super.removeItem(item);
		if (item == mItemWithBubble)
			hideBubble();
		return removed;
	}

	@Override
	public void removeAllItems(boolean withPopulate) {
		super.removeAllItems(withPopulate);
		hideBubble();
	}
}
