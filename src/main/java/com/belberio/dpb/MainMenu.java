/*
 * Runs the main screen of a call and SMS blocker. It wires the menu buttons, shows the
 * subscription state kept in per-key preference files, and schedules a background update service
 * every six hours. The static ReadyToBlock receives an incoming number and fills shared static
 * fields; the next onResume consumes them, gives feedback, records the block in the content
 * provider and later reports pending blocks to a web endpoint. Call order matters: onCreate wires
 * views and the alarm, onStart reloads the preferences that onResume reads, and onNewIntent stores
 * a number from a tapped notification for onResume to show. Requests go through OpenHttpConnection
 * on AsyncTask's serial executor, and CleanNumber reduces numbers to bare digits.
 */
package com.belberio.dpb;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belberio.dpb.providers.MyUsers;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class MainMenu extends Activity{

	
	public static final boolean DEBUG = false;

    static final String LOG_TAG = "nc_MainMenu";

	/**
	 * ReadyToBlock hands these over and the next onResume consumes them. incomingspamnr is the
	 * number to report, and incomingspamtype is 0 for a voice call or 1 for an SMS, the only two
	 * values onResume acts on.
	 */
	static String incomingspamnr="";
	static int incomingspamtype;
	static String loglastnumber="";
	static int loglasttype=0;
	/**
	 * getSubscription fills this with the server reply. It is an empty string when the reply is
	 * empty, is 11 or more characters long, or the request failed before the reply was read.
	 */
	static String subscriptionbalance="";
	
	TextView mChronometer;
	Button TextSearchButton;
	Button BlockButton;
	Button ReportButton;
	Button SearchButton;
	Button HistoryButton;
	Button MyNumbersButton;
	Button ActionButton;

	NotificationManager mAN;
	
	/**
	 * onNewIntent sets these when the activity is reopened from the block notification. onResume
	 * shows the popup for lastspamnr once and then clears all three.
	 */
	String lastspamnr="";
	int lastspamtype=0;
	boolean lastalert=false;
	
	/**
	 * alerting stays true from ReadyToBlock until onResume handles a type 0 or 1 alert.
	 * tcid_alerting picks the trust branch of onResume, and nc_alerting decides whether the number
	 * is first added to the provider.
	 */
	static boolean alerting=false;
	static boolean nc_alerting=false;
	static boolean tcid_alerting=false;
	/**
	 * While this is true, onStart starts the update service again and onResume skips the tutorial
	 * and review dialogs.
	 */
	static boolean manualupdate=false;
	/**
	 * When true, the next onResume that takes no alert path shows the country dialog. countryAlert
	 * sets it back to false.
	 */
	static boolean confirmcountry=false;
	
	/**
	 * getPrefs loads these from the default shared preferences in onStart, so onResume sees the
	 * values read on the latest start.
	 */
	public boolean settings_shownotification;
	public boolean settings_shownotification_toast;
	public boolean settings_removetxt;
	
	/**
	 * These are static so the static CleanNumber can read csettings_countrycode. Each is loaded
	 * from its own preference file through workPrefString, with REGID0, active and WW as the
	 * defaults for the first three.
	 */
	static String csettings_regid="";
	static String csettings_country="";
	static String csettings_subs="";
	static String csettings_countrycode="";
	static String csettings_language="";
	/**
	 * onStart reads these counters through workPref, each from a preference file named after its
	 * key. A missing key reads as 0.
	 */
	public int csettings_launchCounter;
	public int csettings_tutorialDone;
	public int csettings_reviewDone;
	public int csettings_fbpostDone;
	
    Toast mToast;
    
    /**
     * onCreate creates this once. startUpdateService schedules it and endUpdateService cancels it,
     * so both act on the same PendingIntent.
     */
    private PendingIntent mAlarmSender;

	/**
	 * Screens that are not extra-large are locked to portrait. Registration, subscription and
	 * country are loaded before startUpdateService, because it needs the registration id. Each
	 * menu button is then wired to its listener.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomLanguage.updateLanguage(this);
        if(!isXLargeScreen(getApplicationContext())){
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    	
    	csettings_regid = workPrefString("read","csettings_regid","REGID0");
    	csettings_subs = workPrefString("read","csettings_subs","active");
    	csettings_country = workPrefString("read","csettings_country","WW");
    	
        // Request code 0 and no flags give a PendingIntent that matches the earlier one for
        // UpdateService, so scheduling again in startUpdateService replaces the alarm.
        mAlarmSender = PendingIntent.getService(this,0,new Intent(this, UpdateService.class),0);
        
        setContentView(R.layout.main);
        
        mChronometer = (TextView) findViewById(R.id.chronometer);
        
        TextSearchButton = (Button) findViewById(R.id.textsearch);
        TextSearchButton.setOnClickListener(mTextSearch);
        HistoryButton = (Button) findViewById(R.id.history);        
        HistoryButton.setOnClickListener(mHistoryNumber);
        SearchButton = (Button) findViewById(R.id.search);        
        SearchButton.setOnClickListener(mSearchNumber);
        ReportButton = (Button) findViewById(R.id.report);        
        ReportButton.setOnClickListener(mReportNumber);
        BlockButton = (Button) findViewById(R.id.block);        
        BlockButton.setOnClickListener(mBlockNumber);
        MyNumbersButton = (Button) findViewById(R.id.mynumbers);        
        MyNumbersButton.setOnClickListener(mMyNumbers);
        ActionButton = (Button) findViewById(R.id.buy);
        ActionButton.setOnClickListener(mBuyNow);
        
        Button moreButton = (Button) findViewById(R.id.actionbar_more);
        moreButton.setOnClickListener(abMore);
        Button commandButton = (Button) findViewById(R.id.actionbar_command);
        commandButton.setOnClickListener(abCommand);

        startUpdateService();
    }
	
	/**
	 * A pending alert is handled first. Only when none is pending does this show, in order of
	 * priority, the notification popup, the country dialog or one of the one-time dialogs. Each
	 * alert is handled once, because alerting and the number are cleared as they are used.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		//Facebook
		com.facebook.Settings.publishInstallAsync(getApplicationContext(), getString(R.string.app_id));
		
		if(alerting){
			//Trust Caller ID
			if(tcid_alerting){
				// Trust path: shows the picture toast for about 18.5 s, sends the task to the
				// background, then reports the number through updateTCIDtick. Only types 0 and 1
				// clear alerting here.
				switch(incomingspamtype){
	        		case 0: //Voice
	        			showTrustToast(incomingspamnr,0);
			    		moveTaskToBack(true);
						alerting	= false;
	        			break;
	        		case 1: //SMS
	        			showTrustToast(incomingspamnr,1);
			    		moveTaskToBack(true);
						alerting	= false;
	        			break;
				}						
				// This runs before incomingspamnr is cleared. An empty number sends nothing.
				updateTCIDtick(incomingspamnr);
				incomingspamnr="";
				tcid_alerting=false;
				
			//NumberCop
			}else{
				// Blocking path: the feedback is chosen in the order toast, popup, then none. The
				// toast and silent cases move the task to the back, while the popup keeps the
				// activity on screen.
				switch(incomingspamtype){
					case 0: //Voice
						// Only voice calls toggle airplane mode. ToogleAirplaneMode flips it, then
						// flips it back about 2 s later.
						ToogleAirplaneMode();
						if(settings_shownotification_toast){
							showAlertToast(incomingspamnr,incomingspamtype);
				    		moveTaskToBack(true);
						}else if(settings_shownotification){
							showAlert(incomingspamnr,incomingspamtype);
						}else{
				    		moveTaskToBack(true);
						}
						alerting	= false;
		        		break;
					case 1: //SMS
	        			if(settings_shownotification_toast){
	        				showAlertToast(incomingspamnr,incomingspamtype);	
				    		moveTaskToBack(true);
	        			}else if(settings_shownotification){
							showAlert(incomingspamnr,incomingspamtype);
	        			}else{
				    		moveTaskToBack(true);
	        			}
						alerting	= false;
	        			break;
				}
				// The block is recorded before the number is cleared. nc_alerting decides whether
				// a number not yet stored is added to the provider first.
				updateHistory(incomingspamnr,incomingspamtype,nc_alerting);
				incomingspamnr="";
				nc_alerting=false;
					// This runs 30 s later, well after the airplane mode change made at 2 s has
					// been reverted. If there is no connection at that moment, the rows keep
					// BLOCK_COUNT "1" for a later updateBlocked call.
					Handler handler = new Handler();
					    handler.postDelayed(new Runnable() {
					      public void run() {
		    				updateBlocked();
					      }    
					    }, 30*1000); //30 seconds		    			
			}
		}else{
	    	// This is reached after a tap on the block notification. The notification is removed
	    	// and the popup is shown for the stored number, with incomingspamnr set only while
	    	// show is called.
	    	if(lastalert && lastspamnr.length()>0){
	    		mAN = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    		mAN.cancel(R.drawable.icon_25);
	    		incomingspamnr = lastspamnr;
	    		showAlert(lastspamnr,lastspamtype);
				incomingspamnr="";
				lastspamnr = "";
				lastalert=false;
				
			}else if((csettings_country == "WW" && csettings_regid.length()>6) || confirmcountry){
				// The dialog is shown while the stored country is still the WW default and the
				// registration id is longer than 6 characters, or whenever confirmcountry asks for
				// it.
				countryAlert();
				
			//Dialogs - only once the device has been up for a minute
			}else{
				// Dialogs wait until SystemClock.elapsedRealtime() is at least 60,000 ms, so none
				// appears in the first minute after boot. None appears during a manual update
				// either.
				if(!manualupdate && SystemClock.elapsedRealtime()>=1*60*1000){
		    			//Tutorial
		    			if(csettings_tutorialDone>1){
		    				// The tutorial value is reset to 0 and written before the dialog
		    				// opens, so the dialog shows once each time something stores a value
		    				// above 1.
		    				csettings_tutorialDone=0;
		    				workPref("write", "csettings_tutorialDone", csettings_tutorialDone);
		    				showTutorialDialog();
		    			
		    			//Go Review
		    			}else if(csettings_launchCounter>30 && csettings_reviewDone<1 && csettings_subs.equalsIgnoreCase("active")){
		    				// The review dialog needs more than 30 counted launches while active
		    				// and no recorded review. The counter is reset to 0 first, so at least
		    				// 31 further active starts must pass before it can show again.
		    				csettings_launchCounter=0;
		    				workPref("write", "csettings_launchCounter", csettings_launchCounter);
		    				showReviewDialog();
		    			}
				}
			}
		}
		
		// Within 60,000 ms of boot the activity goes to the background after every resume, so a
		// launch at boot does not stay in front.
		if(SystemClock.elapsedRealtime()<1*60*1000){
			moveTaskToBack(true);
		}
	}

	/**
	 * Back sends any pending block reports and moves the task behind the others instead of
	 * finishing, so the activity and its fields stay alive.
	 */
	@Override
	public void onBackPressed() {
		updateBlocked();
		moveTaskToBack(true);
	}

	/**
	 * Reloads every setting the screen and onResume use, then paints the status line and the
	 * on/off button for the subscription state. It runs before onResume, which depends on the
	 * settings_* values that getPrefs fills here.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	    getPrefs();
	    
	    csettings_fbpostDone = workPref("read","csettings_fbpostDone",0);
	    csettings_launchCounter = workPref("read","csettings_launchCounter",0);
	    csettings_reviewDone = workPref("read","csettings_reviewDone",0);
	    csettings_regid = workPrefString("read","csettings_regid","REGID0");
	    csettings_subs = workPrefString("read","csettings_subs","active");
	    csettings_country = workPrefString("read","csettings_country","WW");
	    csettings_countrycode = workPrefString("read","csettings_countrycode","");
	    csettings_language = workPrefString("read","csettings_language","");
	    csettings_tutorialDone = workPref("read","csettings_tutorialDone",0);
        
        // Four states are handled: sexpired, expired, active and paused. Any other stored value
        // leaves the status text and the button unchanged.
        if(csettings_subs.equalsIgnoreCase("sexpired")){
        	mChronometer.setText(R.string.chronometer_sexpired);
    		ActionButton.setText("");
    		ActionButton.setBackgroundResource(R.drawable.custom_button_onoff_g);
        }else if(csettings_subs.equalsIgnoreCase("expired")){
        	mChronometer.setText(R.string.chronometer_expired);
    		ActionButton.setText("");
    		ActionButton.setBackgroundResource(R.drawable.custom_button_onoff_g);
        }else if(csettings_subs.equalsIgnoreCase("active")){
	    	// Only starts while the subscription is active count toward the review dialog's
	    	// threshold.
	    	csettings_launchCounter = csettings_launchCounter+1;
	    	workPref("write", "csettings_launchCounter", csettings_launchCounter);
        	// REGID0 is the default when no registration id is stored, so that case gets the trial
        	// label.
        	if(csettings_regid.equalsIgnoreCase("REGID0")){
        		mChronometer.setText(R.string.chronometer_TRIAL);
        	}else{
        		mChronometer.setText(R.string.chronometer_ACTIVE);
        	}
    		ActionButton.setText("");
    		ActionButton.setBackgroundResource(R.drawable.custom_button_onoff);
        }else if(csettings_subs.equalsIgnoreCase("paused")){
        	mChronometer.setText(R.string.chronometer_PAUSED);
    		ActionButton.setText("");
    		ActionButton.setBackgroundResource(R.drawable.custom_button_onoff_g);
        }
        
        // The update service is requested again on each start while a manual update is flagged.
        if(manualupdate){
        	updateManual(true);
        }

    	// Clears the connection and expiry notifications, which are posted under their string
    	// resource ids, each time the menu starts.
    	mAN = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    	mAN.cancel(R.string.error_no_connection);
    	mAN.cancel(R.string.update_service_expired);
    	mAN.cancel(R.string.update_service_sexpired);
    	
    	//Google Analytics
    	EasyTracker.getInstance().activityStart(this);

	}
	
	/**
	 * This runs when the window gains focus, after onStart has set a static button background. For
	 * an active subscription it swaps in the animated drawable and starts it.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
       	if(hasFocus){
            if(csettings_subs.equalsIgnoreCase("active")){
        		ActionButton.setBackgroundResource(R.drawable.custom_button_onff_animated);
        		AnimationDrawable ActionButtonAnim = (AnimationDrawable) ActionButton.getBackground();
        		ActionButtonAnim.start();
            }

       	}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Stores the new intent so getIntent returns it, then keeps the number and type from the
     * notification extras for onResume, which runs next. An intent without LastNumber leaves
     * lastalert unchanged.
     */
    @Override
	protected void onNewIntent(Intent intent) {
		 setIntent(intent);
		 Bundle bundle = getIntent().getExtras();
		 if(getIntent().hasExtra("LastNumber")){
				lastspamnr = bundle.getString("LastNumber");
				lastalert=true;
		 }
		 if(getIntent().hasExtra("LastType")){
				lastspamtype = bundle.getInt("LastType");		 
		 }
	}
    
	/**
	 * First run is 1 s away while unregistered (regid shorter than 7 characters) and 30 s away
	 * otherwise. After that it repeats every 1000*60*60*6 = 21,600,000 ms. Scheduling again
	 * with the same mAlarmSender replaces the earlier alarm rather than adding one.
	 */
	public void startUpdateService(){
		long firstTime;
		
		if(csettings_regid.length()<7){
			firstTime = SystemClock.elapsedRealtime()+1000L;
		}else{
			firstTime = SystemClock.elapsedRealtime()+1000L*30;
		}
		
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,firstTime,1000L * 60 * 60 * 6,mAlarmSender); //6h
	}
	
	public void endUpdateService(){
	    AlarmManager am =(AlarmManager)getSystemService(ALARM_SERVICE);
	    am.cancel(mAlarmSender);
	}	
	
	public void showAlert(String number, int type){
	    AlertScreenPopup alertscreen = new AlertScreenPopup(this);
	    alertscreen.show();

	}
	
	public void showSubsChangeAlert(){
		Intent i = new Intent();
		i.setClass(this, SubsChangeAlert.class);
		startActivity(i);
	}

	public void showSubsActiveAlert(){
		Intent i = new Intent();
		i.setClass(this, SubsActiveAlert.class);
		startActivity(i);
	}

	public void goTutorial(){
		Intent i = new Intent();
		i.setClass(this, TutorialScreen.class);
		startActivity(i);
	}
	
	public void ChooseInput(){
    	DialogInputChoice customizeDialog = new DialogInputChoice(MainMenu.this);
    	customizeDialog.show();
	}
	
	public void ChooseSearch(){
    	DialogSearchChoice customizeDialog = new DialogSearchChoice(MainMenu.this);
    	customizeDialog.show();
	}
	
	public void ChooseReport(){
    	DialogReportChoice customizeDialog = new DialogReportChoice(MainMenu.this);
    	customizeDialog.show();
	}

	public void ChooseText(){
	    Intent i = new Intent();
	    i.setClass(this, SearchText.class);
	    i.putExtra("SearchText", true);
	    startActivity(i);
	}
	
    /**
     * Each menu listener opens the subscription-change screen instead of its feature when the
     * state is sexpired. It logs an analytics event only when the feature opens.
     */
    View.OnClickListener mTextSearch = new View.OnClickListener() {
        public void onClick(View v) {
    		if(csettings_subs.equalsIgnoreCase("sexpired")){
    			showSubsChangeAlert();
    		}else{
        		ChooseText();
        		EasyTracker.getInstance().setContext(getApplicationContext());
                EasyTracker.getTracker().sendEvent("ui_action","button_press","main_textsearch",null);
    		}
        }
    };

    View.OnClickListener mBlockNumber = new View.OnClickListener() {
        public void onClick(View v) {
    		if(csettings_subs.equalsIgnoreCase("sexpired")){
    			showSubsChangeAlert();
    		}else{
            	ChooseInput();
            	EasyTracker.getInstance().setContext(getApplicationContext());
                EasyTracker.getTracker().sendEvent("ui_action","button_press","main_block",null);
    		}
        }
    };

    View.OnClickListener mReportNumber = new View.OnClickListener() {
        public void onClick(View v) {
        	if(csettings_subs.equalsIgnoreCase("sexpired")){
    			showSubsChangeAlert();
    		}else{
            	ChooseReport();
            	EasyTracker.getInstance().setContext(getApplicationContext());
                EasyTracker.getTracker().sendEvent("ui_action","button_press","main_report",null);
    		}
        }
    };

    View.OnClickListener mSearchNumber = new View.OnClickListener() {
        public void onClick(View v) {
        	if(csettings_subs.equalsIgnoreCase("sexpired")){
    			showSubsChangeAlert();
    		}else{
            	ChooseSearch();
            	EasyTracker.getInstance().setContext(getApplicationContext());
                EasyTracker.getTracker().sendEvent("ui_action","button_press","main_search",null);
    		}
        }
    };

    View.OnClickListener mHistoryNumber = new View.OnClickListener() {
        public void onClick(View v) {
    		if(csettings_subs.equalsIgnoreCase("sexpired")){
    			showSubsChangeAlert();
    		}else{
            	Intent i = new Intent();
            	i.setClass(MainMenu.this, BlockHistory.class);
            	startActivity(i);
        		EasyTracker.getInstance().setContext(getApplicationContext());
                EasyTracker.getTracker().sendEvent("ui_action","button_press","main_history",null);
    		}
        }
    };    
    
    View.OnClickListener mMyNumbers = new View.OnClickListener() {
        public void onClick(View v) {
        	if(csettings_subs.equalsIgnoreCase("sexpired")){
    			showSubsChangeAlert();
    		}else{
            	Intent i = new Intent();
            	i.setClass(MainMenu.this, EditNumbers.class);
            	startActivity(i);
            	EasyTracker.getInstance().setContext(getApplicationContext());
                EasyTracker.getTracker().sendEvent("ui_action","button_press","main_mynumbers",null);
    		}
        }
    };

    /**
     * Both purchase paths need a connection: sexpired opens BuyNowIPT and expired opens the store
     * listing. Active and paused toggle through OnOff even without a connection, but the
     * no-internet toast still shows first.
     */
    View.OnClickListener mBuyNow = new View.OnClickListener() {
        public void onClick(View v) {
    		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    		
    		if (networkInfo != null && networkInfo.isConnected()){
    			if(csettings_subs.equalsIgnoreCase("sexpired")){
    				Intent i = new Intent();
    				i.setClassName("com.belberio.dpb","com.belberio.dpb.BuyNowIPT");
    				startActivity(i);
    			}
    			if(csettings_subs.equalsIgnoreCase("expired")){
    				goAppStore();
    			}
    		}else{
    			Toast.makeText(getApplicationContext(), R.string.error_no_internet, Toast.LENGTH_SHORT).show();	    				
    		}
    		
        	if(csettings_subs.equalsIgnoreCase("active") || csettings_subs.equalsIgnoreCase("paused")){
        		OnOff();
            }
            
        	EasyTracker.getInstance().setContext(getApplicationContext());
            EasyTracker.getTracker().sendEvent("ui_action","button_press","main_on/off/buy",null);
        }
    };

    public void showTutorialDialog(){
    	DialogWelcomeTutorial customizeDialog = new DialogWelcomeTutorial(MainMenu.this);
    	customizeDialog.show();	
    }
    
    /**
     * The event is logged before the subscription check, so taps are counted even when sexpired
     * diverts them.
     */
    View.OnClickListener abMore = new View.OnClickListener() {
    	  @Override
    	  public void onClick(View v) {
          	EasyTracker.getInstance().setContext(getApplicationContext());
            EasyTracker.getTracker().sendEvent("ui_action","button_press","main_more",null);
    		if(csettings_subs.equalsIgnoreCase("sexpired")){
    			showSubsChangeAlert();
    		}else{
    	    	Intent i = new Intent();
    	    	i.setClass(MainMenu.this, MoreScreen.class);
    	    	startActivity(i);
    		}
    	  }
    	};    
    	
    /**
     * Settings open in every subscription state.
     */
    View.OnClickListener abCommand = new View.OnClickListener() {
  	  @Override
  	  public void onClick(View v) {
    	    Intent i = new Intent();
    	    i.setClassName("com.belberio.dpb","com.belberio.dpb.Preferences");
    	    startActivity(i);
    	    EasyTracker.getInstance().setContext(getApplicationContext());
            EasyTracker.getTracker().sendEvent("ui_action","button_press","main_settings",null);
  	  }
  	};    	
  	
    /**
     * Shows a custom toast naming the blocked call or SMS. It also posts a status-bar notification
     * whose tap reopens this activity with LastNumber and LastType, which onNewIntent reads.
     */
    public void showAlertToast(String number, int type){
    	String alertinfo = "";
    	String notifyinfo = "";
    	
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.alerttoast, (ViewGroup) findViewById(R.id.alerttoast));    	
        if(type>0){
        	alertinfo = getString(R.string.label_spamtype_txt)+"!\n";
        }else{
        	alertinfo = getString(R.string.label_spamtype_call)+"!\n";
        }
        // A type above 0 counts as SMS and anything else as a call. The second line holds the
        // blocked label, a space, the stored country, a hyphen and the number.
        alertinfo = alertinfo + getString(R.string.label_blocked)+" "+csettings_country+"-"+number;
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(alertinfo);
        ImageView image = (ImageView) layout.findViewById(R.id.image);
        image.setImageResource(R.drawable.icon_36);
        
        final Toast toast = new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        int offsetX = 0;
        int offsetY = 50;
        toast.setGravity(Gravity.BOTTOM, offsetX, offsetY);
        
        // Re-show the toast a few times to keep it visible longer
	    Thread tat = new Thread(){
			public void run(){
				int i=0;
				// Five shows with 1850 ms sleeps between them give about 5 × 1850 = 9250 ms on
				// screen.
				while(i < 5){
	        		try {
	                    	toast.show();
							sleep(1850);
							i++;
						} catch (Exception e) {
				           	// An interrupted sleep or any other failure ends the loop early and
				           	// reports the message to analytics.
				           	EasyTracker.getInstance().setContext(getApplicationContext());
				            Tracker myTracker = EasyTracker.getTracker();
				            myTracker.sendException(e.getMessage(), false);
							e.printStackTrace();
							break;
						}
				}
			}
		};
		tat.start();

        //STATUS BAR NOTIFYER
        notifyinfo = notifyinfo + getString(R.string.label_blocked);
        if(type>0){
            notifyinfo = notifyinfo + " " + getString(R.string.label_spamtype_txt);
        }else{
            notifyinfo = notifyinfo + " " + getString(R.string.label_spamtype_call);
        }
        mAN = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the drawable resource id, so cancelling first replaces any
        // earlier block notification instead of stacking them.
        mAN.cancel(R.drawable.icon_25);
		Notification notification = new Notification(R.drawable.icon_25,notifyinfo,System.currentTimeMillis());
		Intent notificationIntent = new Intent(this, MainMenu.class);
		notificationIntent.putExtra("LastNumber", number);
		notificationIntent.putExtra("LastType", type);
		// A unique action and a request code taken from the current time make each PendingIntent
		// distinct. FLAG_CANCEL_CURRENT drops any matching older one, so the extras always carry
		// this number.
		notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
		// SINGLE_TOP with REORDER_TO_FRONT brings the existing MainMenu forward and delivers the
		// intent to onNewIntent instead of creating another instance.
		PendingIntent contentIntent = PendingIntent.getActivity(this,(int) System.currentTimeMillis(),
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
				PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(this,getText(R.string.update_service_label),
				notifyinfo, contentIntent);
		mAN.notify(R.drawable.icon_25,notification);

    }
    
    @SuppressWarnings("deprecation")
	public void showTrustToast(String number, int type){
    	String tcidinfo = "";
    	
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.trusttoast, (ViewGroup) findViewById(R.id.trusttoast));
        if(type>0){
        	tcidinfo = getString(R.string.tcid_toast_label_txt);
        }else{
        	tcidinfo = getString(R.string.tcid_toast_label_call);
        }
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(tcidinfo);
        ImageView image = (ImageView) layout.findViewById(R.id.image);
        // The picture is the file UpdateService saved in the files folder, named after the number
        // with ".png" appended. If no such file exists, createFromPath gives null and the image
        // stays empty.
        image.setImageDrawable(Drawable.createFromPath(getApplicationContext().getFileStreamPath(number+".png").getPath()));
        
        final Toast toast = new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        int offsetX = 0;
        int offsetY = 50;
        toast.setGravity(Gravity.BOTTOM, offsetX, offsetY);
        
	    Thread tcidt = new Thread(){
			public void run(){
				int i=0;
				// Ten shows 1850 ms apart keep it visible for about 18,500 ms, twice as long as
				// the block toast.
				while(i < 10){
	        		try {
	                    	toast.show();
							sleep(1850);
							i++;
						} catch (Exception e) {
				           	EasyTracker.getInstance().setContext(getApplicationContext());
				            Tracker myTracker = EasyTracker.getTracker();
				            myTracker.sendException(e.getMessage(), false);
							e.printStackTrace();
							break;
						}
				}
			}
		};
		tcidt.start();
    }
		    
    /**
     * Clearing confirmcountry right after show keeps a forced request from repeating on the next
     * resume.
     */
    public void countryAlert(){
    	DialogConfirmCountry countryscreen = new DialogConfirmCountry(MainMenu.this);
    	countryscreen.show();
    	confirmcountry = false;
    }
    
    /**
     * If no app handles the market URI, startActivity throws and the exception is only logged to
     * analytics.
     */
    public void goAppStore(){
        try{
            Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
            marketLaunch.setData(Uri.parse("market://details?id=com.belberio.dpb"));
            startActivity(marketLaunch);
           }catch(Exception ex){
           	EasyTracker.getInstance().setContext(this);
            Tracker myTracker = EasyTracker.getTracker();
            myTracker.sendException(ex.getMessage(), false);
            ex.printStackTrace();
           }
        
    }
    
    /**
     * Reads or writes one int kept in a preference file named after its key. "read" returns the
     * stored value or the given default, "write" commits the value and returns it, and any other
     * type returns -1 without touching storage. Example:
     * workPref("read","csettings_launchCounter",0) on a fresh install gives 0.
     */
    public int workPref(String type, String pref, int value){   		
    	if(type=="read"){   			
    		SharedPreferences mPref = getSharedPreferences(pref, Context.MODE_PRIVATE);    		
    		value = mPref.getInt(pref, value);   		
    	}else if(type == "write"){   			
    		SharedPreferences mPref = getSharedPreferences(pref, Context.MODE_PRIVATE);    		
    		mPref.getInt(pref, 0);    		
    		mPref.edit().putInt(pref, value).commit();    		
    	}else{    		
    		value = -1;    		
    	}   		
    	return value;    		
    }
    
    /**
     * String version of workPref that uses the same per-key files. An unknown type returns
     * "error".
     */
    public String workPrefString(String type, String pref, String value){   		
    	if(type=="read"){   			
    		SharedPreferences mPref = getSharedPreferences(pref, Context.MODE_PRIVATE);    		
    		value = mPref.getString(pref, value);   		
    	}else if(type == "write"){   			
    		SharedPreferences mPref = getSharedPreferences(pref, Context.MODE_PRIVATE);    		
    		mPref.getString(pref, "");    		
    		mPref.edit().putString(pref, value).commit();    		
    	}else{    		
    		value = "error";    		
    	}   		
    	return value;    		
    }	

    /**
     * These come from the default preferences, separate from the per-key files of workPref. With
     * nothing stored, the toast is on and the popup is off. onResume checks the toast first, so
     * the toast wins when both are on.
     */
    private void getPrefs() {
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
         settings_shownotification = prefs.getBoolean("settings_shownotification",false);
         settings_shownotification_toast = prefs.getBoolean("settings_shownotification_toast",true);
         settings_removetxt = prefs.getBoolean("settings_removetxt",false);
     }
    
    public void showSubsBalance(){
    	DialogSubsPopup subscriptionpopup = new DialogSubsPopup(MainMenu.this);
    	subscriptionpopup.show();	
    }
    
    public void showReviewDialog(){
    	DialogGoReview dialoggoreview = new DialogGoReview(MainMenu.this);
    	dialoggoreview.show();	
    }
    
    /**
     * Only the first alert is recorded. While alerting is already true, later calls are ignored,
     * so a second number that arrives before onResume handles the first is dropped.
     */
    public static void ReadyToBlock(String number, int type, boolean nc_source, boolean tcid_source){ 
		if(!alerting){
			alerting	= true;
			incomingspamnr	= number;
			incomingspamtype = type;

			nc_alerting = nc_source;
			tcid_alerting = tcid_source;
		}
	}
    
    /**
     * Returns true when at least one provider row has exactly this NUMBER. The cursor is closed on
     * both paths.
     */
    boolean CheckForSpamNumber(String number) {
		Cursor c = getContentResolver().query(MyUsers.User.CONTENT_URI,
			new String[] {"NUMBER"},
			"NUMBER = ?",new String[] {number},null);
		if (c.getCount() > 0){
			c.close();
			return true;
		} else{
			c.close();
			return false;
		}				
	}
    
	/**
	 * Adds a row holding only the number and PERSONAL set to 0.
	 */
	private void insertRecordNotPersonal(String number) {
		ContentValues values = new ContentValues();
		values.put("NUMBER", number);
		values.put("PERSONAL",0);			

    	getContentResolver().insert(MyUsers.User.CONTENT_URI, values);
	}

	/**
	 * Switches airplane mode to the opposite state and broadcasts the new state. About 2000 ms
	 * later it reads the setting again and flips it back the same way. The delayed step is posted
	 * through a Handler created on the calling thread, which here is the main thread through
	 * onResume.
	 */
	public void ToogleAirplaneMode(){
		boolean isEnabled = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON,0) == 1;
				
		// Toggle airplane mode.
		android.provider.Settings.System.putInt(getContentResolver(),android.provider.Settings.System.AIRPLANE_MODE_ON,isEnabled ? 0 : 1);

		// Post an intent to reload.
		Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		intent.putExtra("state", !isEnabled);
		sendBroadcast(intent);

		Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
		      public void run() {
		    		
			    	// The setting is read again instead of reusing the first value, so the second
			    	// flip inverts whatever state is current at that moment.
			    	boolean isEnabled =
							android.provider.Settings.System.getInt(getContentResolver(),android.provider.Settings.System.AIRPLANE_MODE_ON,0) == 1;		    		
					// Toggle airplane mode.
					android.provider.Settings.System.putInt(getContentResolver(),android.provider.Settings.System.AIRPLANE_MODE_ON,isEnabled ? 0 : 1);

					// Post an intent to reload.
					Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
					intent.putExtra("state", !isEnabled);
					sendBroadcast(intent);
		      }    
		    }, 2000 ); //2 seconds		    			
	}	
				
	/**
	 * Adds the number to the provider if it is not there yet and either came from the blocking
	 * list or equals the unknown-caller label. It then marks the row as blocked, with a time and
	 * log text, and raises its total count.
	 */
	private void updateHistory(String number, int type, boolean nc_source) {
		ContentValues values = new ContentValues();
		if(nc_source){
			if(!CheckForSpamNumber(number)){
				insertRecordNotPersonal(number);
			}
		}
		if(number.contentEquals(getString(R.string.label_unknown))){
			if(!CheckForSpamNumber(number)){
				insertRecordNotPersonal(number);
			}
		}

			String nc_annotation = "";
			if(nc_source){
				nc_annotation = getString(R.string.label_ncblocked);
			}
			
			//Update user row
			values.put("BLOCK_COUNT","1");
			// BLOCK_COUNT "1", set just above, marks the row as awaiting a report. updateBlocked
			// later sends every such number and resets it to "0".
			values.put("BLOCK_TIME",System.currentTimeMillis());
	    	// Types other than 0 and 1 get no NUMBER_LOG, but the count and time are still
	    	// written.
	    	switch(type){
	    	case 0:
	    		values.put("NUMBER_LOG",number+" ("+getString(R.string.label_spamtype_call)+")"+"\n\t"+nc_annotation+getString(R.string.label_blockedat)+" "+DateFormat.format("dd MMM hh:mm", System.currentTimeMillis()));
	    		break;
	    	case 1:
	    		values.put("NUMBER_LOG",number+" ("+getString(R.string.label_spamtype_txt)+")"+"\n\t"+nc_annotation+getString(R.string.label_blockedat)+" "+DateFormat.format("dd MMM hh:mm", System.currentTimeMillis()));
	    		break;
	    	}
			// If no row matches the number, this update changes nothing, and updateTotalBlockCount
			// then finds no row to count.
			getContentResolver().update(MyUsers.User.CONTENT_URI, values, "NUMBER = ?", new String[] {number});
		
		//UpdateTotalBlockCount
		updateTotalBlockCount(number);
	}	

	/**
	 * Adds one to BLOCK_COUNT_TOTAL for the number; for example, a stored total of 4 becomes 5. A
	 * number with no row is left alone.
	 */
	public void updateTotalBlockCount(String countnumber){
		
		//Check for prexisting NUMBER and get total counts.
		Cursor cc = getContentResolver().query(MyUsers.User.CONTENT_URI,
				new String[] {"BLOCK_COUNT_TOTAL"},
				"NUMBER = ?",
				new String[] {countnumber}, null);
		if (cc.moveToFirst()) {
			// The loop runs once per matching row, and each pass writes its incremented value to
			// every row with that number.
			for(int i=0; i<cc.getCount(); i++){
				int count = cc.getInt(cc.getColumnIndexOrThrow("BLOCK_COUNT_TOTAL"));
				count = count + 1;	
				ContentValues countvalues = new ContentValues();
				countvalues.put("BLOCK_COUNT_TOTAL", count);
				getContentResolver().update(MyUsers.User.CONTENT_URI, countvalues, "NUMBER = ?",new String[] {countnumber});
				cc.moveToNext();
			}		
		}
		cc.close();
		
	}
    
	/**
	 * Sends every number whose BLOCK_COUNT is "1" in one request and resets each to "0" as it is
	 * read, before the request is queued. With no connection nothing is read or reset, so the
	 * numbers wait for a later call.
	 */
	public void updateBlocked(){

		if(checkdataconnection(getBaseContext())){
			Cursor c = getContentResolver().query(MyUsers.User.CONTENT_URI,
					new String[] {"NUMBER"},
					"BLOCK_COUNT = '1' ",
					null, null);
			String reporturl = "";
			
			if (c.moveToFirst()) {
				for(int i=0; i<c.getCount(); i++){
					// Each number adds an &number=1 pair. Example: rows 555 and 777 build
					// "&555=1&777=1", which is appended after the client parameter.
					reporturl = reporturl + "&" + c.getString(c.getColumnIndexOrThrow("NUMBER")).toString() + "=1";
					//reset to zero
					String numbertoreset = c.getString(c.getColumnIndexOrThrow("NUMBER")).toString();
					ContentValues resetvalues = new ContentValues();
					resetvalues.put("BLOCK_COUNT", "0");
					getContentResolver().update(MyUsers.User.CONTENT_URI, resetvalues, "NUMBER = ?",new String[] {numbertoreset});
			    	c.moveToNext();
				}						
			}
			c.close();
			
			if(reporturl.length()>0){
				// Sent from the serial worker, as the request may not run on the main thread.
				final String blockedurl = "https://www.spamfilter.example/mobile/gs/markblocked2.php?country="+csettings_country+"&client=SUBS201306"+reporturl;
				// The serial executor runs queued requests one at a time, in the order they were
				// queued.
				AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
					public void run() {
						sendupdateBlocked(blockedurl);
					}
				});
			}
		}
	}
	
	/**
	 * Queues a report for one trusted number. The query carries the country and a number=1 pair,
	 * and an empty number sends nothing.
	 */
	public void updateTCIDtick(String tcidnum){
			if(tcidnum.length()>0){
				final String tickurl = "https://www.spamfilter.example/mobile/gs/marktcid2.php?country="+csettings_country+"&"+tcidnum+"=1";
				AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
					public void run() {
						sendupdateBlocked(tickurl);
					}
				});
			}
	}

	/**
	 * Fetches the URL and returns its body as a string. The result is an empty string when opening
	 * fails, when the status is not 200 (OpenHttpConnection then returns null), or when reading
	 * fails. Callers in this class ignore the result.
	 */
	public String sendupdateBlocked(String URL){
		int BUFFER_SIZE = 1024;
		InputStream in = null;
		try {
			in = OpenHttpConnection(URL);
		} catch (IOException e1) {
           	EasyTracker.getInstance().setContext(this);
            Tracker myTracker = EasyTracker.getTracker();
            myTracker.sendException(e1.getMessage(), false);
			e1.printStackTrace();
			
			return "";
		}
		String str = "";

		if (in == null)
			return str;

		InputStreamReader isr = new InputStreamReader(in);
		int charRead;
		char[] inputBuffer = new char[BUFFER_SIZE];          
		try {
			// Reads 1024 characters at a time and appends each chunk until read returns no
			// characters.
			while ((charRead = isr.read(inputBuffer)) > 0)
			{                    
				//---convert the chars to a String---
				String readString = String.copyValueOf(inputBuffer, 0, charRead);                    
				str += readString;
				inputBuffer = new char[BUFFER_SIZE];
			}
			in.close();
		} catch (IOException e) {
           	EasyTracker.getInstance().setContext(this);
            Tracker myTracker = EasyTracker.getTracker();
            myTracker.sendException(e.getMessage(), false);
			e.printStackTrace();
			str = "";
		}
		
		return str;
	}
	
	/**
	 * Sends a GET request with redirects followed and returns the body stream only for HTTP 200;
	 * any other status gives null. A non-HTTP URL throws at once. Any failure while connecting is
	 * reported to analytics and rethrown as an IOException whose message starts with "Error
	 * connecting".
	 */
	public InputStream OpenHttpConnection(String urlString) throws IOException
	{
		InputStream in = null;
		int response = -1;
		URL url = new URL(urlString); 
		URLConnection conn = url.openConnection();

		if (!(conn instanceof HttpURLConnection))                     
			throw new IOException("Not an HTTP connection");

		try{
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect(); 
			response = httpConn.getResponseCode();                 
			if (response == HttpURLConnection.HTTP_OK) {
				in = httpConn.getInputStream();                                 
			}                     
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
           	EasyTracker.getInstance().setContext(this);
            Tracker myTracker = EasyTracker.getTracker();
            myTracker.sendException(ex.getMessage(), false);
			throw new IOException("Error connecting"+ex.getMessage());            
		}
		return in;     
	}
	
	/**
	 * Returns true only when an active network exists and reports itself as connected.
	 */
	public static boolean checkdataconnection(Context context)
	{
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		} 
		return false;
		
	}
	
    /**
     * Starts UpdateService by its action. With alert true, the manualupdate flag is also set,
     * which makes onStart repeat the request and onResume skip dialogs. With false, the service
     * starts and the flag is left as it is.
     */
    public void updateManual(boolean alert){
    	if(alert){
    		manualupdate=true;
    	}
    	Intent serviceIntent = new Intent();
    	serviceIntent.setAction("com.belberio.dpb.UpdateService");
    	// Android 5.0 and later refuse an implicit service intent; naming the package keeps
    	// the same action and receiver.
    	serviceIntent.setPackage(getPackageName());
    	startService(serviceIntent);
	}
    
    /**
     * Switches the stored subscription state between active and paused, updating the status text
     * and the button and showing a toast. It reads the stored value first, so the stored state
     * decides the direction. Only switching on also starts the update service.
     */
    public void OnOff(){
		csettings_subs = workPrefString("read","csettings_subs","active");
		if(!csettings_subs.equalsIgnoreCase("active")){
			mChronometer.setText(R.string.chronometer_ACTIVE);
			workPrefString("write", "csettings_subs", "active");
			ActionButton.setBackgroundResource(R.drawable.custom_button_onoff);
			Toast.makeText(getBaseContext(), getString(R.string.toast_onoff_active), Toast.LENGTH_LONG).show();	
	    	updateManual(false);
		}else{
			mChronometer.setText(R.string.chronometer_PAUSED);
			workPrefString("write", "csettings_subs", "paused");
			ActionButton.setBackgroundResource(R.drawable.custom_button_onoff_g);
			Toast.makeText(getBaseContext(), getString(R.string.toast_onoff_paused), Toast.LENGTH_LONG).show();	
		}
		
    }
    
    /**
     * Reduces a number to bare digits by removing one leading international or trunk prefix chosen
     * by csettings_countrycode. onStart loads that code; until then it is empty and the generic
     * branch applies. Only the first matching prefix is removed, then every non-digit.
     */
    public static String CleanNumber(String numberin, int type){

    	String numberout = numberin;
    	
    	if(csettings_countrycode.length()>0){      		

    		if(csettings_countrycode.contentEquals("1")){	 
           	
    	    	 // Country code 1 tests prefixes in the order "+1", "1", "001", "00", "0", "+".
    	    	 // Example: "+1 (555) 123-4567" loses "+1" and becomes "5551234567"; "15551234567"
    	    	 // loses its leading 1.
    	    	 if(numberout.startsWith("+1")){
    	    		 numberout = numberout.substring(2);
    	    	 }else{   	

    	    		 if(numberout.startsWith("1")){
    		    		 numberout = numberout.substring(1);    
    		    	 }else{
        				
    	        		 // "001" is tested after a single "1" because it does not start with "1".
    	        		 // Example: "0015551234567" drops three characters and becomes
    	        		 // "5551234567".
    	        		 if(numberout.startsWith("001")){
    	        			 numberout = numberout.substring(3);    
    	        		 }else{
    	     				
    		    	    	 if(numberout.startsWith("00")){
    			    			 numberout = numberout.substring(2);
    			    		 }else{
    		    	    		
        	    		    	 if(numberout.startsWith("0")){
        		    			 numberout = numberout.substring(1);
        		    			 }else{	
        		    	        	 
        		        	        	if(numberout.startsWith("+")){
        						    		 numberout = numberout.substring(1);	        				
        						    	 }else{   		    			 

        	    		    	    		return numberout.replaceAll("[^0-9]","");
        	    		    		  
        								}
        		        	         }
    		    		 }
    	            	}
    	    	    }
    		    } 
           	
    	 }else{
           	
    	    	 // For other codes, "+code" and then "00code" are removed together with the code,
    	    	 // then a bare "00", "0" or "+". Example with code 44: "+44 20 1234" drops 3
    	    	 // characters and becomes "201234"; "0044201234" drops 4 and becomes "201234".
    	    	 if(numberout.startsWith("+"+csettings_countrycode)){
   	        		 numberout = numberout.substring(csettings_countrycode.length()+1);
   	        	 }else{   	     				

   	        		 if(numberout.startsWith("00"+csettings_countrycode)){
   	        			 numberout = numberout.substring(csettings_countrycode.length()+2);    
   	        		 }else{
    					
   	    		    	 if(numberout.startsWith("00")){
   		        			 numberout = numberout.substring(2);
   		        		 }else{
   	    		    	    		
       	    		    	 if(numberout.startsWith("0")){
       		        			 numberout = numberout.substring(1);
       		        		 }else{
       		    	        	 
       		        	        	if(numberout.startsWith("+")){
   						    			 numberout = numberout.substring(1);
	        				
       		        	        	}else{   	
       		        	        		return numberout.replaceAll("[^0-9]","");        		    			 
       			      					
       								}
       		        	         }
   		        		 }
   	            	}
   	    	    }
    	 }
    	} else{
           	
    		// With no country code, only "+", "00" or a single "0" is removed. Example: "+44 20
    		// 1234" becomes "44201234".
    		if(numberout.startsWith("+")){
        		 numberout = numberout.substring(1);		 
        	 }else{  		 
        	
        		 if(numberout.startsWith("00")){
        			 numberout = numberout.substring(2);    
        		 }else{
        		    	
        			if(numberout.startsWith("0")){
        			 numberout = numberout.substring(1);   
    		    	 }else{
    		        		return numberout.replaceAll("[^0-9]","");    		    		 
       			     
    					 }
            	    }
    	    }
       
    	}

    	// Every path ends by removing all non-digits, so an input made only of symbols gives an
    	// empty string.
    	return numberout.replaceAll("[^0-9]","");
    }
    
	/**
	 * Posts regid as a form field and returns the trimmed reply when it is 1 to 10 characters
	 * long, otherwise an empty string. The result is also stored in subscriptionbalance. The
	 * request runs on the calling thread.
	 */
	public static String getSubscription(String regid){
		String response = "";
		String parameters = "regid="+regid;
		
		try{
			URL url = new URL("https://www.spamfilter.example/mobile/gs/get_subscription.php");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestMethod("POST");
		
			OutputStreamWriter request = new OutputStreamWriter(connection.getOutputStream());
			request.write(parameters);
			request.flush();
			request.close();

			InputStreamReader isr = new InputStreamReader(connection.getInputStream());
			BufferedReader reader = new BufferedReader(isr);
    	  
			StringBuilder sb = new StringBuilder();
			String line = null;
    	  
			// Each line is appended with a newline, and trim removes the last one before the
			// length check.
			while ((line = reader.readLine()) != null){
				sb.append(line + "\n");
			}

			response = sb.toString().trim();
			// Example: a reply of "12" is kept, while a reply of 11 or more characters, such as a
			// page of text, becomes empty.
			if((response.length()>0)&&(response.length()<11)){
			}else{
				response="";
			}
			
			isr.close();
        reader.close();
       
    } catch (IOException e) {
            // An IOException skips the rest of the try. response then holds "", unless the failure
            // came while closing after the reply was read. Either value is copied into
            // subscriptionbalance before the return.
            e.printStackTrace();
    }  subscriptionbalance = response;
    return response;
 }
	
	/**
	 * Returns true only for the extra-large size class, the one size value above
	 * SCREENLAYOUT_SIZE_LARGE. onCreate leaves rotation free only on these screens.
	 */
	public static boolean isXLargeScreen(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if(!isXLargeScreen(getApplicationContext())){
		}
	}
}
