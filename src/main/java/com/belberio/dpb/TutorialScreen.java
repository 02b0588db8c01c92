/*
 * Shows a tutorial web page in a WebView, with a progress bar and a home button that closes the
 * screen. onCreate sets the language and orientation, builds the action bar, then loads the guide
 * URL with a language code. LinkWebViewClient then drives the shared progress bar from page start
 * and finish events, sends tapped links to outside apps, and closes the screen on load errors.
 */
package com.belberio.dpb;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

public class TutorialScreen extends Activity {
	final String LOG_TAG = "nc_TutorialScreen";
	// Enable debugging for this class:
	public static final boolean DEBUG = false;
	   
	ProgressBar pb;
	
	/* Listener for ActionBar elements */
	View.OnClickListener abHome = new View.OnClickListener() {
		@Override
		public void onClick(View v) {		
			finish();
		}
	};
	
	
	 public void onCreate(Bundle icicle) {
	        super.onCreate(icicle);
	        
	        //set language
	        CustomLanguage.updateLanguage(this);
	        
	        //set phones to portrait mode only
	        if (!MainMenu.isXLargeScreen(getApplicationContext()))
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        	        	        
	        // Load View XML
	        setContentView(R.layout.webviewonly);
	        
	        //load view elements
	        pb = (ProgressBar) findViewById(R.id.progressbar);
	        // Visible from the start so the first load shows progress; LinkWebViewClient hides it
	        // when a page finishes and shows it again when another starts.
	        pb.setVisibility(View.VISIBLE); 
	        
	        /* Initialize the Action Bar */
	        Button button;
	    	
		 	button = (Button) findViewById(R.id.actionbar_home);
			button.setOnClickListener(abHome);
		 	
			TextView atitle;
		 	atitle = (TextView) findViewById(R.id.actionbar_title);
		 	atitle.setText(R.string.tutorial_screen_title);
	        
	        final WebView engine = (WebView) findViewById(R.id.web_engine);
			engine.getSettings().setJavaScriptEnabled(true);
			engine.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);			
			// The client is set before loadUrl so the first page's start, finish and error events
			// already reach the progress bar and error handling.
			engine.setWebViewClient(new LinkWebViewClient());
				
			//Load URL
			String language = MainMenu.csettings_language.substring(0,2).toUpperCase();
			// The first two letters of the saved language setting, upper-cased, become the lang
			// parameter; for example a setting beginning with "de" gives lang=DE.
			engine.loadUrl("https://www.guide-host.example/mobile/gs/guide/guide.php?lang=" + language + "&client=SUBS201306");    					  	
	        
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
	
	
	@Override
	public void onBackPressed() {
		finish();	
	}
	
	
private class LinkWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading (WebView view, String url ) {
			
			//Click User Action
			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			// Every link the page navigates to goes to an ACTION_VIEW intent, so a browser or
			// other app opens it; returning true stops the WebView from loading it itself.
			myIntent.setData(Uri.parse(url));
				
			startActivity(myIntent);
			return true;			
		}
		
		@Override
		public void onPageFinished (WebView view, String url) {
			if (pb.isShown())
				pb.setVisibility(View.INVISIBLE);
		}
		
		@Override
		public void onPageStarted (WebView view, String url, Bitmap favicon) {
			pb.setVisibility(View.VISIBLE); 
		}
			
		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
			// An unsupported scheme is ignored. Any other load error shows the no-connection toast
			// and closes the screen.
			if (errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
				Toast.makeText(getApplicationContext(), R.string.error_no_internet, Toast.LENGTH_SHORT).show();
				finish();
			}
		}	
	}		
		
}
