/*
 * Lists received text messages so the user can pick one and pass its sender, and for some actions
 * its text, on to another screen. onCreate reads which action the caller asked for from the intent
 * extras, builds the layout in code and calls ReadTxtLog, which fills the list and the parallel
 * numbers and bodies arrays from the SMS inbox. onItemClick then uses the tapped position to look
 * up those arrays and starts the screen matching the action. The action bar's command button
 * switches to the call log screen, carrying the same action.
 */
package com.belberio.dpb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class TxtLogSelect extends Activity implements TextWatcher, AdapterView.OnItemClickListener  {
  final String LOG_TAG = "nc_TxtLogSelect";
  final int idTopLayout = 2;
  final int idBotLayout = 3; 
  
  // Enable debugging for this class:                             
  public static final boolean DEBUG = false;                    
  
  
  // Variable to control what to do with the returned number
  String action= "";
  
  ListView m_lvContacts;
  SimpleCursorAdapter m_slvAdapter;
  EditText m_etSearch;
  Cursor m_curContacts;
  /**
   * Parallel to the list rows: index i holds the sender and the full, untrimmed text of row i,
   * filled by ReadTxtLog and read by onItemClick.
   */
  public String[] numbers;
  public String[] bodies;
  
  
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
			// Switch to the call log with the same action
			Intent i = new Intent();
			i.setClassName("com.belberio.dpb","com.belberio.dpb.CallLogSelect");

			// SearchText has no call-log counterpart here, so it falls to the default AddNumber
			// extra, as an empty action does.
			if (action.equalsIgnoreCase("AddNumber")) {
				i.putExtra("AddNumber", true);
			} else if (action.equalsIgnoreCase("SearchNumber")) {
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
        
		/* Check which selection was made from the main menu */
		if (getIntent().hasExtra("AddNumber")) {
			// Only whether an extra exists is checked, not its value, and the first match in this
			// order wins; with none, action stays empty, which abCommand and onItemClick both
			// handle like AddNumber.
			action = "AddNumber";
		}else if (getIntent().hasExtra("SearchNumber")) {
			action = "SearchNumber";
		}else if (getIntent().hasExtra("ReportNumber")) {
			action = "ReportNumber";
		}else if (getIntent().hasExtra("SearchText")) {
			action = "SearchText";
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
		// The id lets midParams place the message list BELOW this bar.
		ibMenu.setId(idTopLayout);
		RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		global_panel.addView(ibMenu, topParams);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The nav bar is inflated into ibMenu, so its buttons and title are looked up through
		// ibMenu.
		inflater.inflate(R.layout.navbarwithcall, ibMenu, true);

		Button button;
	 	
		//click on image "home" returns to Main Menu
	 	button = (Button) ibMenu.findViewById(R.id.actionbar_home);
		button.setOnClickListener(abHome);
		
	 	//click on image to COMMAND
	 	button = (Button) ibMenu.findViewById(R.id.actionbar_call);
		button.setOnClickListener(abCommand);		
		
		TextView intitle;
		intitle = (TextView) ibMenu.findViewById(R.id.actionbar_title);
		intitle.setText(getString(R.string.prompt_txtlog_title)); 
		
		LinearLayout midLayout = new LinearLayout(this);
		midLayout.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		midLayout.setOrientation(LinearLayout.VERTICAL); 
		
		RelativeLayout.LayoutParams midParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		midParams.addRule(RelativeLayout.BELOW, ibMenu.getId());
		global_panel.addView(midLayout, midParams);
				
		m_lvContacts = new ListView(this);
		m_lvContacts.setOnItemClickListener(this);
				
		// A transparent cache hint keeps the list from painting a solid colour over the background
		// while scrolling.
		m_lvContacts.setCacheColorHint(Color.TRANSPARENT); 
		
		midLayout.addView(m_lvContacts);
				
		// FUNCTION to read TXT from log and display in screen
		ReadTxtLog ("");
		
		// The layout is attached only after ReadTxtLog has run, which may already have started
		// SearchText when the inbox is empty.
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
	 * ReadTxtLog
	 * Read text messages from message log and write them on screen
	 * **********/
	void ReadTxtLog(String sort)
	{
		String[] msglog = null;
		
		try {
			Uri allTxt = Uri.parse("content://sms/inbox");
			
			String[] projection = new String[] {"body","address","date"};
						
			// A null cursor throws inside this block and lands in the catch. The list is then left
			// without an adapter. A message without a body or sender is listed with it empty.
			Cursor c = getContentResolver().query (allTxt, projection, null, null, null);
		    startManagingCursor (c);
		    
		    //Return message body and number
		    if (c.getCount() > 0) {
		    	
		    	// With no messages these arrays stay unset and msglog stays null, so the list gets
		    	// no adapter.
		    	numbers = new String[c.getCount()];
		    	bodies = new String[c.getCount()];
		    	msglog = new String[c.getCount()];
		    			    	
		    	if (c.moveToFirst()) {
		    						
		    		for (int i = 0; i < c.getCount(); i++) {
		    			
		    			String body = c.getString(c.getColumnIndexOrThrow("body"));
		    			if (body == null) body = "";
		    			bodies[i] = body;
		    			
		    			// Format body
	    				int bodylenght = body.length();
	    				// The preview is the body's first 20 characters, trimmed and wrapped in
	    				// quotes with an ellipsis: "Hi there" gives 'Hi there...', while a
	    				// 30-character text keeps only characters 0 to 19. An empty body shows
	    				// nothing.
	    				if (bodylenght > 0) {
	    					if (bodylenght < 20)
	    						body = "'"+body.substring(0, bodylenght).trim()+"...'";
	    					else if (bodylenght >= 20)
	    						body = "'"+body.substring(0, 20).trim()+"...'";
	    				} else {
	    					body = "";
	    				}
	    				
		    			String number = c.getString(c.getColumnIndexOrThrow("address"));
		    			if (number == null) number = "";
		    			numbers[i] = number; 
		    			
		    			//Format date
		    			long dateint = c.getLong(c.getColumnIndexOrThrow("date"));
		    			Date datetemp = new Date(dateint);
		    			// The date column is read as milliseconds since the epoch and shown as
		    			// day, short month name and hour:minute in the default locale and time
		    			// zone.
		    			SimpleDateFormat formatter = new SimpleDateFormat("dd MMM hh:mm");
		    			String date = formatter.format(datetemp);
		        		
		        		//Build string
		    			msglog[i] = number+": "+body+"\n\t" +getString(R.string.label_receivedat)+" "+date;    		    		
		        		// Rows look like "12345: 'Hi there...'" followed by a new line, a tab, the
		        		// received-at label and the date; advancing once per pass keeps row i
		        		// matched to message i in all three arrays.
		        		c.moveToNext();
		      		}
		    	}
		    }
		    stopManagingCursor(c);
		    c.close(); 	
		    
		} catch (Exception e) {
			// Reports the exception message to analytics as non-fatal, then clears msglog so a
			// partly built list is not shown.
			EasyTracker.getInstance().setContext(this);
			Tracker myTracker = EasyTracker.getTracker();
			myTracker.sendException(e.getMessage(), false);
			e.printStackTrace();	
			msglog = null;
		}
		
		// msglog is null both for an empty inbox and after an error; then only SearchText mode
		// moves on, to SearchText with single-space fields and NeedsCleaning set, while other
		// modes leave the list empty.
		if (msglog != null) {      	
			/* Fill the ListView with the message log */
			ArrayAdapter<String> adapter = new ArrayAdapter(this, R.layout.numberlist_arrow, msglog);               
			m_lvContacts.setAdapter(adapter); 
		} else if (action.equalsIgnoreCase("SearchText")) {
			// Go on to SearchText with empty fields in case the list is empty
			Intent i = new Intent();
			i.setClassName("com.belberio.dpb","com.belberio.dpb.SearchText");
			i.putExtra("SearchTextNumber", " ");
			i.putExtra("SearchTextBody", " ");
			i.putExtra("NeedsCleaning", true);
			
			startActivity(i);
	    }
	}
			
	@Override
	protected void onPause() {
		super.onPause();					
	}
	
	@Override
	public void onBackPressed() {
		finish();	
	}

	@Override
	public void onDestroy() {
	     super.onDestroy();		
	}
	
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		
		// Get selected message and go to next Activity (with info)
		m_lvContacts.getItemAtPosition (position).toString();
		// The position indexes straight into the parallel arrays, which relies on the list rows
		// being in cursor order.
		String number = numbers[position];
		String body = bodies[position];
		
		// The sender is normalised through MainMenu.CleanNumber before being passed on; the body
		// is passed as stored.
		number = MainMenu.CleanNumber(number, 1);
		
		if (action.equalsIgnoreCase("AddNumber")) {
			Intent i = new Intent();
			i.setClassName("com.belberio.dpb","com.belberio.dpb.EditNumbers");   
			//ONLY NUMBER!!!
			i.putExtra("AddNumber", number);
			startActivity(i);

		} else if (action.equalsIgnoreCase("SearchNumber")) {
			Intent i = new Intent();
			i.setClassName("com.belberio.dpb","com.belberio.dpb.SearchNumber");
			i.putExtra("SearchNumber", number);
			startActivity(i);

		} else if (action.equalsIgnoreCase("ReportNumber")) {					
			// Report and text search also carry the full message body; add and search carry only
			// the number.
			Intent i = new Intent();
			i.setClassName("com.belberio.dpb","com.belberio.dpb.ReportNumber");
			i.putExtra("ReportNumber", number);
			i.putExtra("ReportText", body);
			startActivity(i);

		} else if (action.equalsIgnoreCase("SearchText")) {
			Intent i = new Intent();
			i.setClassName("com.belberio.dpb","com.belberio.dpb.SearchText");
			i.putExtra("SearchTextNumber", number);
			i.putExtra("SearchTextBody", body);
			startActivity(i);

		} else {
			Intent i = new Intent();
			i.setClassName("com.belberio.dpb","com.belberio.dpb.EditNumbers");
			i.putExtra("AddNumber", number);
			startActivity(i);
		}
	}
			   		
  	  		
	/**
	 * TextWatcher callbacks; they do nothing here.
	 */
	public void afterTextChanged(Editable s) {	} 	
    
    public void beforeTextChanged(CharSequence s, int start, int count,
				int after) { }  
        
    public void onTextChanged(CharSequence s, int start, int before,
			int count) {
        }
}
