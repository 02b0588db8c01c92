/*
 * Shows the server's search results for a message body and number in a WebView, then, depending on
 * the loaded page, either offers a premium report or loads an ad. onCreate reads the number and
 * body from the intent, checks connectivity, URL-encodes the body and builds the query from
 * MainMenu's language and country settings. LinkWebViewClient handles the rest: it toggles the
 * progress bar, sends certain links to outside apps, finishes on load errors, and after each page
 * looks for the token p_r_a to set premiumreport. The report and premium buttons pass the number
 * on, directly or through preferences, and the screen finishes whenever it leaves the foreground.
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
import com.google.analytics.tracking.android.Tracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SearchTextResult extends Activity {
	public static final boolean DEBUG = false;
	final String LOG_TAG = "nc_SearchTextResult";
	
	/**
	 * number and body stay null when the intent lacks the matching extra.
	 */
	public String number;
	public String body;
	public String encodedbody;
	WebView engine;
	ProgressBar pb;
	int premiumcredit;
	/**
	 * Once set by onPageFinished it is never cleared, so every later page in this screen keeps the
	 * ad hidden and the premium controls visible.
	 */
	boolean premiumreport = false;
	Button premiumreportbutton;
	LinearLayout premiumreportlayout;
	private AdView adView;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomLanguage.updateLanguage(this);
        //lock portrait orientation unless the screen is extra large
        if(MainMenu.isXLargeScreen(getApplicationContext()) == false){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        
		Bundle bundle = getIntent().getExtras();
		
		if(getIntent().hasExtra("SearchTextNumber")){
			number = bundle.getString("SearchTextNumber");
		}
		if(getIntent().hasExtra("SearchTextBody")){
			body = bundle.getString("SearchTextBody");
		}

        setContentView(R.layout.searchnumber);
        
        Button homeButton = (Button)findViewById(R.id.actionbar_home);
        homeButton.setOnClickListener(abHome);
        
        Button reportButton = (Button)findViewById(R.id.actionbar_report);
        reportButton.setOnClickListener(abReport);
        
        Button reportReminderButton = (Button)findViewById(R.id.report_reminder_bottom);
        reportReminderButton.setOnClickListener(abReport);
        
        TextView intitle = (TextView)findViewById(R.id.actionbar_title);
		intitle.setText(getString(R.string.searchtxt_result_title));

		pb = (ProgressBar)findViewById(R.id.progressbar);
	    // Stays visible until the first onPageFinished hides it.
	    pb.setVisibility(View.VISIBLE);
	    
	    premiumreportlayout = (LinearLayout)findViewById(R.id.premiumreport_layout);
	    // The premium layout and button stay hidden until onPageFinished finds the premium token
	    // in the page.
	    premiumreportlayout.setVisibility(View.GONE);
	    premiumreportbutton =  (Button)findViewById(R.id.premiumreport_btn);
	    premiumreportbutton.setOnClickListener(abPremiumLookup);
	    premiumreportbutton.setVisibility(View.GONE);
		
		// finish only schedules the close, so the rest of onCreate still runs and the page load is
		// still attempted.
		if(MainMenu.checkdataconnection(this) == false){
			Toast toast;
			toast = Toast.makeText(getApplicationContext(), R.string.error_no_internet, Toast.LENGTH_SHORT);
	        toast.show();
			finish();
		}
        
        engine = (WebView)findViewById(R.id.web_engine);
        engine.setWebViewClient(new LinkWebViewClient());
        engine.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        //enable javascript support
        engine.getSettings().setJavaScriptEnabled(true);
		
        //encode body string
        try{encodedbody = URLEncoder.encode(body, "utf-8");}catch(UnsupportedEncodingException e){
        	// Reached only if the utf-8 charset is missing, which the Java platform always
        	// provides; encodedbody then stays null and the exception is sent to analytics.
        	EasyTracker.getInstance().setContext(this);
			Tracker myTracker = EasyTracker.getTracker();
			myTracker.sendException(e.getMessage(), false);
			e.printStackTrace();
		}
        
        //parse url, language for I18N
        String loadurl = "https://www.app-backend.example/mobile/gs/searchtextm2.php?"
    			+"lang="+ MainMenu.csettings_language.substring(0,2).toUpperCase()
    			+"&clean=yes"
    			+"&client=SUBS201306"
    			+"&country="+ MainMenu.csettings_country
    			+"&number="+ number
    			+"&text="+ encodedbody;
        // The language is cut to its first two letters and upper-cased, e.g. "en_US" becomes "EN".
        // The body goes in URL-encoded, e.g. "hi there" becomes "hi+there", while the number is
        // appended as it is.
        engine.loadUrl(loadurl);
        
        // Only looked up here; the ad is requested in onPageFinished and only when no premium
        // report is offered.
        adView = (AdView) this.findViewById(R.id.ad);
        
        
    }
   
    

    
 // home action bar click listener
    View.OnClickListener abHome = new View.OnClickListener()
    {
    	public void onClick(View v)
    	{
    		finish();
    	}
    };

    View.OnClickListener abReport = new View.OnClickListener()
    {
    	public void onClick(View v)
    	{
    		Intent i = new Intent();
    		i.setClassName("com.belberio.dpb", "com.belberio.dpb.ReportNumber");
    		i.putExtra("ReportNumber", number);
    		i.putExtra("ReportText", body);
    		// Sends the number and body to ReportNumber together with the Clean flag "yes".
    		i.putExtra("Clean", "yes");
    		startActivity(i);
    		
    		//Analytics
    		EasyTracker.getInstance().setContext(getApplicationContext());
    		Tracker tracker = EasyTracker.getTracker();
    		tracker.sendEvent("ui_action", "button_press", "searchtext_report", null);
    		}
    };
    
    // premium lookup listener
    View.OnClickListener abPremiumLookup = new View.OnClickListener()
    {
    	public void onClick(View v)
    	{
    		goPremiumLookup(number);
    		
    		//Analytics
    		EasyTracker.getInstance().setContext(getApplicationContext());
    		Tracker tracker = EasyTracker.getTracker();
    		tracker.sendEvent("ui_action", "button_press", "search_premium", null);
    		}
    };
    
    
    @Override 
    public void onStart() {
       super.onStart();
       EasyTracker.getInstance().activityStart(this);
       
       
    }
    
    //Analytics
    @Override
    public void onStop() {
          super.onStop();
          EasyTracker.getInstance().activityStop(this);
    }
    
    //handle back button, to go back to searchtext screen
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	finish();
    }
    
    @Override
    protected void onPause() {
        // Finishing on pause means that opening ReportNumber, the purchase screen or an outside
        // link ends this screen, so pressing back does not return to these results.
        super.onPause();
      //end this view when its no longer in the foreground
        finish();
    }
    
    // premium lookup method
    public void goPremiumLookup(String pnumber)
    {
    		// The number and report type 1 are written to preferences before the credit check, so
    		// the dialog or the purchase screen can read them from there.
    		workPrefString("write", "csettings_premiumReportNumber", pnumber);
    		workPref("write", "csettings_premiumReportType", 1);

    		//get Premium Credit
    		premiumcredit = workPref("read","csettings_premiumReportCredit", 0);
    		
    		if(premiumcredit > 0){
    			DialogPremiumReport customizeDialog = new DialogPremiumReport(SearchTextResult.this);
    			customizeDialog.show();
    		}else{
    			Intent i = new Intent();
    			i.setClassName("com.belberio.dpb", "com.belberio.dpb.BuyPlcIPT");
    			startActivity(i);
    			}
    	}
      
    // SETTINGS MANAGER
  	public int workPref(String type, String pref, int value){
  		// Each key is stored in its own SharedPreferences file with the same name as the key.
  		// "read" returns the stored value or the given default, "write" commits right away and
  		// returns the value, and any other type returns -1. type is compared with ==, so callers
  		// pass the string literals, which Java interns.
  		int retrieved;
  		
  		if(type=="read"){
  			SharedPreferences mPref = getSharedPreferences(pref, MODE_PRIVATE);
  			retrieved = mPref.getInt(pref, value);
  		}else if(type=="write"){
  			SharedPreferences mPref = getSharedPreferences(pref, MODE_PRIVATE);
  			mPref.getInt(pref, 0);
  				mPref.edit().putInt(pref, value).commit();
  				retrieved = value;
  		}else{
  			retrieved = -1;
  		}
  		
  		return retrieved;
  	}
  	
  	// SETTINGS MANAGER: STRING
  	public String workPrefString(String type, String pref, String value){
  		// Works like workPref but for strings, and returns "error" when the type is neither "read"
  		// nor "write".
  		String retrieved;
  		
  		if(type=="read"){
  			SharedPreferences mPref = getSharedPreferences(pref, MODE_PRIVATE);
  			retrieved = mPref.getString(pref, value);
  		}else if(type=="write"){
  			SharedPreferences mPref = getSharedPreferences(pref, MODE_PRIVATE);
  			mPref.getString(pref, "");
  				mPref.edit().putString(pref, value).commit();
  				retrieved = value;
  		}else{
  			retrieved = "error";
  		}
  		
  		return retrieved;
  	}
  	
    /**
     * Keeps navigation inside the WebView except for a few link kinds, and updates the progress
     * bar, premium controls and ad as pages load.
     */
    private class LinkWebViewClient extends WebViewClient {
    	
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// open store, short and mail links outside, load the rest here
			if(url.startsWith("https://play.google.com") ||
					url.startsWith("http://goo.gl") || 
					url.startsWith("http://bit.ly") ||
					url.startsWith("mailto:")){
				// Store, short-link and mail links open in an outside app as a new task, and this
				// screen then finishes.
				Intent intent = new Intent(Intent.ACTION_VIEW);		
				intent.setData(Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}else{
				view.loadUrl(url);
			}
			
	        // Returning true in both branches stops the WebView's default handling, because each
	        // URL has already been dealt with above.
	        return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			//check page for the premium report token
			int matchCount = view.findAll("p_r_a");
			
			if(matchCount > 0 && number.length() > 0){
				//allow Premium Report 
				premiumreport = true;
				//clear the token search
				view.findAll("!@#$%^&*()_+");
			}
			
			if(premiumreport){
				//disable ad view
				adView.setVisibility(View.GONE);
				//enable Premium Report layout
				premiumreportlayout.setVisibility(View.VISIBLE);
				//enable premium report btn
				premiumreportbutton.setVisibility(View.VISIBLE);
				// Forces a redraw after the layout around the WebView has changed.
				view.invalidate();
			}else{
				//Load Ad
				adView.loadAd(new AdRequest());
			}
			
			if(pb.isShown()){
				pb.setVisibility(View.INVISIBLE);
			}
		} //end onPageFinished
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Every navigation shows the progress bar again until its page finishes.
			pb.setVisibility(View.VISIBLE);
		}
		
		// close the view on any error except an unsupported scheme
				@Override 
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					
					// Errors for schemes the WebView cannot load are ignored so that such links do
					// not close the screen; every other error shows the no-internet toast and
					// finishes.
					if(errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME){
						Toast toast;
						toast = Toast.makeText(getApplicationContext(), R.string.error_no_internet, Toast.LENGTH_SHORT);
				        toast.show();
						finish();
					}
				}//end onReceivedError
		
	} //End LinkWebViewClient
	
 } //EndSearchTextResult
