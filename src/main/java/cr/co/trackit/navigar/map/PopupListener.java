/*
 * Callbacks from a map bubble, each given the selected point's number: body click, delete press
 * and opening.
 */
package cr.co.trackit.navigar.map;

public interface PopupListener {
	public void onClick(int selectedPoint);
	public void onRemove(int selectedPoint);
	public void onOpen(int selectedPoint);
}
