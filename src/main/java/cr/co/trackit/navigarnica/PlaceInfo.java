/*
 * Shows one Place received in the "extraData" intent extra (name, location, phone, distance,
 * review count and stars) and routes each button to the map, saving a favorite, navigation,
 * sharing, reviewing, comments or problem reporting. Reviews and reports follow the same path: a
 * dialog collects input, a failed check shows an error whose OK reopens the dialog, and valid
 * input goes to a background thread. That thread calls WebAccess or EmailSender, then returns to
 * the UI thread to dismiss the progress dialog and show the outcome. A successful review updates
 * the place field and the on-screen labels in place.
 */
package cr.co.trackit.navigarnica;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cr.co.trackit.navigar.custom.CustomActivity;
import cr.co.trackit.navigar.custom.EmailSender;
import cr.co.trackit.navigar.custom.RatingBar;
import cr.co.trackit.navigar.map.LocationImpl;
import cr.co.trackit.navigar.model.Place;
import cr.co.trackit.navigar.utils.Utils;
import cr.co.trackit.navigar.web.WebAccess;

import java.util.Locale;

public class PlaceInfo extends CustomActivity {

	/**
	 * Set once in onCreate and read by every handler; submitReview changes its rated flag, review
	 * count and rating after the server accepts a review.
	 */
	private Place place;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Callers must supply a Place under "extraData", since every label below reads from it.
		place = (Place) getIntent().getSerializableExtra("extraData");
		setContentView(R.layout.place_info, getString(R.string.place_search), 0);

		TextView nameLabel = (TextView) findViewById(R.id.lblName);
		nameLabel.setText(place.getName());

		TextView descLabel = (TextView) findViewById(R.id.lblDesc);
		descLabel.setText(place.getLocation());

		TextView phoneLabel = (TextView) findViewById(R.id.lblPhone);
		phoneLabel.setText(getString(R.string.phone) + "  " + place.getPhone());

		TextView distLabel = (TextView) findViewById(R.id.lblDist);
		distLabel.setText(LocationImpl.getDistance(place.getLatitude(), place.getLongitude()) + " "
				+ getString(R.string.away));

		TextView ratingLabel = (TextView) findViewById(R.id.lblRating);
		ratingLabel.setText(place.getReviewCount() + "");
		// A zero count hides the label entirely; submitReview makes it visible again once a review
		// is accepted.
		if (place.getReviewCount() == 0) {
			ratingLabel.setVisibility(View.GONE);
		}

		RatingBar rating = (RatingBar) findViewById(R.id.rating);
		rating.setRating(place.getRating());

		// PlaceList sets "search" to true only when its search had a keyword, so places reached by
		// plain browsing are not added to history.
		if (getIntent().getBooleanExtra("search", false)) {
			// if search result is clicked, save search history
			saveHistory(place);
		}

		setTouchNClick(R.id.btnSave);
		setTouchNClick(R.id.btnGo);
		setTouchNClick(R.id.btnMap);
		setTouchNClick(R.id.btnReport);
		setTouchNClick(R.id.btnShare);

		Button reviewButton = (Button) setClick(R.id.btnReview);
		reviewButton.setText(Html.fromHtml(getString(R.string.review_place)));
		// An already rated place gets a greyed, disabled review button, so this screen allows at
		// most one review per place.
		if (place.isRated()) {
			reviewButton.setTextColor(Color.GRAY);
			reviewButton.setEnabled(false);
		}

