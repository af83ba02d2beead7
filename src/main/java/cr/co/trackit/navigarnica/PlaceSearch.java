/*
 * Lets the user browse place categories level by level, or type a keyword, and then opens
 * PlaceList or a deeper instance of this screen. The SearchData extra carries the current level:
 * it is null at the top, and otherwise its id names the parent and is copied into every search
 * launched from here. Categories are fetched on a background thread and shown through CatAdapter,
 * which reads catList. A SearchFilter result saved with RESULT_OK starts a fresh load.
 */
package cr.co.trackit.navigarnica;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cr.co.trackit.navigar.custom.CustomActivity;
import cr.co.trackit.navigar.model.Category;
import cr.co.trackit.navigar.model.SearchData;
import cr.co.trackit.navigar.utils.ImageLoader;
import cr.co.trackit.navigar.utils.StaticData;
import cr.co.trackit.navigar.utils.Utils;
import cr.co.trackit.navigar.web.WebAccess;

import java.util.ArrayList;

public class PlaceSearch extends CustomActivity {
    private ArrayList<Category> catList;
    /**
     * Null at the top level. loadCategories, doSearch, item clicks and CatAdapter all check it to
     * choose between top-level and sub-level behavior.
     */
    public SearchData data;
    private EditText txtSearch;

    @Override
    protected void onCreate(Bundle save) {
	super.onCreate(save);
	// A category name passed by the caller becomes the title; a plain launch falls back to the
	// generic place-search title.
	String title = getIntent().getStringExtra("extraData");
	data = (SearchData) getIntent().getSerializableExtra("search");

	if (title == null)
	    title = getString(R.string.place_search);
	setContentView(R.layout.by_name, title, 0);

        setTouchNClick(R.id.btnSearch);
	setTouchNClick(R.id.btnFilter);
	
	txtSearch = (EditText) findViewById(R.id.txtSearch);
	// Any editor action, including the keyboard's search key, runs the same search as the button
	// and consumes the event.
	txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	    @Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		doSearch();
		return true;
	    }
	});
	loader = new ImageLoader(StaticData.getDIP(29), StaticData.getDIP(37));
        loadCategories();
		
        // Help is shown while the "search" preference is true, which it is by default.
        if (StaticData.pref.getBoolean("search", true))
            showHelp(true, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	super.onActivityResult(requestCode, resultCode, intent);
	// REQ_FILTER matches the SearchFilter launch in onClick, so categories reload only after a
	// filter is saved.
	if (resultCode == RESULT_OK && requestCode == REQ_FILTER) {
	    loadCategories();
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
	
    private void doSearch() {
	Utils.hideKeyboard(THIS);
	// Surrounding spaces are trimmed, so a blank entry starts nothing.
	String keyword = txtSearch.getText().toString().trim();
	if (keyword.length() != 0) {
	    SearchData search = new SearchData();
	    // Under a category, the keyword search keeps that level's id and hex so the results stay
	    // within it.
	    if (data != null) {
		search.setId(data.getId());
		search.setHex(data.getHex());
	    }
	    search.setKeyword(keyword);
	    // Title example: the keyword "bank" gives the search_for string followed by " 'bank'".
	    startActivity(new Intent(THIS, PlaceList.class)
	    	.putExtra("extraData", new StringBuilder(getString(R.string.search_for)).append(" '").append(keyword).append("'").toString())
	    	.putExtra("search", search));
	}
    }
	
    private void loadCategories() {
	final ProgressDialog dia = ProgressDialog.show(THIS, null, getString(R.string.alert_searching));
	new Thread(new Runnable() {
	    @Override
	    public void run() {
		// The network call runs off the UI thread. The id is null at the top level. catList, which
		// an attached adapter reads, changes only on the UI thread, and only to a list to show.
		final ArrayList<Category> cats = WebAccess.getCategories(data == null ? null : data.getId());
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
			// The progress dialog is dismissed before any outcome, so it never stays on top of the
			// error dialog or the list.
			if (dia != null && dia.isShowing())
			    dia.dismiss();
			// Null means the fetch failed; closing the error dialog also closes the screen.
			if (cats == null) { 
			    Utils.showDialog(THIS, getString(R.string.err_unexpect), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				    finish();
				}
			    });
			} else if (cats.size() == 0) {
			    // An empty list closes the screen after a toast, so the list is only set up when
			    // there is at least one category.
			    sendToastAlert(Toast.LENGTH_SHORT);
			    Toast.makeText(THIS, R.string.err_no_cat, Toast.LENGTH_SHORT).show();
			    finish();
			} else {
			    catList = cats;
			    ListView list = (ListView) findViewById(R.id.list);
			    list.setAdapter(new CatAdapter());
			    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				    Category c = catList.get(pos);
				    SearchData search = new SearchData();
				    // At the top level the tapped category becomes the id; below it, the parent id
				    // is kept and the tapped category goes into hex.
				    if (data == null) {
					search.setId(c.getId());
				    } else {
					search.setId(data.getId());
					search.setHex(c.getId());
				    }
				    
				    // A category with children relaunches this activity with its own intent,
				    // updated with the new search data and the category name as title. A leaf
				    // category opens the place list instead.
				    if (c.hasChild()) {
					startActivity(getIntent()
				    		.putExtra("search", search)
				    		.putExtra("extraData", c.getName()));
				    } else {
					startActivity(new Intent(THIS, PlaceList.class)
					    .putExtra("extraData", c.getName())
					    .putExtra("search", search));
				    }
				}
			    });
			}
		    }
		});
	    }
	}).start();
    }

    /**
     * Reads catList directly, so it is attached only after catList is set. Item ids are just
     * positions.
     */
    private class CatAdapter extends BaseAdapter {
	@Override
	public int getCount() {
	    return catList.size();
	}
		
	@Override
	public Category getItem(int position) {
	    return catList.get(position);
	}
		
	@Override
	public long getItemId(int position) {
	    return position;
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    ViewHolder holder;
	    if (convertView == null) {
		convertView = getLayoutInflater().inflate(R.layout.cat_item, null);
		holder = new ViewHolder();
		holder.img = (ImageView) convertView.findViewById(R.id.img);
		holder.lbl = (TextView) convertView.findViewById(R.id.lbl);
		// Icons appear only at the top level; in sub-levels the image view is hidden once, when
		// the row is first created.
		if (data != null)
		    holder.img.setVisibility(View.GONE);
		convertView.setTag(holder);
	    } else {
		holder = (ViewHolder) convertView.getTag();
	    }
		
	    Category c = getItem(position);
	    holder.lbl.setText(c.getName());
	    if (data == null) {
		// If loadImage returns no bitmap, the placeholder is shown, and the callback redraws the
		// list when an image arrives so the row is rebuilt.
		Bitmap bitmap = loader.loadImage(c.getImage(), new ImageLoader.ImageLoadedListener () {
		    @Override
		    public void imageLoaded(Bitmap bitmap) {
			if (bitmap != null)
			    notifyDataSetChanged();
		    }
		});
		if (bitmap != null) {
		    holder.img.setImageBitmap(bitmap);
		} else {
		    holder.img.setImageResource(R.drawable.trabajando);
		}
	    }
	    // Each row gets the shared TOUCH listener, and recycled views get it again.
	    convertView.setOnTouchListener(TOUCH);
	    return convertView;
	}
		
	private class ViewHolder {
	    ImageView img;
	    TextView lbl;
	}
    }
}
