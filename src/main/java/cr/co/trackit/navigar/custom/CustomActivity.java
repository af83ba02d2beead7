/*
 * Base activity that the app's screens extend, giving them a shared header, tab bar, help popup
 * and common place actions. onCreate installs a crash handler, loads StaticData, applies the
 * keep-screen-on setting and caches the location manager. A screen then calls the three-argument
 * setContentView, which wraps its own layout in the shared frame, wires the buttons and picks help
 * text by the screen's runtime class. The static exit flag is shared across all instances: the
 * exit dialog sets it, and each activity that resumes afterwards finishes itself. REQ_FB results
 * are passed on to the listener field.
 */
package cr.co.trackit.navigar.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cr.co.trackit.navigar.database.DbHelper;
import cr.co.trackit.navigar.model.Place;
import cr.co.trackit.navigar.utils.ExceptionHandler;
import cr.co.trackit.navigar.utils.ImageLoader;
import cr.co.trackit.navigar.utils.StaticData;
import cr.co.trackit.navigar.utils.TouchEffect;
import cr.co.trackit.navigar.utils.Utils;
import cr.co.trackit.navigarnica.About;
import cr.co.trackit.navigarnica.AddPoiMap;
import cr.co.trackit.navigarnica.AddressSearch;
import cr.co.trackit.navigarnica.CoordinateSearch;
import cr.co.trackit.navigarnica.FavList;
import cr.co.trackit.navigarnica.MainActivity;
import cr.co.trackit.navigarnica.MapViewer;
import cr.co.trackit.navigarnica.PlaceInfo;
import cr.co.trackit.navigarnica.PlaceList;
import cr.co.trackit.navigarnica.PlaceSearch;
import cr.co.trackit.navigarnica.R;
import cr.co.trackit.navigarnica.Search;
import cr.co.trackit.navigarnica.Settings;
import cr.co.trackit.navigarnica.Terms;
import cr.co.trackit.navigarnica.Tools;

import java.util.Locale;

/**
 * Custom activity with all common functionality to rest of the activities.
 */
public class CustomActivity extends FragmentActivity implements View.OnClickListener {

	// Requests
	public static final int REQ_LOC = 1;
	/**
	 * Request codes for activity results; onActivityResult here matches only REQ_FB.
	 */
	public static final int REQ_INFO = 2;
	public static final int REQ_QR = 3;
	public static final int REQ_FB = 4;
	public static final int REQ_FILTER = 5;

	
	/**
	 * One shared touch listener, attached by setTouchNClick and by ToggleView.
	 */
	public static final TouchEffect TOUCH = new TouchEffect();
	/**
	 * Reference to this activity, for use inside anonymous listeners where a bare this would mean
	 * the listener.
	 */
	protected Activity THIS;
	protected LocationManager lManager;
	/**
	 * Static, so it outlives any single activity; once it is true, every CustomActivity that
	 * reaches onResume finishes.
	 */
	public static boolean exit = false;
	private TextView lblHeader;
	/**
	 * Invoked by onActivityResult when a REQ_FB request returns RESULT_OK; when null, that result
	 * is ignored.
	 */
	public FBListener listener;
	protected ImageLoader loader;

