/*
 * Shows the reviews of one place in a list. The string extra "extraData" is passed to
 * WebAccess.getComments on a worker thread, and the result is handled back on the UI thread. A
 * null result shows an error whose button closes the screen, an empty list shows a toast and
 * closes it at once, and any other list is bound to CommentAdapter.
 */
package cr.co.trackit.navigarnica;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cr.co.trackit.navigar.custom.CustomActivity;
import cr.co.trackit.navigar.custom.RatingBar;
import cr.co.trackit.navigar.model.Review;
import cr.co.trackit.navigar.utils.Utils;
import cr.co.trackit.navigar.web.WebAccess;

import java.util.ArrayList;

public class CommentList extends CustomActivity {

	private ArrayList<Review> commentList;

	// ===========================================================
	// External method
	// ===========================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_list, getString(R.string.reviews),
				0);
		// Reuses the place list layout with its search bar hidden.
		findViewById(R.id.vSearch).setVisibility(View.GONE);
		
		loadComments();
	}

	/**
	 * Reads commentList directly; it is created only after the list is known to be non-null and
	 * non-empty.
	 */
	private class CommentAdapter extends BaseAdapter {

		public int getCount() {
			return commentList.size();
		}

		public Review getItem(int position) {
			return commentList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, final ViewGroup parent) {
			// Inflates a row only when no recycled view is offered.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.review_item,
						null);
			}
			Review review = getItem(position);

			TextView lbl = ((TextView) convertView.findViewById(R.id.lbl));

			lbl.setText(review.getComment());
			
			// The row's dist label holds the review date here.
			TextView dateLabel =  ((TextView) convertView.findViewById(R.id.dist));
			dateLabel.setText(review.getDate());
			
			RatingBar rating = (RatingBar)convertView.findViewById(R.id.rating);
			rating.setRating(review.getRating());
			return convertView;
		}
	}

	private void loadComments() {
		final ProgressDialog dia = ProgressDialog.show(THIS, null,
				getString(R.string.alert_loading));
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Assigned on the worker thread and read in the posted Runnable, which runs after
				// the assignment.
				commentList = WebAccess.getComments(getIntent()
						.getStringExtra("extraData"));
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dia.dismiss();
						
						if (commentList == null) {
							Utils.showDialog(THIS,
									getString(R.string.err_unexpect),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											finish();
										}
									});
						} else if (commentList.size() == 0) {
							sendToastAlert(Toast.LENGTH_SHORT);
							Toast.makeText(THIS, R.string.err_no_comment, Toast.LENGTH_SHORT).show();
							finish();
						} else {
							ListView list = (ListView) findViewById(R.id.list);
							list.setAdapter(new CommentAdapter());
						}
					}
				});
			}
		}).start();
	}
}
