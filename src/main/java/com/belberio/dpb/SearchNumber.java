/*
 * Shows a remote lookup page for a phone number in a WebView and offers a normal report or a paid
 * report for it. onCreate wires the action bar buttons, stops at once without a data connection,
 * then loads the search URL built from MainMenu's language and country and the number extra.
 * LinkWebViewClient keeps navigation inside the view except for store, shortener and mail links,
 * and after each page it looks for a marker token to swap the ad for a premium report button. The
 * premium button stores the number and report type in per-key preference files, then opens either
 * a confirmation dialog when credits remain or the purchase screen.
 */
package com.belberio.dpb;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

public class SearchNumber extends Activity {

	final String LOG_TAG = "nc_SearchNumber";

	public static final boolean DEBUG=false;

	WebView engine;
	public String number;
	private AdView adView;
	ProgressBar pb;
	Button premiumreportbutton;
	LinearLayout premiumreportlayout;
	int premiumcredit;
	/**
	 * Once set it stays true, so every later page in this activity keeps the premium layout.
	 */
	boolean premiumreport = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomLanguage.updateLanguage(this);
		// Set portrait if layout not for tablet
		if(MainMenu.isXLargeScreen(getApplicationContext()) == false){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		Bundle bundle = getIntent().getExtras();
		// Processes extras: in this case, the number to be searched on web page
		if(getIntent().hasExtra("SearchNumber")) number = bundle.getString("SearchNumber");
		setContentView(R.layout.searchnumber);
		Button homeButton = (Button) findViewById(R.id.actionbar_home);
		homeButton.setOnClickListener(abHome);
		Button reportButton = (Button) findViewById(R.id.actionbar_report);
		reportButton.setOnClickListener(abReport);
		Button reminderButton = (Button) findViewById(R.id.report_reminder_bottom);
		reminderButton.setOnClickListener(abReport);
		TextView intitle = (TextView) findViewById(R.id.actionbar_title);
		intitle.setText(getString(R.string.prompt_search_title) + " " + MainMenu.csettings_country + "-" + number);
		pb = (ProgressBar) findViewById(R.id.progressbar);
		// Visible from the start; onPageFinished hides it and onPageStarted shows it again.
		pb.setVisibility(View.VISIBLE);
		premiumreportlayout = (LinearLayout) findViewById(R.id.premiumreport_layout);
		// Hidden until a page carries the premium token.
		premiumreportlayout.setVisibility(View.GONE);
		premiumreportbutton = (Button) findViewById(R.id.premiumreport_btn);
		premiumreportbutton.setOnClickListener(abPremiumLookup);
		premiumreportbutton.setVisibility(View.GONE);
		// finish() does not end onCreate, so it returns here and no page is loaded.
		if ( MainMenu.checkdataconnection(this) != true) {
			Toast.makeText(getApplicationContext(), R.string.error_no_internet, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		engine = (WebView) findViewById(R.id.web_engine);
		engine.setWebViewClient(new LinkWebViewClient());
		engine.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// The number goes into the URL encoded; lang is the first two characters of the language,
		// upper-cased.
		engine.getSettings().setJavaScriptEnabled(true);
		// The number goes into the URL encoded. lang is the first two characters of the
		// language, upper-cased.
		engine.loadUrl("https://www.callcheck.example/mobile/gs/searchm2.php?lang="+MainMenu.csettings_language.substring(0,2).toUpperCase()+"&clean=yes&client=SUBS201306&country="+MainMenu.csettings_country+"&number="+Uri.encode(number));
		// The ad is only loaded in onPageFinished, and only when no premium report is offered.
		adView = (AdView)findViewById(R.id.ad);

	}
	
	/**
	 * Routes link clicks and drives the progress bar, premium button and ad from page events.
	 */
	private class LinkWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Store and shortener links and mail links go to an external app
			if((url.startsWith("https://play.google.com"))||(url.startsWith("http://goo.gl"))||(url.startsWith("http://bit.ly"))||(url.startsWith("mailto:"))){
	            Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setData(Uri.parse(url));
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            startActivity(intent);
	            // The screen closes once the external app has been started.
	            finish();
				
			}else {
				// Loading the URL here and returning true keeps every other link inside this
				// WebView.
				view.loadUrl(url);
			}
			
			return true;
		}
			
		@Override
		public void onPageFinished(WebView view, String url) {
			// A page offering a premium report carries the token "p_r_a"
			int matchCount = view.findAll("p_r_a");
			// The flag is only set when the token is found and a number is present.
			if(matchCount > 0 && number.length() > 0) {
				premiumreport = true;
				view.findAll("!@#$%^&*()_+");
			}
			if(premiumreport == true){
				adView.setVisibility(View.GONE);
				premiumreportlayout.setVisibility(View.VISIBLE);
				premiumreportbutton.setVisibility(View.VISIBLE);
				view.invalidate();
			} else {
				adView.loadAd(new AdRequest());	
			}	
			// Hides the bar once the page has loaded.
			if(pb.isShown()) pb.setVisibility(View.INVISIBLE);
		}	
		
		@Override
		public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
			pb.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// An unsupported scheme does not close the screen. Any other error does.
			if(errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
				Toast.makeText(getApplicationContext(), R.string.error_no_internet, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stop the analytics tracking
		EasyTracker.getInstance().activityStop(this);
	}	

	@Override
	public void onBackPressed(){
		super.onBackPressed();
		// Back both runs the default handling and finishes, so this screen never stays in the back
		// stack.
		finish();
	}	
	
	@Override
	protected  void onPause() {
		super.onPause();
		// Any pause ends the screen, so after opening the report form or an external app the user
		// does not come back here.
		finish();
	}
	
	android.view.View.OnClickListener abHome = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	android.view.View.OnClickListener abReport = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			i.setClassName("com.belberio.dpb","com.belberio.dpb.ReportNumber");
			i.putExtra("ReportNumber", number);
			i.putExtra("Clean", "yes");
			startActivity(i);
			EasyTracker.getInstance().setContext(getApplicationContext());
			EasyTracker.getTracker().sendEvent("ui_action", "button_press", "search_report", null);
		}
	};	
	
