/*
 * Shows an add-ons page in a WebView, with the URL built from the language and country held in
 * MainMenu and a progress bar that follows each page load. The nested client keeps ordinary links
 * inside the WebView but sends store links, short links and mail links to an external app and
 * closes the screen. A load error other than an unsupported scheme shows a toast and also closes
 * it. Both the home button and Back finish the activity.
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

public class MoreScreen extends Activity
{

	public static final boolean DEBUG = false;
	final String LOG_TAG = "nc_MoreScreen";
	ProgressBar pb;

	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
		// Set language
		CustomLanguage.updateLanguage(this);
		
		// Screen Orientation for phone, sw320dp tablet, sw600dp tablet 
		if (!MainMenu.isXLargeScreen(getApplicationContext()))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		}

        setContentView(R.layout.morewebview);
        
        // pb is shared with the nested client's callbacks, so it has to be set before loadUrl
        // starts the first page.
        pb = (ProgressBar) this.findViewById(R.id.progressbar);
        
		// Start visible
        pb.setVisibility(ProgressBar.VISIBLE);

        Button button = (Button) findViewById(R.id.actionbar_home);
		button.setOnClickListener(abHome);
		TextView txtview = (TextView) findViewById(R.id.actionbar_title);
		txtview.setText(R.string.more_screen_title);
        
    	final WebView webViewEngine = (WebView)findViewById(R.id.web_engine);
    	webViewEngine.getSettings().setJavaScriptEnabled(true);
    	webViewEngine.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    	   	
    	// Without a custom client, a tapped link would be handed to another app instead of loading
    	// here.
    	webViewEngine.setWebViewClient(new LinkWebViewClient()); // Handle link clicks in this screen

    	// Only the first two characters of the language are sent, upper-cased: "en_US" gives "EN".
    	// A language string shorter than two characters makes substring throw.
    	String weburl = "https://www.reporter.example/mobile/gs/addon/addons.php?lang=" 
    					+ MainMenu.csettings_language.substring(0, 2).toUpperCase()
    					+ "&client=SUBS201306"
    					+ "&country=" + MainMenu.csettings_country;

    	webViewEngine.loadUrl(weburl);    

	}

    
    @Override
    public void onStart() 
    {
    	super.onStart();
    	EasyTracker.getInstance().activityStart(this); // Google analytics
    }       

    @Override
    public void onStop() 
    {
    	super.onStop();
    	EasyTracker.getInstance().activityStop(this); // Google analytics
    }    

	Button.OnClickListener abHome = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			finish();
		}
	};

	
    // Back closes this screen.
	@Override
	public void onBackPressed() 
	{
		// Back closes the screen instead of stepping back through pages visited in the WebView.
		finish();
	}

    

	private class LinkWebViewClient extends WebViewClient 
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
        {
        	// Store, short links and mail go to an external app; everything else stays in the WebView
        	if (!url.startsWith("https://play.google.com") && !url.startsWith("http://goo.gl") && !url.startsWith("http://bit.ly") && !url.startsWith("mailto:"))
			{
				// Returning true after loading manually keeps the WebView from loading the same
				// URL a second time.
				view.loadUrl(url);
			}
			else
			{
	        	Intent intent = new Intent(Intent.ACTION_VIEW);
	        	intent.setData(Uri.parse(url));
	        	// The new-task flag starts the viewer in its own task, and finish() then removes
	        	// this screen.
	        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	startActivity(intent);
			    finish();
			}
        	return true;
            
        }

        @Override
        public void onPageFinished(WebView view, String url) 
        {
            if(pb.isShown())
            {
                pb.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) 
        {
            // This runs for every navigation, so the bar reappears for each page and is hidden
            // again in onPageFinished.
            pb.setVisibility(View.VISIBLE);
        }
        
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		{
			
			// Unsupported-scheme errors, such as links with an unknown custom scheme, are ignored.
			// Any other error, for example no network, ends the screen.
			if (errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME)
			{
				Toast.makeText(getApplicationContext(), R.string.error_no_internet, Toast.LENGTH_SHORT).show();
				finish();
    			
			}
		}
    }
    

}
