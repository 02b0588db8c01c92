/*
 * onCreate reads the action extra, builds the action bar and list in code, and fills the list once
 * through ReadCallLog. ReadCallLog fills two parallel arrays in one cursor pass: numbers holds the
 * raw numbers and calllog the shown rows, so a tapped position indexes numbers directly.
 * onItemClick cleans that number with MainMenu.CleanNumber and starts SearchNumber, ReportNumber
 * or EditNumbers with it; the bar's button opens TxtLogSelect instead, passing the action on.
 */
package com.belberio.dpb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.sql.Date;
import java.text.SimpleDateFormat;

/**
 * Lists the calls in the phone's call log, newest first. Tapping one passes its cleaned number to
 * the screen chosen by the action extra; the bar button switches to the text log with the same
 * action.
 */
public class CallLogSelect extends Activity implements AdapterView.OnItemClickListener  {
  final String LOG_TAG = "nc_CallLogSelect";
  /**
   * Used as the id of the action bar so the list can be placed BELOW it.
   */
  final int idTopLayout = 2;
  
  // Enable debugging for this class:                             
  public static final boolean DEBUG = false;                    
  
  // Variable to control what to do with the returned number
  String action= "";
  
  ListView m_lvCalls;
  /**
   * Filled in cursor order, so index i matches row i of the list.
   */
  public String[] numbers;
  
  	/* Listener for ActionBar elements */
  	View.OnClickListener abHome = new View.OnClickListener() {
		@Override
		public void onClick(View v) {				
			finish();
		}
	};
	
	/* Listener for ActionBar elements */
  	View.OnClickListener abCommand = new View.OnClickListener() {
		@Override
		public void onClick(View v) {				
			// Switch to the text log with the same action
			Intent i = new Intent();
			i.setClassName("com.belberio.dpb","com.belberio.dpb.TxtLogSelect");

			// The text log gets the action as a boolean extra, since only the presence of the key
			// is checked there as here.
			if (action.equalsIgnoreCase("SearchNumber")) {
				i.putExtra("SearchNumber", true);
			} else if (action.equalsIgnoreCase("ReportNumber")) {
				i.putExtra("ReportNumber", true);
			} else { 
				i.putExtra("AddNumber", true);			
			}
			startActivity(i);
		}
	};
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		//set language based on selection by user
        CustomLanguage.updateLanguage(this);
        
		//set phones to portrait mode only
        if (!MainMenu.isXLargeScreen(getApplicationContext()))
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
		/* Check which selection was made */
		if (getIntent().hasExtra("AddNumber")) {
			// AddNumber is checked first and wins when several extras are present; with none,
			// action stays empty and both abCommand and onItemClick fall to their AddNumber
			// branch.
			action = "AddNumber";
		}else if (getIntent().hasExtra("SearchNumber")) {
			action = "SearchNumber";
		}else if (getIntent().hasExtra("ReportNumber")) {
			action = "ReportNumber";
		}
		