		Button commentButton = (Button) setClick(R.id.btnComment);
		commentButton.setText(Html.fromHtml(getString(R.string.see_comments)));
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btnMap) {
			startActivity(new Intent(THIS, MapViewer.class).putExtra("place", place));
		} else if (v.getId() == R.id.btnSave) {
			saveFavorite(place);
		} else if (v.getId() == R.id.btnGo) {
			gotoWaze(place);
		} else if (v.getId() == R.id.btnShare) {
			sharePOI(THIS, place);
		} else if (v.getId() == R.id.btnReview) {
			// Opens with zero stars and no text; later calls pass back what the user typed.
			reviewPlace(0, null);
		} else if (v.getId() == R.id.btnComment) {
			startActivity(new Intent(THIS, CommentList.class).putExtra("extraData", place.getId()));
		} else if (v.getId() == R.id.btnReport) {
			showReportOptions();
		}
	}

	/**
	 * Takes the previous rating and comment so that, after an error dialog, the form reopens with
	 * the user's input still filled in. The star check runs before the comment check, so a form
	 * with neither reports only the missing stars first. Only input with both stars and text
	 * reaches submitReview.
	 */
	private void reviewPlace(final float rate, final String comment) {
		AlertDialog.Builder builder = new AlertDialog.Builder(THIS);
		builder.setTitle(R.string.review_pl);
		View view = getLayoutInflater().inflate(R.layout.review, null);
		builder.setView(view);

		final EditText txt = (EditText) view.findViewById(R.id.txt);
		txt.setText(comment);

		final android.widget.RatingBar rBar = (android.widget.RatingBar) view.findViewById(R.id.ratingBar);
		rBar.setRating(rate);

		builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (rBar.getRating() == 0) {
					Utils.showDialog(THIS, getString(R.string.err_review_star), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							reviewPlace(rBar.getRating(), txt.getText().toString());
						}
					});
				} else if (txt.getText().toString().trim().length() == 0) {
					Utils.showDialog(THIS, getString(R.string.err_review_comment), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							reviewPlace(rBar.getRating(), txt.getText().toString());
						}
					});
				} else {
					submitReview(rBar.getRating(), txt.getText().toString());
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	/**
	 * The network call runs off the UI thread, and every view change is posted back with
	 * runOnUiThread. The rating is sent as a float string, so 4 stars goes out as "4.0".
	 */
	private void submitReview(final float rate, final String comment) {
		final ProgressDialog dia = ProgressDialog.show(THIS, null, getString(R.string.alert_loading));

		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean success = WebAccess.submitReview(place.getId(), comment, rate + "");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dia.dismiss();
						if (success) {
							sendToastAlert(Toast.LENGTH_SHORT);
							Toast.makeText(THIS, R.string.msg_review, Toast.LENGTH_SHORT).show();
							place.setRated(true);
							place.setReviewCount(place.getReviewCount() + 1);
							// The new stars are averaged with the stored rating, not weighted by
							// count: a stored 3.0 and a new 5 give (3.0 + 5) / 2 = 4.0. A stored 0
							// means no rating yet, so the new value is taken as is.
							if (place.getRating() > 0) {
								place.setRating((place.getRating() + rate) / 2);
							} else {
								place.setRating(rate);
							}
							// Disables the button just as onCreate does for a place that is
							// already rated, so a second review cannot be sent from this screen.
							Button reviewButton = (Button) setClick(R.id.btnReview);
							reviewButton.setTextColor(Color.GRAY);
							reviewButton.setEnabled(false);

							RatingBar rating = (RatingBar) findViewById(R.id.rating);
							rating.setRating(place.getRating());

							TextView ratingLabel = (TextView) findViewById(R.id.lblRating);
							ratingLabel.setVisibility(View.VISIBLE);
							ratingLabel.setText(place.getReviewCount() + "");

							// Makes PlaceList reload for REQ_INFO, so the list shows the new
							// count and rating.
							setResult(RESULT_OK);
						} else {
							// On failure, OK reopens the review form with the same rate and
							// comment so the user can resend.
							Utils.showDialog(THIS, getString(R.string.err_unexpect), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									reviewPlace(rate, comment);
								}
							});
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Index 0 of report_arr is sent right away with no comment, index 3 asks for coordinates, and
	 * every other index asks for a line of text. The positive button is used for cancel because
	 * the list items themselves make the choice.
	 */
	private void showReportOptions() {
		AlertDialog.Builder builder = new AlertDialog.Builder(THIS);
		builder.setTitle(R.string.report_problem);
		builder.setItems(R.array.report_arr, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					reportProblem(getResources().getStringArray(R.array.report_arr)[0], null);
				} else if (which == 3) {
					createCoordinateReportAlert();
				} else {
					createReportAlert(which);
				}
			}
		});
		builder.setPositiveButton(R.string.cancel, null);
		builder.create().show();
	}

	/**
	 * The type is the report_arr index chosen in showReportOptions and picks both the title and
	 * the kind of input: 1 takes a name, 2 takes a phone number, and anything else takes a
	 * three-line comment.
	 */
	private void createReportAlert(final int type) {
		final String problem = getResources().getStringArray(R.array.report_arr)[type];
		AlertDialog.Builder builder = new AlertDialog.Builder(THIS);
		builder.setTitle(problem);

		final EditText txt = new EditText(THIS);

		if (type == 1) {
			txt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
			txt.setHint(R.string.enter_new_name);
		} else if (type == 2) {
			txt.setInputType(InputType.TYPE_CLASS_PHONE);
			txt.setHint(R.string.enter_new_phone);

			InputFilter[] FilterArray = new InputFilter[1];
			// Nine characters fit four digits, the hyphen the watcher adds, and four more digits.
			FilterArray[0] = new InputFilter.LengthFilter(9);
			txt.setFilters(FilterArray);

			txt.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// The check on before == 0 limits this to typing, so deleting back to four
					// characters does not add the hyphen again. Typing "8888" gives length 4 with
					// no hyphen, so "-" is appended; that append fires this method again at length
					// 5, which does nothing.
					if (before == 0 && txt.length() == 4 && !txt.getText().toString().contains("-")) {
						txt.append("-");
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

		} else {
			txt.setLines(3);
			txt.setGravity(Gravity.TOP);
			txt.setHint(R.string.enter_comment);
		}
		builder.setView(txt);

		builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Utils.hideKeyboard(THIS, txt);
				String msg = txt.getText().toString().trim();
				// Empty input shows an error chosen by type, and OK rebuilds a blank dialog, so
				// here, unlike in reviewPlace, the typed text is not kept.
				if (msg.length() == 0) {
					int err = 0;
					if (type == 1) {
						err = R.string.err_empty_name;
					} else if (type == 2) {
						err = R.string.err_phone_empty;
					} else {
						err = R.string.err_comment_empty;
					}
					Utils.showDialog(THIS, getString(err), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							createReportAlert(type);
						}
					});
				} else if (type == 2 && !Utils.isValidCostaRicaPhone(msg)) {
					// The phone format is checked only for type 2 and only after the text is known
					// to be non-empty.
					Utils.showDialog(THIS, getString(R.string.err_invalid_phone), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							createReportAlert(type);
						}
					});
				} else {
					reportProblem(problem, msg);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	/**
	 * Both fields are required but are only trimmed, not parsed, so any non-empty text is sent as
	 * the coordinate.
	 */
	private void createCoordinateReportAlert() {
		final String problem = getResources().getStringArray(R.array.report_arr)[3];
		AlertDialog.Builder builder = new AlertDialog.Builder(THIS);
		builder.setTitle(problem);

		View v = getLayoutInflater().inflate(R.layout.coordinate_box, null);

		final EditText txt1 = (EditText) v.findViewById(R.id.txtLat);
		final EditText txt2 = (EditText) v.findViewById(R.id.txtLng);

		builder.setView(v);

		builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Utils.hideKeyboard(THIS, txt1);
				Utils.hideKeyboard(THIS, txt2);
				String lat = txt1.getText().toString().trim();
				String lng = txt2.getText().toString().trim();
				if (lat.length() == 0 || lng.length() == 0) {
					Utils.showDialog(THIS, getString(R.string.err_coord_empty), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							createCoordinateReportAlert();
						}
					});
				} else {
					// Each value starts with a line break so that, in the HTML email body,
					// latitude and longitude appear on their own lines after the Comment heading.
					String msg = "<br/>" + "Latitude: " + lat;
					msg += ("<br/>" + "Longitude: " + lng);
					reportProblem(problem, msg);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	/**
	 * Builds an HTML email body from the place ID, name and address plus the problem and comment,
	 * with a null comment written as "N/A". Unlike a failed review, a failed send only shows an
	 * error and offers no retry.
	 */
	private void reportProblem(final String problem, final String comment) {
		final ProgressDialog dia = ProgressDialog.show(THIS, null, getString(R.string.alert_loading));
		new Thread(new Runnable() {
			@Override
			public void run() {
				StringBuilder sb = new StringBuilder();
				sb.append("<b>Place ID:</b>  " + place.getId() + "<br/>");
				sb.append("<b>Place Name:</b>  " + place.getName() + "<br/>");
				sb.append("<b>Place Address:</b>  " + place.getAddress() + "<br/><br/>");
				sb.append("<b>Problem:</b>  ");
				sb.append(problem);
				sb.append("<br/><b>Comment:</b>  ");
				sb.append(comment == null ? "N/A" : comment);

				final boolean res = EmailSender.sendEmail(sb.toString());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dia.dismiss();
						if (res) {
							Utils.showDialog(THIS, getString(R.string.msg_report_sent));
						} else {
							Utils.showDialog(THIS, getString(R.string.err_unexpect));
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Static so that any Activity can share a Place; the subject, text and chooser title come from
	 * that Activity's resources.
	 */
	public static void sharePOI(Activity act, Place p) {
		String url = "http://places.example/?";
		// An ID that is null or empty falls back to coordinates. Locale.US keeps a dot as the
		// decimal separator whatever the device language, so a latitude of 9.93 is written as
		// 9.930000.
		if (p.getId() != null && p.getId().length() != 0) {
			// if place has a PID
			url += ("pid" + "=" + p.getId());
		} else {
			// otherwise send the coordinates, separated by a comma
			url += ("geo" + "=" + String.format(Locale.US, "%.6f", p.getLatitude()) + "," + String.format(Locale.US, "%.6f",
					p.getLongitude()));
		}

		String s = act.getString(R.string.share_txt_poi);
		s += ("\n" + p.getName() + "\n");
		// The location line in parentheses is added only when the location is non-empty.
		if (p.getLocation() != null && p.getLocation().length() > 0) {
			s += ("(" + p.getLocation() + ")\n");
		}
		s += (url + "\n" + act.getString(R.string.share_txt2));

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.email_share_sub_poi));
		i.putExtra(Intent.EXTRA_TEXT, s);
		act.startActivity(Intent.createChooser(i, act.getString(R.string.share_via)));
	}
}
