/*
 * Lists places stored locally: favorites when the boolean "extraData" extra is true, otherwise the
 * recent history. Each onResume loads the list on a background thread, then on the UI thread
 * publishes it to placeList and binds a PlaceAdapter over it. A null result shows an error and
 * closes the screen, and an empty list shows a toast and closes it. Tapping a place with an id
 * fetches its reviews, stores the averaged rating and then opens PlaceInfo. A place without an id
 * opens MapViewer directly, and in favorites mode a long press offers deletion.
 */
package cr.co.trackit.navigarnica;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cr.co.trackit.navigar.custom.CustomActivity;
import cr.co.trackit.navigar.database.DbHelper;
import cr.co.trackit.navigar.map.LocationImpl;
import cr.co.trackit.navigar.model.Place;
import cr.co.trackit.navigar.model.Review;
import cr.co.trackit.navigar.utils.Commons;
import cr.co.trackit.navigar.utils.Utils;
import cr.co.trackit.navigar.web.WebAccess;

import java.util.ArrayList;

public class FavList extends CustomActivity {
/**
 * Chooses the data source, the title, the empty-list message, whether long-press deletion is
 * offered and which store loadPlaceDetail writes back to.
 */
public boolean isFav;
private ArrayList<Place> placeList;

	@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	isFav=getIntent().getBooleanExtra("extraData", false);
	String ttl=isFav ?getString(R.string.favorites) : getString(R.string.last_10_res);
	setContentView(R.layout.place_list, ttl, 0);
	// The shared place_list layout has a search view that this screen hides.
	findViewById(R.id.vSearch).setVisibility(View.GONE);
}
	
	@Override
protected void onResume() {
	super.onResume();
	
	// Runs every time the screen comes to the front, so the list, adapter and listeners are
	// rebuilt from the database each time.
	loadPlaces();
}
	
	
	private void loadPlaces() {
		final ProgressDialog dia=ProgressDialog.show(THIS, null, getString(R.string.alert_loading));
		new Thread(new Runnable() {
			public void run() {
				
				// placeList, which an attached adapter reads, is only assigned after the hop to the
				// UI thread, and only to a list to show.
				final ArrayList<Place> places;
				if(isFav)
					places=DbHelper.loadFavorites();
				else
					places=DbHelper.loadPlaceHistory();
				
				runOnUiThread(new Runnable() {
					public void run() {
						dia.dismiss();
						if(places==null){
							Utils.showDialog(THIS, getString(R.string.err_unexpect), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which){
									finish();
								}
							});
						}else if(places.size()==0){
							sendToastAlert(Toast.LENGTH_SHORT);
							Toast.makeText(THIS, isFav? R.string.err_no_fav : R.string.err_no_result, Toast.LENGTH_SHORT).show();
							finish();
						}else{
							placeList=places;
							final PlaceAdapter adp=new PlaceAdapter();
							ListView list=(ListView)findViewById(R.id.list);
							list.setAdapter(adp);
							list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
									Place p=placeList.get(pos);
									// A place with a null or empty id has nothing to fetch reviews
									// with, so it goes straight to the map.
									if(p.getId()==null || p.getId().length()==0){
										startActivity(new Intent(THIS, MapViewer.class).putExtra("place", p));
									}else{
										loadPlaceDetail(p);
									}
								}
							});
							// Only favorites can be deleted by long press; the history list has no
							// long-press handler.
							if(isFav){
								list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
									public boolean onItemLongClick(AdapterView<?> parent,
											View view, final int pos, long id) {
										Utils.showDialog(THIS, getString(R.string.alert_del_fav),
												getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														// remove(pos) drops the item from the list the
														// adapter reads and returns it, so the same Place is
														// deleted from the database before the list is
														// redrawn.
														DbHelper.deleteFavorite(placeList.remove(pos));
														adp.notifyDataSetChanged();
													}
										});
										// Returning true consumes the long press, so no item click
										// fires after it.
										return true;
									}
								});
							}
						}
					}
				});
			}
		}).start();
	}


	private void loadPlaceDetail(final Place p){
		final ProgressDialog dia=ProgressDialog.show(THIS, null, getString(R.string.alert_loading));
		new Thread(new Runnable() {
			public void run() {
				final ArrayList<Review> al=WebAccess.getComments(p.getId());
				runOnUiThread(new Runnable() {
					public void run() {
						dia.dismiss();
						// With a null or empty review list the stored rating is left as it is, but
						// PlaceInfo still opens below.
						if(al!=null && al.size()>0){
							// Average rating over all fetched reviews
							float star=0;
							for(Review r : al)
								star+=r.getRating();
							// The mean of all ratings: for example, ratings 4, 5 and 3 give 12 / 3
							// = 4.0 and a review count of 3.
							p.setRating(star/al.size());
							p.setReviewCount(al.size());
							// The updated place is written back to the store it was loaded from,
							// so the new rating persists.
							if(isFav)
								DbHelper.saveFavorite(p);
							else
								DbHelper.saveHistory(p);
							
							// p is the same object held in placeList, so refreshing the adapter is
							// enough to show the new values.
							ListView list=(ListView)findViewById(R.id.list);
							((BaseAdapter)list.getAdapter()).notifyDataSetChanged();
						}
						
						startActivity(new Intent(THIS, PlaceInfo.class).putExtra("extraData", p));
					}
				});
			}
		}).start();
	}
	
	private class PlaceAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return placeList.size();
		}

		@Override
		public Place getItem(int position) {
			return placeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and a new row is inflated only when none is given.
			if(convertView==null)
				convertView=getLayoutInflater().inflate(R.layout.fav_item, null);
			Place c=getItem(position);
			TextView lbl=(TextView)convertView.findViewById(R.id.lbl);
			lbl.setText(c.getName());
			lbl=(TextView)convertView.findViewById(R.id.dist);
			// The distance text comes from LocationImpl, based on the place's coordinates.
			lbl.setText(LocationImpl.getDistance(c.getLatitude(), c.getLongitude()));
			lbl=(TextView)convertView.findViewById(R.id.date);
			lbl.setText(Commons. millsToDateTime(c.getTimestamp()));
			convertView.setOnTouchListener(TOUCH);
			return convertView;
		}
	}

}
