/*
 * Lets the user choose a language from the languages array. On save, it stores the code before the
 * first dash, or an empty string when there is no usable dash, both under csettings_language and
 * in MainMenu. It then resets the block state of every personal number, shows a restart notice,
 * and ends the process 3.5 s later. resetMyNumbers works through the MyUsers content provider. For
 * each row with PERSONAL = '1', it sets BLOCK_STATUS to "?", rebuilds NUMBER_STATUS as the number
 * followed by the status in brackets, and sets BLOCK_COUNT to "0".
 */
package com.belberio.dpb;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.belberio.dpb.providers.MyUsers;

public class DialogConfirmLanguage extends Dialog implements
android.view.View.OnClickListener {

	public static final boolean DEBUG = false;
	final static String LOG_TAG = "nc_DialogConfirmLanguage";

	Button okbutton;
	
	
	private Spinner spinner_languages;

	public DialogConfirmLanguage(Context context) {
		super(context);

		/** 'Window.FEATURE_NO_TITLE' - Used to hide the title */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dialog_confirm_language);

		// Click listener on the submit button
		okbutton = (Button) findViewById(R.id.save);
		okbutton.setOnClickListener(this);
		
		spinner_languages = (Spinner) findViewById(R.id.spinner_languages);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
		        R.array.languages, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Unlike the country dialog, nothing is preselected, so the spinner starts at the first
		// entry.
		spinner_languages.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		if (v == okbutton) {

			String mlanguageselected = spinner_languages.getSelectedItem().toString();
			// For example, "fr - Français" gives dashIndex 3 and stores "fr". An entry with no
			// dash, or a dash at position 0, stores an empty language instead.
			int dashIndex = mlanguageselected.indexOf("-");
			if (dashIndex > 0) {
				mlanguageselected = mlanguageselected.substring(0,dashIndex).trim();
				workPrefString("write","csettings_language",mlanguageselected);
				MainMenu.csettings_language = mlanguageselected;
			}else{
				workPrefString("write","csettings_language","");
				MainMenu.csettings_language = "";
			}
			
			// Must run before updateWorkingLanguage, which ends the process.
			resetMyNumbers();
			
			// The dialog is dismissed first. The Handler created in updateWorkingLanguage then
			// binds to the looper of this click thread, the UI thread.
			dismiss();
			updateWorkingLanguage(getContext());
			

		}
		
	}

	public void updateWorkingLanguage(Context context){
		Toast.makeText(context,context.getString(R.string.settings_language_restartrequired), Toast.LENGTH_LONG).show();
		
		// Ends the whole process, not just this screen, once the toast has had its 3.5 s on
		// screen. The new language applies when the app is next started.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				System.exit(0);
			}
		}, 3500);
	}
	
	

	/**
	 * A "read" returns the stored string or the default passed in. A "write" commits value and
	 * returns it. Anything else returns "error". Every key gets its own private preferences file
	 * named after it.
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
	
	/**
	 * The cursor returns only the NUMBER column of rows marked PERSONAL = '1'.
	 */
	public void resetMyNumbers(){
		Cursor c = getContext().getContentResolver().query(MyUsers.User.CONTENT_URI, new String[] {"NUMBER"},
	            "PERSONAL = '1' ", null,null);
	    String blockedstatus = "?";
		// moveToFirst() is false on an empty result, so no row is touched. Otherwise the loop runs
		// getCount() times, moving forward once per pass, so each row is visited once.
		if (c.moveToFirst()) {
	        for (int i = 0; i < c.getCount(); i++) {
	        	String numbertoupdate = c.getString(c.getColumnIndexOrThrow("NUMBER")).toString();
	        	ContentValues resetvalues = new ContentValues();
				resetvalues.put("BLOCK_STATUS", blockedstatus);
				// For example, number 12345 becomes "12345 (?)".
				resetvalues.put("NUMBER_STATUS", numbertoupdate + " (" + blockedstatus + ")");
				resetvalues.put("BLOCK_COUNT", "0");
				// The update matches on NUMBER alone, so every row holding that number is reset,
				// whatever its PERSONAL value.
				getContext().getContentResolver().update(MyUsers.User.CONTENT_URI, resetvalues, "NUMBER = ?",
						new String[] {numbertoupdate});   
				c.moveToNext();
	        }
	    }
		// The cursor is closed after the loop, whether or not any rows were found.
		c.close();
	}


}
