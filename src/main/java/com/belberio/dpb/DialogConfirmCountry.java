/*
 * Lets the user pick a country from the countries array, preselecting the entry that matches
 * MainMenu.csettings_country. On save, the text before the first dash becomes the country code. It
 * is stored under csettings_country and copied into MainMenu. updateWorkingCountry then compares
 * it with csettings_working_country. Only when they differ does it look up a string resource named
 * after the code and store it as csettings_countrycode. It also records the new working country,
 * sets MainMenu.manualupdate and starts MainMenu.
 */
package com.belberio.dpb;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

public class DialogConfirmCountry extends Dialog implements
android.view.View.OnClickListener {

	public static final boolean DEBUG = false;
	final static String LOG_TAG = "nc_DialogConfirmCountry";

	Button okbutton;
	
	
	private Spinner spinner_countries;

	public DialogConfirmCountry(Context context) {
		super(context);

		/** 'Window.FEATURE_NO_TITLE' - Used to hide the title */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dialog_confirm_country);

		// Click listener on the submit button
		okbutton = (Button) findViewById(R.id.save);
		okbutton.setOnClickListener(this);
		
		spinner_countries = (Spinner) findViewById(R.id.spinner_countries);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
		        R.array.countries, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_countries.setAdapter(adapter);
		
		// Preselect the entry matching the current country
		String[] countryStrings = context.getResources().getStringArray(R.array.countries);
		// i counts entries from 1, so i-1 is the spinner index. Any entry containing the code
		// followed by a dash is selected, anywhere in the text. If several match, the last one
		// wins. The i > 0 test always holds after the increment.
		int i = 0;
		for (String s : countryStrings){
			i++;
			int j = s.indexOf(MainMenu.csettings_country + "-");
			if ((j >= 0) && (i > 0)) {
		    	spinner_countries.setSelection(i-1);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == okbutton) {

			String mcountyselected = spinner_countries.getSelectedItem().toString();
			// For example, "DE - Germany" gives dashIndex 3 and the code "DE". An entry with no
			// dash, or one starting with a dash, saves nothing, but the dialog still dismisses.
			int dashIndex = mcountyselected.indexOf("-");
			if (dashIndex > 0) {
				mcountyselected = mcountyselected.substring(0,dashIndex).trim();
				workPrefString("write","csettings_country",mcountyselected);
				// Updating the static field lets other screens see the new code without reading
				// preferences again.
				MainMenu.csettings_country = mcountyselected;
				updateWorkingCountry(getContext());
			}
			dismiss();
			

		}
		
	}
	
	public void updateWorkingCountry(Context context){
		String csettings_working_country = workPrefString("read", "csettings_working_country", "");
		String csettings_country = workPrefString("read", "csettings_country", "WW");
		// If the user saves the same country again, the codes match and nothing is written or
		// restarted.
		if(!csettings_country.contentEquals(csettings_working_country)){
			// For example, code "DE" looks up a string resource named DE. If there is none, an
			// empty country code is stored.
			String countrycode = getResourceString(csettings_country,context);
			workPrefString("write", "csettings_working_country", csettings_country);
			workPrefString("write", "csettings_countrycode", countrycode);
			// The flag is set before MainMenu is started, so it is already in place when that
			// activity runs.
			MainMenu.manualupdate = true;
			
			Intent i = new Intent();
			i.setClassName("com.belberio.dpb", "com.belberio.dpb.MainMenu");
			getContext().startActivity(i);
		}

	}
	
	/**
	 * getIdentifier returns 0 when no string resource has that name. Returning "" in that case
	 * keeps getString from being called with id 0, which would throw.
	 */
	public static String getResourceString(String name,Context context)
	{
	    int nameResourceID = context.getResources().getIdentifier(name, "string", context.getApplicationInfo().packageName);
	    if (nameResourceID==0)
	    {
	        return "";
	    }
	    else
	    {
	        return context.getString(nameResourceID);
	    }
	}
	
	/**
	 * A "read" returns the stored string or value as the default. A "write" commits value
	 * synchronously and returns it. Other types yield "error". Each key is kept in a private
	 * preferences file of the same name.
	 */
	public String workPrefString(String type, String pref,String value){
		String result = "";
		if (type == "read"){
			SharedPreferences mPref = getContext().getSharedPreferences(pref, Context.MODE_PRIVATE);
			result = mPref.getString(pref, value);	
		}else if(type == "write"){
			SharedPreferences mPref = getContext().getSharedPreferences(pref, Context.MODE_PRIVATE);
			mPref.getString(pref, "");
			result = value; 
			mPref.edit().putString(pref, value).commit(); 

		}else{
			result = "error";
		}
		return result;
	}



}
