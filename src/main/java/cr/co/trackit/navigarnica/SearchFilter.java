/*
 * Lets the user limit searches either by province, county and district or by zip code, and stores
 * the choice in a static filter that other screens share. Choosing a province loads the county
 * list, and choosing a county loads the district list, each from DbHelper through onItemSelected.
 * Each spinner's first entry is a label meaning nothing is chosen, so position 0 is checked before
 * saving. Saving replaces filter with a new one, adds its location, and returns RESULT_OK.
 */
package cr.co.trackit.navigarnica;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import cr.co.trackit.navigar.custom.CustomActivity;
import cr.co.trackit.navigar.database.DbHelper;
import cr.co.trackit.navigar.model.Filter;
import cr.co.trackit.navigar.utils.Utils;

import java.util.ArrayList;

public class SearchFilter extends CustomActivity implements AdapterView.OnItemSelectedListener {
	/**
	 * Shared across screens: Search resets it, and this screen reads it to restore earlier
	 * choices.
	 */
	public static Filter filter = new Filter();
	private ArrayList<String> countyList, districtList;
	/**
	 * Static, so provinces and zip codes load from the database once and are reused by later
	 * instances.
	 */
	private static ArrayList<String> provList, zipList;
	/**
	 * The county and district from the saved filter wait here until the cascade can restore them,
	 * and are then cleared.
	 */
	private String county, district;
	private Spinner spinCounty, spinDist, spinProv, spinZip;
	
	@Override
	protected void onCreate(Bundle save) {
		super.onCreate(save);
		setContentView(R.layout.search_filter, getString(R.string.search_elsewhere), 0);

		setTouchNClick(R.id.btnNext);
		setTouchNClick(R.id.btnNext1);
		spinCounty = (Spinner) findViewById(R.id.spinCounty);
		spinDist = (Spinner) findViewById(R.id.spinDist);
		spinProv = (Spinner) findViewById(R.id.spinProv);
		spinZip = (Spinner) findViewById(R.id.spinZip);

		// Hidden, but districts are still loaded into it, and its first real entry is the one used
		// on save.
		spinDist.setVisibility(View.GONE);
                
		if (filter.getCounty() != null)
			county = filter.getCounty();
		if (filter.getDistrict() != null)
			district = filter.getDistrict();

		if (provList == null)
			provList = DbHelper.loadProvinces();
		setDataAdapter(spinProv, provList, R.string.province1); 
		// Selecting the saved province fires onItemSelected, which loads its counties and restores
		// the saved county; that selection in turn restores the district.
		if (filter.getProvince() != null && provList.indexOf(filter.getProvince()) != -1)
			spinProv.setSelection(provList.indexOf(filter.getProvince()));

		if (zipList == null)
			zipList = DbHelper.loadZipCode();
		setDataAdapter(spinZip, zipList, R.string.zip_code);
		if (filter.getZip() != null && zipList.indexOf(filter.getZip()) != -1)
			spinZip.setSelection(zipList.indexOf(filter.getZip()));
	}

	/**
	 * The listener is detached first so the placeholder item does not start another cascade. Only
	 * the label is shown, so position 0 reads as unchosen.
	 */
	private void setEmptyAdapter(Spinner spin, int text) {
			spin.setOnItemSelectedListener(null);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(THIS, android.R.layout.simple_spinner_item, new String[]{getString(text)});
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(adapter);
	}

	private void setDataAdapter(Spinner spin, ArrayList<String> data, int textId) {
		String label = getString(textId);
		// The label is inserted in place at index 0, so list indexes equal spinner positions, and
		// the contains check keeps the cached static lists from gaining a second label. Example:
		// provList ["A","B"] becomes [label,"A","B"], and a saved province "B" selects position 2.
		if (!data.contains(label))
			data.add(0, label);
			spin.setOnItemSelectedListener(this);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(THIS, android.R.layout.simple_spinner_item, data);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId() == R.id.btnNext) {
			if (spinProv.getSelectedItemPosition() == 0) {
				Utils.showDialog(THIS, getString(R.string.err_filter_province));
			} else if (spinCounty.getSelectedItemPosition() == 0) {
				Utils.showDialog(THIS, getString(R.string.err_filter_county));
			} else {
				// the district spinner is hidden, so the first district is taken
				spinDist.setSelection(1);
				if (spinDist.getSelectedItemPosition() == 0) {
					Utils.showDialog(THIS, getString(R.string.err_filter_district));
				} else {
					filter = new Filter();
					filter.setProvince(spinProv.getSelectedItem().toString());
					filter.setCounty(spinCounty.getSelectedItem().toString());
					filter.setDistrict(spinDist.getSelectedItem().toString());
					// The zip value and location are looked up from the three chosen names; the
					// zip-only path passes nulls instead.
					filter.setZipVal(DbHelper.getZipCode(filter.getProvince(),
							filter.getCounty(), filter.getDistrict()));
					filter.setLocation(DbHelper.loadLatLong(filter.getProvince(),
							filter.getCounty(), filter.getDistrict(), null));
					setResult(RESULT_OK);
					finish();
				}
			}
		} else if(v.getId() == R.id.btnNext1) {
			if (spinZip.getSelectedItemPosition() == 0) {
				Utils.showDialog(THIS, getString(R.string.err_filter_zip));
			} else {
				filter = new Filter();
				filter.setZip(spinZip.getSelectedItem().toString());
				// Here the location is looked up from the zip alone.
				filter.setLocation(DbHelper.loadLatLong(null, null, null, filter.getZip()));
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> v, View view, int pos, long id) {
		if (v == spinProv) {
			// Position 0 is the label, so both dependent spinners are emptied.
			if (pos == 0) {
				setEmptyAdapter(spinCounty, R.string.county);
				setEmptyAdapter(spinDist, R.string.district);
			} else {
				countyList = DbHelper.loadCounty(spinProv.getSelectedItem().toString());
				setDataAdapter(spinCounty, countyList, R.string.county);
				if (county != null && countyList != null && countyList.indexOf(county) != -1)
					spinCounty.setSelection(countyList.indexOf(county));
				// Cleared after its first use so later province changes do not jump back to the
				// saved county.
				county = null;
			}
		} else if (v == spinCounty) {
			if (pos == 0) {
				setEmptyAdapter(spinDist, R.string.district);
			} else {
				districtList = DbHelper.loadDistrict(spinProv.getSelectedItem().toString(),
                                        spinCounty.getSelectedItem().toString());
				setDataAdapter(spinDist, districtList, R.string.district);
				if (district != null && districtList != null && districtList.indexOf(district) != -1)
					spinDist.setSelection(districtList.indexOf(district));
				district = null;
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
