package com.belberio.dpb;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.GooglePlusUtil;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.PlusShare;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A {@link android.app.Activity} that signs in to Google+ and shares the app,
 * or a just-reported number, through a Google+ share intent.
 */
public class GoogleConnect extends Activity
		implements View.OnClickListener,
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {
	
	public static final boolean DEBUG = false;
	private static final String LOG_TAG = "nc_google connect"; // Tag.

	/** Request code for when the result for starting another Activity for result is returned. */
    private static final int REQUEST_CODE_INTERACTIVE_POST = 3;
    
    /* Request code used to invoke sign in user interactions. */
    private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
    
    /* Client used to interact with Google APIs. */
    private PlusClient mPlusClient;

    /* Store the connection result from onConnectionFailed callbacks so that we can
     * resolve them when the user clicks sign-in.
     */
    private ConnectionResult mConnectionResult;

    /**
     * Shown while a sign-in with no stored failure is in progress, and hidden again in
     * onConnected.
     */
    private ProgressDialog mConnectionProgressDialog;
    
    TextView mText;
    String justreported = "";
    String number = "";
    boolean shareabout = false;
    boolean sharepay = false;
    boolean settings_googlereport; // Settings enable disable Google reporting
    int csettings_greportattempts; // Attempts towards disabling Google reporting
    public int csettings_fbpostDone;
    boolean countGattempts = true;
    
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Set language
		CustomLanguage.updateLanguage(this);

		// Screen Orientation for phone, sw320dp tablet, sw600dp tablet 
		if (!MainMenu.isXLargeScreen(getApplicationContext()))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		}

    	Bundle bundle = getIntent().getExtras();
        // Sharing a report needs both extras. With only one of them, the intent falls through to
        // the about and pay checks. The first format argument is "<country>-<number>", e.g.
        // country "XX" and number "123" give "XX-123".
        if (getIntent().hasExtra("ShareReport") && getIntent().hasExtra("ShareIssue")) 
        {
        	number = bundle.getString("ShareReport");
    		String justreportedformat = getResources().getString(R.string.share_num_type);
    		justreported = String.format(justreportedformat, MainMenu.csettings_country + "-" + number, bundle.getString("ShareIssue"));
        } 
        else if (getIntent().hasExtra("ShareAbout")) { shareabout = true; }
        else if (getIntent().hasExtra("SharePay")) { sharepay = true; }  

        setContentView(R.layout.googlemain);

        // Setup the Google Plus SDK
		mPlusClient = new PlusClient.Builder(this, this, this)
				.setVisibleActivities("http://schemas.google.com/AddActivity", "http://schemas.google.com/BuyActivity")
				.build();

		// Progress bar to be displayed if the connection failure is not resolved.
		mConnectionProgressDialog = new ProgressDialog(this);
		mConnectionProgressDialog.setMessage("Signing in...");

		mText = (TextView) findViewById(R.id.txt);

		// Home button
		Button button = (Button) findViewById(R.id.actionbar_home);
		button.setOnClickListener(abHome);

		settings_googlereport = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("settings_googlereport", true);
		csettings_greportattempts = workPref("read", "csettings_greportattempts", 0);

		countGattempts = true; /* enable attempts counter */

		findViewById(R.id.sign_in_button).setOnClickListener(this);
		findViewById(R.id.sign_out_button).setOnClickListener(this);
		// Underline the sign out button label
		Button gPlusLogoutButton = (Button) findViewById(R.id.sign_out_button);
		String gPlusLogoutlabel = getString(R.string.button_logout); 
		gPlusLogoutButton.setText(Html.fromHtml("<u>" + gPlusLogoutlabel + "</u>"));
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		EasyTracker.getInstance().activityStart(this); // Google analytics

	    // Connects only when there is something to share. Opened with no recognised extra, the
	    // screen waits for the sign in button.
	    if (shareabout || sharepay || justreported.length() > 0 )
	    {
			Log.d(LOG_TAG, "Bundle extras, connecting to Google Plus");
			mPlusClient.connect();
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// Update the UI after signin
		updateUI();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	 {
	    // A resolvable failure starts its resolution at once, and the answer comes back in
	    // onActivityResult under REQUEST_CODE_RESOLVE_ERR. The result is stored either way, so a
	    // later sign in click can retry it.
	    if (result.hasResolution()) 
	    {
			try {
				result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);	
			} 
			catch (IntentSender.SendIntentException e) {
				// The intent was canceled before it was sent.  Attempt to connect
				// again to get an updated ConnectionResult.
				mPlusClient.connect();
			}	
		}
		// Save the result and resolve the connection failure upon a user click.
		mConnectionResult = result;
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) 
	{
		// After a successful resolution the stored failure is out of date, so it is cleared and
		// the client connects again. Any other outcome, including a cancelled resolution or a
		// cancelled share, reaches the last else and closes the screen.
		if (requestCode == REQUEST_CODE_RESOLVE_ERR && responseCode == RESULT_OK) 
		{
			mConnectionResult = null;
			mPlusClient.connect();
	    } 
		else if (requestCode == REQUEST_CODE_INTERACTIVE_POST && responseCode == RESULT_OK) 
		{
			// onCreate sets at most one of the three share modes. Pay is checked first.
			if (sharepay)
			{
			// Share Pay event
	    	// IPT, from the serial worker, as the request may not run on the main thread
	    	AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
	    		public void run() {
	    			sendIPT(MainMenu.csettings_regid, "share");
	    		}
	    	});
			// Stores 1 in csettings_fbpostDone once a pay share has been posted.
			csettings_fbpostDone = workPref("write", "csettings_fbpostDone", 1);

            EasyTracker.getInstance().setContext(getApplicationContext());
    		EasyTracker.getTracker().sendSocial("Google+", "Post", "SharePayDialog");

  			MainMenu.manualupdate = true;
 			finish();
			}
    		else if (shareabout)
    		{
            EasyTracker.getInstance().setContext(getApplicationContext());
    		EasyTracker.getTracker().sendSocial("Google+", "Post", "ShareAboutDialog");
			finish();

    		}
    		else if (justreported.length() > 0) 
    		{
    			// Report shared, continue to the after-report screen
                EasyTracker.getInstance().setContext(getApplicationContext());
                EasyTracker.getTracker().sendSocial("Facebook", "Post", "ShareReportDialog");
                Intent i=new Intent();
				i.setClassName("com.belberio.dpb","com.belberio.dpb.AfterReport");
				// number is the bare report number, without the country prefix used in the share
				// text.
				i.putExtra("ReportNumber", number);
				startActivity(i);
				finish();
    		}
    		else 
    		{
                EasyTracker.getInstance().setContext(getApplicationContext());
                EasyTracker.getTracker().sendSocial("Google+", "Post", "ShareAboutPayDialog");
				finish();
    		}
		} 
		else 
		{
			//Tracking
            EasyTracker.getInstance().setContext(getApplicationContext());
    		EasyTracker.getTracker().sendSocial("Google+", "Post", "ShareError");
			finish();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) 
	{
		mConnectionProgressDialog.hide();
		// updateUI starts the share when the client is connected, so a finished connection is what
		// opens the share dialog.
		updateUI();
	}

	@Override
	public void onDisconnected() {
		updateUI();
	}

	@Override
	public void onClick(View view) 
	{
		// With no stored failure, only the progress dialog shows, and onConnected or
		// onConnectionFailed follows. A stored failure is resolved right away.
		if (view.getId() == R.id.sign_in_button && !mPlusClient.isConnected()) 
		{
			mPlusClient.connect();
			if (mConnectionResult == null) 
			{
				mConnectionProgressDialog.show();
			} 
			else 
				{
				try {
				mConnectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
				} 
				catch (IntentSender.SendIntentException e) {
				// Try connecting again.
				mConnectionResult = null;
				mPlusClient.connect();
				}
			}
		}

		if (view.getId() == R.id.sign_out_button) 
		{
			if (mPlusClient.isConnected()) 
			{
				// The default account can be cleared only on a connected client. disconnect also
				// stops an attempt that is still connecting.
				mPlusClient.clearDefaultAccount();
			}
			if (mPlusClient.isConnecting() || mPlusClient.isConnected()) 
			{
				mPlusClient.disconnect();   
			}
			updateUI();
		}
	}

	/**
	* Start a user interaction with the Google+ application to share the app.
	* 
	*/
	public void GoogleShare()
	{
	// The Google+ app must be usable first. Otherwise its error dialog is shown and no share
	// starts.
	int errorCode = GooglePlusUtil.checkGooglePlusApp(this);
	if (errorCode == GooglePlusUtil.SUCCESS)
	{
	// Share to friends
	PlusShare.Builder builder = new PlusShare.Builder(this, mPlusClient);
	// Set call-to-action metadata.
	builder.addCallToAction(
	"INSTALL_APP", /* call-to-action button label */
	Uri.parse("http://www.reporter.example"), /* call-to-action url (for desktop use) */
	"http://www.reporter.example"); /* call to action deep-link ID (for mobile use) */
	// Set the target url (for desktop use).
	builder.setContentUrl(Uri.parse("http://www.reporter.example/gplus/"));
	// Set the target deep-link ID (for mobile use).
	builder.setContentDeepLinkId("http://www.reporter.example",
	/* Optional Text */
	null,
	/* Optional Image Url */
	null,
	/* Optional Description of deep-link. */
	Uri.parse("http://www.reporter.example/gplus/"));
	// Set the pre-filled message.
	builder.setText(getString(R.string.share_question));
	// The outcome arrives in onActivityResult under REQUEST_CODE_INTERACTIVE_POST.
	startActivityForResult(builder.getIntent(), REQUEST_CODE_INTERACTIVE_POST);  
	}
	else
	{
		// Google+ app not usable, show the error dialog
		Dialog errorDialog = GooglePlusUtil.getErrorDialog(errorCode, this, 0);
		errorDialog.show();
	}
	}

	/**
	* Start a user interaction with the Google+ application to post a
	* deep-link.
	* 
	*/
	public void GoogleShareReport()
	{
	int errorCode = GooglePlusUtil.checkGooglePlusApp(this);
	if (errorCode == GooglePlusUtil.SUCCESS)
	{
	// Share to friends
	PlusShare.Builder builder = new PlusShare.Builder(this, mPlusClient);
	// Set call-to-action metadata.
	builder.addCallToAction(
	"INSTALL_APP", /* call-to-action button label */
	Uri.parse("http://www.reporter.example"), /* call-to-action url (for desktop use) */
	"http://www.reporter.example"); /* call to action deep-link ID (for mobile use) */
	// Set the target url (for desktop use).
	builder.setContentUrl(Uri.parse("http://www.reporter.example/gplus/"));
	// Set the target deep-link ID (for mobile use).
	builder.setContentDeepLinkId("http://www.reporter.example",
	/* Optional Text */
	null,
	/* Optional Image Url */
	null,
	/* Optional Description of deep-link. */
	Uri.parse("http://www.reporter.example/gplus/"));
	// Set the pre-filled message.
	builder.setText(justreported); 
	startActivityForResult(builder.getIntent(), REQUEST_CODE_INTERACTIVE_POST);  
	}
	else
	{
		// Google+ app not usable, show the error dialog
		Dialog errorDialog = GooglePlusUtil.getErrorDialog(errorCode, this, 0);
		errorDialog.show();
	}
	}

	
	Button.OnClickListener abHome = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			finish();
			EasyTracker.getInstance().setContext(getApplicationContext());
			EasyTracker.getTracker().sendEvent("ui_action", "button_press", "facebookconnect_home", null);
		}
	};    

	
	// Save/Load SharedPreferences to variable.
	// Mode can be "read" or "write" or any other string will return -1.
	// Operations can be done on an existing Preferences file or a new one can be created.
	// This method returns an int.
	public int workPref(String type, String pref, int value)
	{
		if(type == "read")
		{
			SharedPreferences mPref = getSharedPreferences(pref, Context.MODE_PRIVATE);
			//If you know what kind of Preference it is, use the appropriate method i.e. getInt, gatBoolean, getString
			value = mPref.getInt(pref, value);
		}
		else if(type == "write")
		{
			SharedPreferences mPref = getSharedPreferences(pref, Context.MODE_PRIVATE);
			int currentPref = mPref.getInt(pref, 0);
			mPref.edit().putInt(pref, value).commit();
		}
		else
		{
			value = -1;
		}
		return value;
	}
	
	/**
	 * Runs on every resume and every connection change. While connected, each call starts the
	 * share for the current mode.
	 */
	private void updateUI() 
	{
		if (mPlusClient.isConnected()) 
		{
			findViewById(R.id.sign_out_button).setVisibility(View.VISIBLE);
			mText.setText(getString(R.string.g_connector_loggedin));
			// Share only after logging in.
			csettings_greportattempts = 0;
			workPref("write", "csettings_greportattempts", csettings_greportattempts);
			
			if (shareabout || sharepay)
			{
				GoogleShare();
			}
			else if (justreported.length() > 0 )
			{
				GoogleShareReport();
			}
		} 
		else 
		{
			findViewById(R.id.sign_out_button).setVisibility(View.INVISIBLE);
			mText.setText(getString(R.string.g_connector_loggedout));
			// countGattempts lets only one failed attempt count per creation of this screen,
			// however often updateUI runs.
			if (countGattempts)
			{
				csettings_greportattempts++;
				countGattempts = false;
			}
		}
	}
	
    @Override
    protected void onStop() 
    {
    	super.onStop();
    	// Saved on every stop, so failed attempts add up across visits.
    	workPref("write", "csettings_greportattempts", csettings_greportattempts);

		// Three visits ending unconnected, e.g. counts 1, 2, 3, turn the Google reporting setting
		// off and reset the counter to 0.
		if (csettings_greportattempts >= 3 && !mPlusClient.isConnected()) /* Fail 3 times in a row */
		{
			SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			mPref.edit().putBoolean("settings_googlereport", false).commit();
			csettings_greportattempts = 0; // Reset
			workPref("write", "csettings_greportattempts", csettings_greportattempts);
		}
    	EasyTracker.getInstance().activityStop(this); // Google analytics
    }

    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	mPlusClient.disconnect(); // kept through the share dialog, released with the screen
    }    
    
    
    public void sendIPT(String regid, String extension)
	{
		String extParameters = "";
		
		// create IPT driven extension count request
		extParameters = "client=" +
			"SUBS201306" +
			"&regid=" + regid +
			"&extension=" + extension +
			"&country=" + MainMenu.csettings_country;
		try 
		{
			//Create a URL for the desired page
			URL url = new URL("https://www.reporter.example/mobile/gs/google_ipt.php");
		 
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestMethod("POST");
			
			OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
			wr.write(extParameters);
			wr.flush();
			wr.close();
	
			//Read all the text returned by the server
			InputStreamReader isr = new InputStreamReader(con.getInputStream());
			BufferedReader br = new BufferedReader(isr);
			String tmp;
			StringBuilder sb = new StringBuilder();
			while ((tmp = br.readLine()) != null) 
			{
				sb.append(tmp + "\n");
			}
			isr.close();
			br.close();
		}

		catch (IOException e)
		{
			// An error is only logged and reported. The caller still stores csettings_fbpostDone
			// afterwards.
			e.printStackTrace();
            EasyTracker.getInstance().setContext(this);
    		Tracker myTracker = EasyTracker.getTracker();
    		myTracker.sendException(e.getMessage(), false);
		}

	}
    
}
