/*
 * Lists places for an optional SearchData and the current SearchFilter settings, sorted nearest
 * first. loadPlaces fetches on a worker thread, stores the result in placeList, then on the UI
 * thread either closes the screen (on error or no results) or sorts the list and attaches
 * PlaceAdapter. A keyword search opens a fresh PlaceList, and tapping a row opens PlaceInfo for a
 * result; a RESULT_OK from PlaceInfo or SearchFilter triggers a reload.
 */
package cr.co.trackit.navigarnica;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cr.co.trackit.navigar.custom.CustomActivity;
import cr.co.trackit.navigar.custom.RatingBar;
import cr.co.trackit.navigar.map.LocationImpl;
import cr.co.trackit.navigar.model.Place;
import cr.co.trackit.navigar.model.SearchData;
import cr.co.trackit.navigar.utils.StaticData;
import cr.co.trackit.navigar.utils.Utils;
import cr.co.trackit.navigar.web.WebAccess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeSet;

public class PlaceList extends CustomActivity {
    /**
     * Written by the loader thread and then replaced, on the UI thread, by the sorted copy before
     * the adapter is attached; the adapter and the row click read it by position.
     */
    private ArrayList<Place> placeList;
    /**
     * Null when the activity was started without a "search" extra; doSearch and the row click both
     * allow for that.
     */
    private SearchData data;
    private EditText txtSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("extraData");
        data = (SearchData) getIntent().getSerializableExtra("search");
        if (title == null) {
            title = getString(R.string.place_search);
        }
        setContentView(R.layout.place_list, title, 0);
        setTouchNClick(R.id.btnSearch);
        setTouchNClick(R.id.btnFilter);

        txtSearch = (EditText) findViewById(R.id.txtSearch);
        // Any editor action, including the enter key, runs the search, and returning true consumes
        // it.
        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                doSearch();
                return true;
            }
        });
        loadPlaces();

        // The "place" preference defaults to true, so help is shown until something stores false.
        if (StaticData.pref.getBoolean("place", true)) {
            showHelp(true, 2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // REQ_INFO is PlaceInfo, which returns OK only after a successful review. REQ_FILTER is
            // SearchFilter. Either one reloads the list.
            if (requestCode == REQ_INFO || requestCode == REQ_FILTER) {
                loadPlaces();
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btnSearch) {
            doSearch();
        } else if (v.getId() == R.id.btnFilter) {
            startActivityForResult(new Intent(THIS, SearchFilter.class), REQ_FILTER);
        }
    }

    /**
     * Blank input is ignored. The new SearchData keeps the current id and hex and adds the
     * keyword, and FLAG_ACTIVITY_CLEAR_TOP closes an existing PlaceList and anything above it, so
     * repeated searches do not stack lists on the back stack.
     */
    private void doSearch() {
        Utils.hideKeyboard(THIS);
        String keyword = txtSearch.getText().toString().trim();
        if (keyword.length() != 0) {
            SearchData s = new SearchData();
            if (data != null) {
                s.setId(data.getId());
                s.setHex(data.getHex());
            }
            s.setKeyword(keyword);
            startActivity(new Intent(THIS, PlaceList.class)
                    .putExtra("extraData", getString(R.string.search_for) + " '" + keyword + "'").putExtra("search", s)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    private void loadPlaces() {
        final ListView list = (ListView) findViewById(R.id.list);
        // Clearing the adapter removes the old rows while a reload is in progress.
        list.setAdapter(null);
        final ProgressDialog dia = ProgressDialog.show(THIS, null, getString(R.string.alert_searching));

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The filter's zip value is used when set; otherwise the plain zip is used.
                String zip = SearchFilter.filter.getZipVal() == null ? SearchFilter.filter.getZip() : SearchFilter.filter.getZipVal();
                placeList = WebAccess.getLocationsByName(data, SearchFilter.filter.getLocation(), zip);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dia != null && dia.isShowing()) {
                            dia.dismiss();
                        }
                        // A null list means the request failed; the message depends on whether the
                        // device is online, and OK closes the screen.
                        if (placeList == null) {
                            Utils.showDialog(THIS, Utils.isOnline(THIS) ? getString(R.string.err_unexpect) : getString(R.string.err_internet),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                        } else if (placeList.size() == 0) {
                            sendToastAlert(Toast.LENGTH_SHORT);
                            Toast.makeText(THIS, R.string.err_no_result, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Log.e("SERACH", "PARS DONE");
                            // Orders places by their distance in meters from the current location,
                            // computed again on every comparison: a place 300 m away sorts before
                            // one 1200 m away. Because ties never return 0, equal distances are
                            // all kept, but their relative order is not fixed.
                            TreeSet<Place> ts = new TreeSet<Place>(new Comparator<Place>() {
                                @Override
                                public int compare(Place lhs, Place rhs) {
                                    double d1 = LocationImpl.getDistanceMeter(lhs.getLatitude(), lhs.getLongitude());
                                    double d2 = LocationImpl.getDistanceMeter(rhs.getLatitude(), rhs.getLongitude());
                                    // never return 0, so places at the same distance are all kept
                                    return (d1 - d2) == 0 ? -1 : (d1 < d2 ? -1 : 1);
                                }
                            });
                            ts.addAll(placeList);
                            // Copied back into a list because the adapter and click listener look
                            // places up by index.
                            placeList = new ArrayList<Place>(ts);
                            Log.e("SERACH", "SORT DONE");
                            list.setAdapter(new PlaceAdapter());
                            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // The "search" flag is true only when the search had a
                                    // keyword, which is what makes PlaceInfo save history.
                                    startActivityForResult(
                                            new Intent(THIS, PlaceInfo.class).putExtra("extraData", placeList.get(position))
                                                    .putExtra("search", data != null && data.getKeyword() != null), REQ_INFO);
                                }
                            });
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the activity's placeList directly, so it must only be attached after the sorted list
     * has been assigned; the item ID is just the position.
     */
    private class PlaceAdapter extends BaseAdapter {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and every field is set again below, so nothing from its
            // earlier place is left behind.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.place_item, null);
            }
            Place place = getItem(position);
            TextView nameLabel = (TextView) convertView.findViewById(R.id.lbl);
            nameLabel.setText(place.getName());

            TextView distLabel = (TextView) convertView.findViewById(R.id.dist);
            distLabel.setText(LocationImpl.getDistance(place.getLatitude(), place.getLongitude()));
            TextView addressLabel = (TextView) convertView.findViewById(R.id.address);
            addressLabel.setText(place.getAddress());
            TextView reviewCountLabel = (TextView) convertView.findViewById(R.id.rCount);
            // INVISIBLE keeps the count's space in the row, so rows with and without reviews line
            // up.
            if (place.getReviewCount() > 0) {
                reviewCountLabel.setText(place.getReviewCount() + "");
                reviewCountLabel.setVisibility(View.VISIBLE);
            } else {
                reviewCountLabel.setVisibility(View.INVISIBLE);
            }
            RatingBar rating = (RatingBar) convertView.findViewById(R.id.rating);
            rating.setRating(place.getRating());
            convertView.setOnTouchListener(TOUCH);
            return convertView;
        }
    }

}