	android.view.View.OnClickListener abPremiumLookup = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			goPremiumLookup(number);
			EasyTracker.getInstance().setContext(getApplicationContext());
			EasyTracker.getTracker().sendEvent("ui_action", "button_press", "search_premium", null);			
		}
	};		
	
	/**
	 * The number and report type 0 are written before the credit check, so the dialog or the
	 * purchase screen can read them from their preference files.
	 */
	public void goPremiumLookup(String pnumber){
		workPrefString("write","csettings_premiumReportNumber", pnumber);
		workPref("write","csettings_premiumReportType", 0);
		// The credit count defaults to 0, so with no stored count the purchase screen opens.
		premiumcredit = workPref("read","csettings_premiumReportCredit",0);
		if(premiumcredit > 0) {
			// credits left: ask for confirmation
			DialogPremiumReport customizeDialog = new DialogPremiumReport(this);
			customizeDialog.show();
		}else {
			// no credits: open the purchase screen
			Intent i = new Intent();
			i.setClassName("com.belberio.dpb", "com.belberio.dpb.BuyPlcIPT");
			startActivity(i);	
		}			
	}	
	
	/**
	 * Uses the same per-key files as ReportNumber's workPref: "read" returns the stored int or the
	 * default, "write" commits and returns value, and other types give -1.
	 */
	public int workPref(String type, String pref, int value){
		int result = -1;
		SharedPreferences mPref;
		if(type == "read"){ // we wanna read
			mPref = getSharedPreferences(pref,MODE_PRIVATE);
			result = mPref.getInt(pref, value);
		}else if(type == "write"){
			mPref = getSharedPreferences(pref,MODE_PRIVATE);	
			mPref.getInt(pref,0);
			mPref.edit().putInt(pref, value).commit(); // change the pref
			result = value;
		}
		return result;
	}
	
	/**
	 * String version of workPref; an unknown type returns "error".
	 */
	public String workPrefString(String type, String pref, String value){
		String result = "error";
		SharedPreferences mPref;
		if(type == "read"){ // we wanna read
			mPref = getSharedPreferences(pref,MODE_PRIVATE);
			result = mPref.getString(pref, value);
		}else if(type == "write"){
			mPref = getSharedPreferences(pref,MODE_PRIVATE);
			mPref.getString(pref,"");
			mPref.edit().putString(pref, value).commit(); // change the pref
			result = value;	
		}
		return result;
	}	

}