	/**
	 * String resource id shown by showHelp; -1 means the screen has no help. It is assigned only
	 * inside the three-argument setContentView.
	 */
	private int help;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Installed before StaticData.init and super.onCreate, so failures during those calls
		// reach the handler as well.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		// Must run before setScreenDisplayFlag, which reads StaticData.setting.
		StaticData.init(this);
		super.onCreate(savedInstanceState);
		setScreenDisplayFlag();
		THIS = this;
		lManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Both sets and clears the flag, so calling it again after the setting changes takes effect in
	 * either direction.
	 */
	protected void setScreenDisplayFlag() {
		if(StaticData.setting.isDisplayAlwaysOn()){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}else{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// As the back stack unwinds after an exit, each resumed activity closes itself; only
		// MainActivity also clears StaticData.
		if(exit) {
			finish();
			if(this instanceof MainActivity) StaticData.clear();
		}
	}

	/**
	 * Sets the content view of the activity, including the common header and footer.
	 * @param layoutResID
	 * @param title - text for header
	 * @param tab - ID for selected tab
	 */
	public void setContentView(int layoutResID, String title, int tab) {
		// The shared main layout holds the header, tabs and an empty container; the screen's own
		// layout is inflated into R.id.container.
		super.setContentView(R.layout.main);
		getLayoutInflater().inflate(layoutResID, (ViewGroup)findViewById(R.id.container));
		lblHeader = (TextView)findViewById(R.id.lblHeader);
		if(title != null) lblHeader.setText(title);
		// Runs even when title is null, so the header text defined in the layout is uppercased
		// too, using the default locale.
		lblHeader.setText(lblHeader.getText().toString().toUpperCase());
		lblHeader.setTypeface(Typeface.createFromAsset(getAssets(), "bank.ttf"), Typeface.BOLD);

		// Back button hidden on MainActivity and Terms; Terms also hides the tab bar, so its tabs
		// are never given click handlers.
		View v = setTouchNClick(R.id.btnTopLeft);
		if(this instanceof MainActivity || this instanceof Terms) v.setVisibility(View.GONE);
		if(this instanceof Terms) findViewById(R.id.vTabs).setVisibility(View.GONE);
		else {
			setClick(R.id.tab1);
			setClick(R.id.tab2);
			setClick(R.id.tab3);
		}
		// tab is a view id, and disabling it stops the current screen from relaunching itself; 0
		// leaves all tabs enabled.
		if(tab != 0) findViewById(tab).setEnabled(false);
		// Must come after the main layout is set, because it looks up btnTopRight.
		setHelpText();
	}

	// Broadcasts that a toast is about to show, so MainActivity pauses its repeating one
	protected void sendToastAlert(int lengthTime) {
		Intent toast = new Intent("naviagar.pause.toast");
		toast.putExtra("lengthTime", lengthTime);
		sendBroadcast(toast);
	}

	/**
	 * Change locale for local format
	 */
	private void changeLanguage() {
		// Preference value 2 selects traditional Chinese and 3 simplified Chinese; 1 (the default)
		// and any other value give English.
		int lng = StaticData.pref.getInt("language", 1);
		Locale locale = Locale.ENGLISH;
		if(lng == 2) locale = Locale.TRADITIONAL_CHINESE;
		else if(lng == 3) locale = Locale.SIMPLIFIED_CHINESE;

		Utils.changeLocale(this, locale);
	}
	public View setTouchNClick(int id) {
		View v = setClick(id);
		v.setOnTouchListener(TOUCH);
		return v;
	}

	/**
	 * The id must exist in the current layout, or v is null and setOnClickListener throws.
	 */
	public View setClick(int id) {
		View v = findViewById(id);
		v.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		// Settings and About open with REORDER_TO_FRONT, so an existing instance is brought
		// forward instead of a second copy being stacked.
		if(v.getId() == R.id.btnTopLeft) finish();
		else if(v.getId() == R.id.btnTopRight) showHelp(false, 0);
		
		else if(v.getId() == R.id.tab1) startActivity(new Intent(this, Settings.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		else if(v.getId() == R.id.tab2) startActivity(new Intent(this, About.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		else if(v.getId() == R.id.tab3) {
			try {
				Utils.showDialog(THIS, getString(R.string.alert_exit), getString(R.string.exit), getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Set before finish so that the activities beneath this one see it in
						// their onResume and close in turn.
						exit = true;
						if(CustomActivity.this instanceof MainActivity) StaticData.clear();
						finish();
					}
				});
			} catch(Exception e) { e.printStackTrace(); }
		}		
	}

	protected void gotoWaze(Place destination) {
		if(destination == null) Utils.showDialog(THIS, getString(R.string.err_no_destination));
		else {
			try {
				String url = "waze://?ll=" + destination.getLatitude() + "," + destination.getLongitude() + "&navigate=yes";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(THIS, R.string.msg_install_waze, Toast.LENGTH_LONG).show();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
				startActivity(intent);
			}					
		}
	}

	protected void saveFavorite(final Place destination) {
		if(destination == null) Utils.showDialog(THIS, getString(R.string.err_no_place));
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(THIS);
			builder.setTitle(R.string.save_place);
			final EditText txt = new EditText(THIS);
			txt.setInputType(InputType.TYPE_CLASS_TEXT);
			txt.setLines(2);
			txt.setGravity(Gravity.TOP);
			txt.setHorizontallyScrolling(false);
			txt.setHint(R.string.save_place_as);
			// Names beginning with "Lat:" are not prefilled, so the field shows only its hint.
			if(!destination.getName().startsWith("Lat:")) txt.setText(destination.getName());
			builder.setView(txt);

			builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Utils.hideKeyboard(THIS);
					// An empty field keeps the place's current name, so the favorite is still
					// saved.
					if(txt.length() > 0) destination.setName(txt.getText().toString());
					DbHelper.saveFavorite(destination);
					Toast.makeText(THIS, R.string.msg_save_fav, Toast.LENGTH_SHORT).show();
				}
			});

			builder.setNegativeButton(R.string.cancel, null);
			builder.create().show();
		}
	}

	protected void saveHistory(Place destination) {
		DbHelper.saveHistory(destination);
	}

	private void setHelpText() {
		// Sets the help text to show
		help = -1;
		// The first matching class wins, so a subclass must appear before its parent in this
		// chain. PlaceSearch and FavList choose between two texts based on their own state.
		if(this instanceof MainActivity) help = R.string.help_main_menu;
		else if(this instanceof Search) help = R.string.help_search;
		else if(this instanceof AddressSearch) help = R.string.help_address_search;			
		else if(this instanceof PlaceSearch) {
			if(((PlaceSearch) this).data == null) help = R.string.help_categories;
			else help = R.string.help_subcat;
		}
		else if(this instanceof PlaceList) help = R.string.help_place_list;
		else if(this instanceof PlaceInfo) help = R.string.help_place_detail;
		else if(this instanceof CoordinateSearch) help = R.string.help_coordinate;
		else if(this instanceof FavList) {
			if(((FavList) this).isFav) help = R.string.help_fav;
			else help = R.string.help_last_10;
		}
		else if(this instanceof MapViewer) help = R.string.help_map;
		else if(this instanceof Tools) help = R.string.help_tools;
		else if(this instanceof AddPoiMap) help = R.string.help_add_place;
		else if(this instanceof Settings) help = R.string.help_setting;
		
		View btnHelp = setTouchNClick(R.id.btnTopRight);
		// The button is still wired above but hidden, so showHelp cannot be reached from it when
		// there is no help text.
		if(help == -1) btnHelp.setVisibility(View.GONE);	
	}

	protected void showHelp(boolean showChk, final int pantalla) {
		// Shows a popup with help text
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.help);
		// The help strings are HTML, rendered through Html.fromHtml.
		builder.setMessage(Html.fromHtml(getString(help)));
		if(showChk) {
			final CheckBox checkBox = new CheckBox(THIS);
			checkBox.setText(R.string.do_not_show_again);
			checkBox.setTextColor(Color.WHITE);
			builder.setView(checkBox);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(checkBox.isChecked()) {
						// pantalla 1, 2 and 3 turn off the preferences showMapHelp, place and
						// search; any other value saves nothing even when the box is checked.
						if(pantalla == 1) StaticData.pref.edit().putBoolean("showMapHelp", false).commit(); 
						if(pantalla == 2) StaticData.pref.edit().putBoolean("place", false).commit(); 
						if(pantalla == 3) StaticData.pref.edit().putBoolean("search", false).commit(); 
					}
				}
			});
		}
		else builder.setPositiveButton(R.string.ok, null);
		builder.create().show();
	}
	
	public static interface FBListener {
		public void onSuccess() ;
	}

	public void checkFBLogin(FBListener listener) {}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both the FB request code and RESULT_OK are required; cancelled or failed results do not
		// notify the listener.
		if (requestCode == REQ_FB && resultCode == Activity.RESULT_OK) {
			if(listener != null) listener.onSuccess();
		}
	}


}
