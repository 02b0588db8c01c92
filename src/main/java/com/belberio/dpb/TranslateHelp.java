/*
 * Shows a translation help page in a WebView, loaded with the two-letter upper-case language code
 * and the registration id from MainMenu. Every link the page follows is handed to an outside app
 * through ACTION_VIEW, so only the first page is shown here. The progress bar follows page starts
 * and finishes, and any load error other than an unsupported scheme shows a no-internet toast and
 * finishes the screen.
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

public class TranslateHelp extends Activity {
	public static final boolean DEBUG = false;
	final String LOG_TAG = "nc_ClientHelp";
	ProgressBar pb;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomLanguage.updateLanguage(this);
        //lock portrait orientation unless the screen is extra large
        if(MainMenu.isXLargeScreen(getApplicationContext()) == false){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        
        setContentView(R.layout.translatehelp);
        
        pb = (ProgressBar)findViewById(R.id.progressbar);
	    // Stays visible until the first onPageFinished hides it.
	    pb.setVisibility(View.VISIBLE);
        
        Button homeButton = (Button)findViewById(R.id.actionbar_home);
        homeButton.setOnClickListener(abHome);
        
        Button settingsButton = (Button)findViewById(R.id.actionbar_command);
        settingsButton.setOnClickListener(abSettings);
        
        TextView title = (TextView)findViewById(R.id.actionbar_title);
        title.setText(getString(R.string.translate_help_title));
        
        WebView engine = (WebView) findViewById(R.id.web_engine);
        engine.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        engine.setWebViewClient(new LinkWebViewClient());
        
        // The language is cut to two letters and upper-cased, e.g. "de_DE" becomes "DE"; the regid
        // is appended as it is.
        engine.loadUrl("https://www.app-backend.example/mobile/gs/translatem2.php?"
				+"lang="+ MainMenu.csettings_language.substring(0,2).toUpperCase()+
				"&client=SUBS201306"+
				"&regid="+MainMenu.csettings_regid
				);
        
    }
    
 // home action bar click listener
    View.OnClickListener abHome = new View.OnClickListener()
    {
    	public void onClick(View v)
    	{
    		finish();
    	}
    };
    // settings action bar listener
    View.OnClickListener abSettings = new View.OnClickListener()
    {
    	public void onClick(View v)
    	{
    		Intent i = new Intent();
    		i.setClassName("com.belberio.dpb", "com.belberio.dpb.Preferences");
    		startActivity(i);
    	}
    };
    
    @Override 
    public void onStart() {
       super.onStart();
       
       //Analytics
       EasyTracker.getInstance().activityStart(this);
    }

    @Override 
    public void onStop() {
       super.onStop();
       
       //Analytics
       EasyTracker.getInstance().activityStop(this);
    }
    
    @Override
    public void onBackPressed() {
    	// Finishes without calling super.
    	finish();
    }
    
    private class LinkWebViewClient extends WebViewClient {

		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        // Every navigation goes to an outside viewer and returning true keeps the WebView on
	        // the current page; no NEW_TASK flag is set because the call comes from an activity.
	        Intent intent = new Intent(Intent.ACTION_VIEW);		
			intent.setData(Uri.parse(url));
			startActivity(intent);
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// The bar is hidden only while it is shown, so repeated finish callbacks change
			// nothing.
			if(pb.isShown()){
				pb.setVisibility(View.INVISIBLE);
			}
		} //end onPageFinished
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pb.setVisibility(View.VISIBLE);
		}
		
		// close the view on any error except an unsupported scheme
				@Override 
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					
					// Errors for schemes the WebView cannot load are ignored; any other error
					// shows the no-internet toast and closes the screen.
					if(errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME){
						Toast toast;
						toast = Toast.makeText(getApplicationContext(), R.string.error_no_internet, Toast.LENGTH_SHORT);
				        toast.show();
						finish();
					}
				} //end onReceivedError
					
			}
    
		
    
}
