/*
 * Shows a form for reporting a phone number passed in the launching intent, posts the report to a
 * remote server as form-encoded data, and then moves on to a share screen or an after-report
 * screen. onCreate reads the stored registration id, country and language and the intent extras,
 * and onStart fills the form from the default preferences. The report button drives sendReport,
 * which waits 2000 ms, sends the report on a serial background executor, then returns to the main
 * thread to block the number locally if asked and to navigate on. Blocking a number rewrites its
 * row through a content provider and, when backup is on, posts every personal block or unblock
 * entry to the server.
 */
package com.belberio.dpb;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belberio.dpb.providers.MyUsers;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ReportNumber extends Activity {
	final String LOG_TAG = "nc_ReportNumber";
 
	public static final boolean DEBUG=false;

	private final Handler mHandler = new Handler();

	Button ReportButton,SettingsButton,HomeButton;
	EditText formName,formBody;
	Spinner formIssue,formCategory;
	String number="";
	String reportIssue = "";
	/**
	 * Static, so shared by every instance; onCreate and goBackupMyNumbers assign them, and
	 * sendReportServer reads csettings_language from the worker thread.
	 */
	static String csettings_regid = "",csettings_country= "",csettings_language="";
	public String settings_editusername;
	TextView formTitle;
	LinearLayout RemainingSpace;
	ProgressBar pb;
	boolean settings_facebookreport,settings_googlereport,settings_backupmynumbers;
	String body = "";
	/**
	 * Set once the report body has been stretched, so later focus changes leave its height alone.
	 */
	boolean isstretched=false;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomLanguage.updateLanguage(this);
		// Set portrait if layout not for tablet
		if(MainMenu.isXLargeScreen(getApplicationContext()) == false){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}		
		// Each of these settings lives in its own preference file named after its key, read
		// through workPrefString with the given default.
		csettings_regid = workPrefString("read","csettings_regid","REGID0");
		csettings_country = workPrefString("read","csettings_country","WW");
		csettings_language = workPrefString("read","csettings_language","");
		
		Bundle bundle = getIntent().getExtras();
        // hasExtra guards each getString, so bundle is only touched when extras exist; otherwise
        // number and body keep their empty defaults.
        if(getIntent().hasExtra("ReportNumber")) number = bundle.getString("ReportNumber");
        if(getIntent().hasExtra("ReportText")) body = bundle.getString("ReportText");		
		setContentView(R.layout.reportform);
		
		formTitle = (TextView) findViewById(R.id.ReportTitle);
		String reportTitleFormat = getResources().getString(R.string.reporttitle);
		// The title format takes the country first and the number second.
		String reportTitle = String.format(reportTitleFormat, csettings_country, number);
		formTitle.setText(reportTitle);
		
		HomeButton = (Button) findViewById(R.id.actionbar_home);
		HomeButton.setOnClickListener(abHome);
		SettingsButton = (Button) findViewById(R.id.actionbar_command);
		SettingsButton.setOnClickListener(abSettings);
		ReportButton = (Button) findViewById(R.id.ButtonSendReport);
		ReportButton.setOnClickListener(abReport);
		formName = (EditText) findViewById(R.id.EditTextName);
		formBody = (EditText) findViewById(R.id.EditTextReportBody);
		formIssue = (Spinner) findViewById(R.id.SpinnerReportType);
		formCategory = (Spinner) findViewById(R.id.SpinnerReportCategory);
		// Hidden, yet sendReport still reads its selected item and sends it as the product
		// parameter.
		formCategory.setVisibility(View.GONE);
		RemainingSpace = (LinearLayout) findViewById(R.id.remainingspace);
		pb = (ProgressBar) findViewById(R.id.progressbar);
		// INVISIBLE, not GONE, so the bar keeps its space.
		pb.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		getPrefs();
		// The stored name is only filled in when it differs from the default placeholder string,
		// so the placeholder never shows up as a name.
		if (!settings_editusername.contentEquals(getString(R.string.settings_editusername_default))) formName.setText(settings_editusername);
		if(body.length()>0) {
			// A text passed in the intent is prefixed with a resource string and also selects the
			// sixth entry of the issue spinner.
			formBody.setText(getString(R.string.reportxt_prefix) + " " + body);
			formIssue.setSelection(5);
		}
		
		formBody.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs on every focus gain, and shows the intro for as long as the int preference
				// csettings_reportintroDone is below 1.
				if(hasFocus && workPref("read","csettings_reportintroDone",0) < 1 ) showReportIntroDialog(); // show the report intro until it has been done
			}		
		});		
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stop the analytics tracking
		EasyTracker.getInstance().activityStop(this);
	}	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		// Stretch the report body over the remaining free space once
		super.onWindowFocusChanged(hasFocus);
		// Both heights read 0 before layout, so the stretchtofill > 0 check waits for a measured
		// window; for example 300 px of spare space and a 120 px body give a 420 px body.
		int stretchtofill = RemainingSpace.getHeight();
		int originalheight = formBody.getHeight();
		if(stretchtofill > 0 && hasFocus && !isstretched){
			RemainingSpace.setVisibility(View.GONE);
			formBody.setHeight(stretchtofill + originalheight);
			isstretched=true;
		}
	}

	View.OnClickListener abHome = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	View.OnClickListener abSettings = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			i.setClassName("com.belberio.dpb", "com.belberio.dpb.Preferences");
			startActivity(i);
		}
	};	
	View.OnClickListener abReport = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sendReport();
		}
	};	
	
	/**
	 * Checks the name first, then the comment, and shows a toast for the first one that is empty;
	 * the progress bar is shown up front and hidden again on each failed check.
	 */
	public void sendReport(){
		pb = (ProgressBar) findViewById(R.id.progressbar);
		pb.setVisibility(View.VISIBLE);
		
		EditText nameField = (EditText)findViewById(R.id.EditTextName);
		final String name = nameField.getText().toString();

		EditText reportField = (EditText)findViewById(R.id.EditTextReportBody);
		final String report = reportField.getText().toString();

		EditText reportCompany = (EditText)findViewById(R.id.EditTextReportCompany);
		final String company = reportCompany.getText().toString();
		
		Spinner reportSpinner = (Spinner)findViewById(R.id.SpinnerReportType);
		final String reportType = reportSpinner.getSelectedItem().toString();
		// Kept in a field because taketoAfterReport puts it in the share intents.
		reportIssue = reportType;

		Spinner mycategory = (Spinner)findViewById(R.id.SpinnerReportCategory);
		final String reportCategory = mycategory.getSelectedItem().toString();
		
		CheckBox reportCheckbox = (CheckBox)findViewById(R.id.CheckBoxAddToBlock);
		final boolean bAddToBlock = reportCheckbox.isChecked();
		
		if(name.length()<1){
			pb.setVisibility(View.INVISIBLE);
			Toast.makeText(getApplicationContext(), R.string.error_txt_entername, Toast.LENGTH_SHORT).show();
		}else if(report.length() < 1){
			pb.setVisibility(View.INVISIBLE);
			Toast.makeText(getApplicationContext(), R.string.error_txt_entercomment, Toast.LENGTH_SHORT).show();
		}else if(name.length()> 0 && report.length()> 0) {
			// One report a tap: the button stays off until the form closes.
			ReportButton.setEnabled(false);
			// The Handler was created with the activity, so the work runs on its thread 2000 ms
			// later. The request runs on the serial worker, as it may not run on the main thread,
			// and the rest comes back to this thread.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					// Saving the name to the default preferences lets onStart pre-fill it next
					// time.
					SharedPreferences myprefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					myprefs.edit().putString("settings_editusername", name).commit();
					AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
						public void run() {
							// sendReportServer catches IOException itself, so the posted steps
							// below run whether or not the request succeeded.
							sendReportServer(csettings_regid, name, reportType, report, csettings_country, number, reportCategory, company);
							mHandler.post(new Runnable() {
								public void run() {
									// insertRecord uses the content resolver and shows toasts, so
									// it runs back on the main thread through mHandler.
									if(bAddToBlock)	insertRecord(number,getString(R.string.label_blockstat_block));
									Toast.makeText(getBaseContext(), getString(R.string.toast_report_send) , Toast.LENGTH_LONG).show();
									pb.setVisibility(View.INVISIBLE);
									taketoAfterReport();
								}
							});
						}
					});
				}
			}, 2000);
		}else{
			pb.setVisibility(View.INVISIBLE);
		}
	}	
	
	/**
	 * Facebook sharing wins over Google sharing, and both default to true in getPrefs, so
	 * AfterReport opens only when both are switched off; every branch finishes this activity.
	 */
	public void taketoAfterReport(){

		Log.d(LOG_TAG,"Checking Google report flag: "+settings_googlereport);		
		if(settings_facebookreport) {
			Intent i = new Intent();
			i.setClassName("com.belberio.dpb", "com.belberio.dpb.FacebookConnect");
			i.putExtra("ShareReport", number);
			i.putExtra("ShareIssue", reportIssue);
			startActivity(i);
			finish();
		}else if(settings_googlereport) {
			Intent i = new Intent();
			i.setClassName("com.belberio.dpb", "com.belberio.dpb.GoogleConnect");
			i.putExtra("ShareReport", number);
			i.putExtra("ShareIssue", reportIssue);
			startActivity(i);
			finish();
		}else{
			Intent i = new Intent();
			i.setClassName("com.belberio.dpb", "com.belberio.dpb.AfterReport");
			i.putExtra("ReportNumber",number);
			startActivity(i);
			finish();
		}	
	}	
	
	/**
	 * Reads from the default shared preferences, not from the per-key files used by workPref; the
	 * backup flag is read separately in goBackupMyNumbers.
	 */
	private void getPrefs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		settings_editusername = prefs.getString("settings_editusername", getString(R.string.settings_editusername_default));
		settings_facebookreport = prefs.getBoolean("settings_facebookreport", true);
		settings_googlereport = prefs.getBoolean("settings_googlereport", true);
		
	}

	/**
	 * Delete then insert keeps one row per number; PERSONAL = 1 marks the row for the backup
	 * query, and NUMBER_STATUS for number 0123 with status S is "0123 (S)".
	 */
	private void insertRecord(String number,String status){
		ContentValues values = new ContentValues();
		if(checkRecord(number)){ // record exists remove
			deleteRecord(number);
		}
		values.put("NUMBER", number);
		values.put("PERSONAL", 1);
		values.put("BLOCK_STATUS", status);
		values.put("NUMBER_STATUS", number + " (" + status + ")");	
		getContentResolver().insert(MyUsers.User.CONTENT_URI,values);	
		Toast.makeText(getBaseContext(), getString(R.string.toast_numberstat_block) , Toast.LENGTH_SHORT).show();
		goBackupMyNumbers();
	}
	
	private void deleteRecord(String number){
		// sqlEscapeString quotes the number and escapes its apostrophes, so odd input cannot break
		// the where clause.
		getContentResolver().delete(MyUsers.User.CONTENT_URI, "NUMBER = " + DatabaseUtils.sqlEscapeString(String.valueOf(number)), null);
	}	
	
	/**
	 * Returns true when at least one row has this number.
	 */
	boolean checkRecord(String number){
		String whereClause = "NUMBER = " + DatabaseUtils.sqlEscapeString(String.valueOf(number));		
		Cursor c = getContentResolver().query(MyUsers.User.CONTENT_URI, new String[] {"NUMBER"}, whereClause, null, null);
		boolean found = true;
		if (c.getCount() > 0)	{
			found = true;
		}else{
			found = false;
		}
		c.close();
		return found;		
	}	
	
	public void sendReportServer(String regid,String name, String issue, String comment,String country,String number, String category, String company){
		// lang is the first two characters of the language, upper-cased, so "en_US" gives "EN",
		// which needs at least two characters; regid and country go in unencoded, while the
		// free-text values are form-encoded.
		String parameters="lang="+csettings_language.substring(0,2).toUpperCase()+"&regid="+regid+"&luser="+encodeParam(name)+"&issue="+encodeParam(issue)+"&comment="+encodeParam(comment)+"&country="+country+"&number="+encodeParam(number)+"&product="+encodeParam(category)+"&company="+encodeParam(company);
		try{
		URL url = new URL("https://www.callcheck.example/mobile/gs/reportm2.php");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setRequestMethod("POST");
		// The body is written and closed first; reading the input stream then completes the
		// exchange, and the whole response is read.
		OutputStreamWriter request = new OutputStreamWriter(connection.getOutputStream());
		request.write(parameters);
		request.flush();
		request.close();
		String line = "";
		InputStreamReader isr = new InputStreamReader(connection.getInputStream());
		BufferedReader reader = new BufferedReader(isr);
		StringBuilder sb = new StringBuilder();
		while ((line = reader.readLine()) != null)
		{
		  sb.append(line + "\n");
		}
		isr.close();
		reader.close();
    	} catch (IOException e) {
     		// The failure is printed and its message sent to the analytics tracker as a non-fatal
     		// exception.
     		e.printStackTrace();
   		EasyTracker.getInstance().setContext(this);
   		Tracker myTracker = EasyTracker.getTracker();
		myTracker.sendException(e.getMessage(), false);
    		}
	} 	

	// Form-encodes a single request value
	private static String encodeParam(String value){
		// Null is returned as is, and string concatenation in the callers turns it into the text
		// null.
		if(value == null) return null;
		try{
			// UTF-8 is always supported on Java, so the fallback to the raw value is only there to
			// satisfy the checked exception.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/* Shared prefs */

	public int workPref(String type, String pref, int value){
		int result;
		if(type == "read"){ // we wanna read
			SharedPreferences mPref = getSharedPreferences(pref, Context.MODE_PRIVATE);
			result = mPref.getInt(pref, value);
		}else if(type == "write"){
			SharedPreferences mPref = getSharedPreferences(pref, Context.MODE_PRIVATE);
			mPref.getInt(pref, 0);
			mPref.edit().putInt(pref, value).commit(); // change the pref
			result = value;
		}else{
			result = -1;
		}
		return result;
	}
	
	/**
	 * Works like workPref for strings, with "error" returned for an unknown type.
	 */
	public String workPrefString(String type, String pref, String value){
		String result;
		if(type == "read"){ // we wanna read
			SharedPreferences mPref = getSharedPreferences(pref, Context.MODE_PRIVATE);
			result = mPref.getString(pref, value);
		}else if(type == "write"){
			SharedPreferences mPref = getSharedPreferences(pref, Context.MODE_PRIVATE);
			mPref.getString(pref, "");
			mPref.edit().putString(pref, value).commit(); // change the pref
			result = value;
		}else{
			result = "error";
		}
		return result;
	}		
	
	public void showReportIntroDialog() {
		DialogReportIntro customizeDialog = new DialogReportIntro(this);
		customizeDialog.show();
	}
	
	/**
	 * Backup only runs when settings_backupmynumbers is true and the registration id is longer
	 * than 6 characters, so the default "REGID0", exactly 6 characters, is skipped.
	 */
	public void goBackupMyNumbers(){
		
		// Get global settings
		csettings_regid  = workPrefString("read","csettings_regid", "REGID0");
		csettings_country  = workPrefString("read","csettings_country", "WW"); 	
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		settings_backupmynumbers = prefs.getBoolean("settings_backupmynumbers",false);
		
		if(settings_backupmynumbers==true){
			if(csettings_regid.length()>6){
				// Selects only the rows that insertRecord marked as personal.
				String whereClause =  "PERSONAL = '1' ";		
				Cursor c = getContentResolver().query(MyUsers.User.CONTENT_URI, new String[] {"NUMBER", "BLOCK_STATUS"}, whereClause, null, null);
				String numberstobackup = "";
				
				if (c.moveToFirst()) {
					// Walks every row once from the first, advancing with moveToNext at the end of
					// each pass.
					for (int i = 0; i < c.getCount()  ; i++) {
						String numberatcursor = c.getString(c.getColumnIndexOrThrow("NUMBER")).toString();
						String statusatcursor = c.getString(c.getColumnIndexOrThrow("BLOCK_STATUS")).toString();
						// Block becomes "=0" and unblock becomes "=1". Rows with any other status
						// are left out.
						if(statusatcursor.equalsIgnoreCase(getString(R.string.label_blockstat_unblock))) {
							// For example, 111 unblocked and 222 blocked build "111=1,222=0,".
							numberstobackup = numberstobackup + numberatcursor + "=1,";
						} else if(statusatcursor.equalsIgnoreCase(getString(R.string.label_blockstat_block))) {
							numberstobackup = numberstobackup + numberatcursor + "=0,";
						}
						c.moveToNext();
					}
					}

				c.close();
				
				// check end character
				if ( (numberstobackup.length() > 0) && (numberstobackup.charAt(numberstobackup.length()-1)==',' )) {
					numberstobackup = numberstobackup.substring(0, numberstobackup.length()-1);
				}
				// The request may not run on the main thread; the serial worker sends the lists in order.
				final String backupregid = csettings_regid, backupcountry = csettings_country, backupnums = numberstobackup;
				AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
					public void run() {
						sendBackupServer(backupregid,backupcountry,backupnums);
					}
				});

				} // end no registration key... 
			} // end if shared preference is set for backup	
	}
	
	/**
	 * Posts the backup list; regid and country are sent unencoded, client is a fixed value, and
	 * only nums is form-encoded.
	 */
	public void sendBackupServer(String regid, String country,String nums){
		String client = "SUBS201306";

		// nums is form-encoded, in the "number=flag" comma-separated form built above.
		String parameters="client="+client+"&regid="+regid+"&country="+country+"&nums="+encodeParam(nums);
		
		try{
		URL url = new URL("https://www.callcheck.example/mobile/gs/backupnums2.php"); 
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setRequestMethod("POST");
		OutputStreamWriter request = new OutputStreamWriter(connection.getOutputStream());
		request.write(parameters);
		request.flush();
		request.close();
		String line = "";
		InputStreamReader isr = new InputStreamReader(connection.getInputStream());
		BufferedReader reader = new BufferedReader(isr);
		StringBuilder sb = new StringBuilder();
		while ((line = reader.readLine()) != null)
		{
		  sb.append(line + "\n");
		}
		isr.close();
		reader.close();
    	} catch (IOException e) {
     		// As in sendReportServer, the error is printed and sent to the analytics tracker as
     		// non-fatal, and nothing is returned to the caller.
     		e.printStackTrace();
   		EasyTracker.getInstance().setContext(this);
   		Tracker myTracker = EasyTracker.getTracker();
		myTracker.sendException(e.getMessage(), false);
    }
}	
	
}
