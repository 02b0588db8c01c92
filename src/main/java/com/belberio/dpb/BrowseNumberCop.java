/*
 * Builds its screen in code: an action bar at the top and, below it, a vertical panel holding the
 * empty label and the number list. onCreate reads the country setting, lays out the views, then
 * fills the list once from the numbers provider through ReadNumberCop; nothing refreshes it later.
 * The home button only finishes the screen, and onStart and onStop report the screen to analytics.
 */
package com.belberio.dpb;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belberio.dpb.providers.MyUsers;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

/**
 * Lists the numbers of the NumberCop (NC) list that UpdateService stores, as country-number rows.
 * The list is the NUMBER of the row with BLOCK_STATUS 'NC', entries ",number=flag". Without a
 * stored list, or with no entries in it, a label says so.
 */
public class BrowseNumberCop extends Activity {
	public static final boolean DEBUG = false;
	final String LOG_TAG = "nc_BrowseNumberCop";

	/**
	 * Id of the action bar, so the list can be placed BELOW it.
	 */
	final int idTopLayout = 2;

	ListView m_lvNumbers;
	TextView m_tvEmpty;
	/**
	 * Country code put in front of every row, or "WW" when none was stored; it must be read before
	 * ReadNumberCop runs.
	 */
	String csettings_country;

	View.OnClickListener abHome = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Apply the custom language
		CustomLanguage.updateLanguage(this);

		// Phones stay in portrait; only extra-large screens may rotate.
		if (!MainMenu.isXLargeScreen(getApplicationContext())) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		csettings_country = getSharedPreferences("csettings_country", Context.MODE_PRIVATE).getString("csettings_country", "WW");

		// 7 dp in pixels for the label's padding, e.g. 14 px on a display with density 2.
		final int paddingvalue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());

		RelativeLayout global_panel = new RelativeLayout(this);
		global_panel.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		global_panel.setBackgroundResource(R.drawable.background_cross);
		global_panel.setGravity(Gravity.FILL);

		RelativeLayout ibMenu = new RelativeLayout(this);
		// The id must be set before the BELOW rule further down refers to it.
		ibMenu.setId(idTopLayout);
		RelativeLayout.LayoutParams par1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		par1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		global_panel.addView(ibMenu, par1);

		// The bar has only the home button here: its my-numbers button is hidden
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with attach set to true, so the bar's views land inside ibMenu and are found
		// there.
		inflater.inflate(R.layout.navbarwithmynums, ibMenu, true);
		Button homebutton = (Button) ibMenu.findViewById(R.id.actionbar_home);
		homebutton.setOnClickListener(abHome);
		ibMenu.findViewById(R.id.actionbar_mynums).setVisibility(View.GONE);
		TextView intitle = (TextView) ibMenu.findViewById(R.id.actionbar_title);
		intitle.setText(getString(R.string.prompt_browsenumbercop_title));

		LinearLayout ll1 = new LinearLayout(this);
		ll1.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ll1.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams paramMid = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		paramMid.addRule(RelativeLayout.BELOW, ibMenu.getId());
		global_panel.addView(ll1, paramMid);

		m_tvEmpty = new TextView(this);
		m_tvEmpty.setPadding(paddingvalue, paddingvalue, paddingvalue, paddingvalue);
		m_tvEmpty.setText(getString(R.string.label_browsenumbercop_empty));
		m_tvEmpty.setTextColor(Color.rgb(81, 87, 96));
		m_tvEmpty.setGravity(Gravity.CENTER);
		ll1.addView(m_tvEmpty);

		m_lvNumbers = new ListView(this);
		m_lvNumbers.setCacheColorHint(Color.TRANSPARENT);
		ll1.addView(m_lvNumbers);

		// Runs after both views exist, since it hides one of them.
		ReadNumberCop();

		setContentView(global_panel);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Each ",number=flag" entry of the stored NC list gives one row "country-number", e.g. "DE" and
	 * ",4915550100=1" give "DE-4915550100". Text without "=" is not an entry. The label shows
	 * only when no row was found.
	 */
	void ReadNumberCop() {
		ArrayList<String> rows = new ArrayList<String>();

		Cursor c = getContentResolver().query(MyUsers.User.CONTENT_URI, new String[] { "NUMBER" },
				"BLOCK_STATUS = ?", new String[] { "NC" }, null);
		// Only the first NC row is read; with none, no rows are made and the label stays.
		if (c.moveToFirst()) {
			// The list starts with a comma, so the first piece is empty: ",4915550100=1,123=0"
			// splits into "", "4915550100=1" and "123=0".
			String[] entries = c.getString(c.getColumnIndexOrThrow("NUMBER")).split(",");
			for (int i = 0; i < entries.length; i++) {
				int eq = entries[i].indexOf("=");
				// The empty piece has no "=" and is skipped; eq > 0 also skips a piece like "=1"
				// that has no number before the sign.
				if (eq > 0) {
					// The flag after "=" is dropped, so "123=0" still gives a row.
					rows.add(csettings_country + "-" + entries[i].substring(0, eq).trim());
				}
			}
		}
		c.close();

		// Exactly one of the label and the list is left visible.
		if (rows.size() > 0) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.numberlist, rows);
			m_lvNumbers.setAdapter(adapter);
			m_tvEmpty.setVisibility(View.GONE);
		} else {
			m_lvNumbers.setVisibility(View.GONE);
		}
	}
}