		// Create global layout
		RelativeLayout global_panel = new RelativeLayout(this);
		global_panel.setLayoutParams(new LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT));
		global_panel.setBackgroundResource(R.drawable.background_cross);
		
		global_panel.setGravity(Gravity.FILL);
		
		/* Add Action Bar and Global Elements */
		RelativeLayout ibMenu = new RelativeLayout(this);
		ibMenu.setId(idTopLayout);
		RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		global_panel.addView(ibMenu, topParams);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.navbarwithcall, ibMenu, true);

		Button button;
	 	
		//click on image "home" returns to Main Menu
	 	button = (Button) ibMenu.findViewById(R.id.actionbar_home);
		button.setOnClickListener(abHome);
		
	 	//the bar's log button switches to the text log, so it is labelled for it
	 	button = (Button) ibMenu.findViewById(R.id.actionbar_call);
		button.setText(R.string.prompt_txtlog_title);
		button.setOnClickListener(abCommand);		
		
		TextView intitle;
		intitle = (TextView) ibMenu.findViewById(R.id.actionbar_title);
		intitle.setText(getString(R.string.prompt_calllog_title)); 
		
		LinearLayout midLayout = new LinearLayout(this);
		midLayout.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		midLayout.setOrientation(LinearLayout.VERTICAL); 
		
		RelativeLayout.LayoutParams midParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		midParams.addRule(RelativeLayout.BELOW, ibMenu.getId());
		global_panel.addView(midLayout, midParams);
				
		m_lvCalls = new ListView(this);
		// This activity is the list's click listener, handled in onItemClick.
		m_lvCalls.setOnItemClickListener(this);
				
		m_lvCalls.setCacheColorHint(Color.TRANSPARENT); 
		
		midLayout.addView(m_lvCalls);
				
		// FUNCTION to read calls from log and display in screen
		ReadCallLog();
		
		setContentView (global_panel);				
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

	/* *********
	 * ReadCallLog
	 * Read calls from the call log and write them on screen
	 * **********/
	void ReadCallLog()
	{
		// Stays null when the log is empty, so no adapter is set and the list shows nothing.
		String[] calllog = null;
		
		try {
			String[] projection = new String[] {CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE};
						
			// A null cursor throws inside this block and lands in the catch. The list is then
			// left without an adapter.
			Cursor c = getContentResolver().query (CallLog.Calls.CONTENT_URI, projection, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
		    // The activity manages the cursor while it is read; it is released again before the
		    // close below.
		    startManagingCursor (c);
		    
		    //Return number, name and date
		    if (c.getCount() > 0) {
		    	
		    	// Both arrays are sized to the row count, so row i of the list and numbers[i]
		    	// describe the same call.
		    	numbers = new String[c.getCount()];
		    	calllog = new String[c.getCount()];
		    			    	
		    	if (c.moveToFirst()) {
		    						
		    		// Steps with moveToNext once per row, count times, starting from the first
		    		// row.
		    		for (int i = 0; i < c.getCount(); i++) {
		    			
		    			// Hidden callers can be stored without a number, shown as an empty one.
		    			String number = c.getString(c.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
		    			if (number == null) number = "";
		    			numbers[i] = number; 
		    			
		    			// The contact name, when the call log knows one
		    			String name = c.getString(c.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME));
		    			// A row with a cached name X gets ": X" after the number; a null or empty
		    			// name adds nothing.
		    			if (name != null && name.length() > 0) {
		    				name = ": " + name;
		    			} else {
		    				name = "";
		    			}
		    			
		    			//Format date
		    			long dateint = c.getLong(c.getColumnIndexOrThrow(CallLog.Calls.DATE));
		    			Date datetemp = new Date(dateint);
		    			// Same format as the text log, e.g. "05 Mar 02:30".
		    			SimpleDateFormat formatter = new SimpleDateFormat("dd MMM hh:mm");
		    			// hh is the 12-hour clock without am or pm, so a call at 14:30 also shows
		    			// as 02:30.
		    			String date = formatter.format(datetemp);
		        		
		        		//Build string
		    			calllog[i] = number+name+"\n\t"+date;    		    		
		        		c.moveToNext();
		      		}
		    	}
		    }
		    // Released from management first, so the closed cursor is no longer tracked by the
		    // activity.
		    stopManagingCursor(c);
		    c.close(); 	
		    
		} catch (Exception e) {
			// The exception message is reported to analytics as non-fatal, then calllog is cleared
			// so no list is built.
			EasyTracker.getInstance().setContext(this);
			Tracker myTracker = EasyTracker.getTracker();
			myTracker.sendException(e.getMessage(), false);
			e.printStackTrace();	
			calllog = null;
		}
		
		// An adapter is set only when the read succeeded with at least one call.
		if (calllog != null) {      	
			/* Fill the ListView with the call log */
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.numberlist_arrow, calllog);               
			m_lvCalls.setAdapter(adapter); 
		}
	}
			
	@Override
	public void onBackPressed() {
		finish();	
	}

	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		
		// Get selected call and go to next Activity (with its number)
		String number = numbers[position];
		
		// The number is cleaned before it is passed on, e.g. with dialing code 1, "+1 (555)
		// 123-4567" becomes "5551234567".
		number = MainMenu.CleanNumber(number, 0);
		
		// Each screen gets the number as a string extra named after the action; the empty action
		// lands in the last branch.
		if (action.equalsIgnoreCase("SearchNumber")) {
			Intent i = new Intent();
			i.setClassName("com.belberio.dpb","com.belberio.dpb.SearchNumber");
			i.putExtra("SearchNumber", number);
			startActivity(i);

		} else if (action.equalsIgnoreCase("ReportNumber")) {					
			Intent i = new Intent();
			i.setClassName("com.belberio.dpb","com.belberio.dpb.ReportNumber");
			i.putExtra("ReportNumber", number);
			startActivity(i);

		} else {
			Intent i = new Intent();
			i.setClassName("com.belberio.dpb","com.belberio.dpb.EditNumbers");
			//ONLY NUMBER!!!
			i.putExtra("AddNumber", number);
			startActivity(i);
		}
	}
}
