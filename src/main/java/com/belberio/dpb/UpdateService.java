/*
 * Runs a short-lived background service that loads subscription settings from shared preferences
 * into static fields, posts a status-bar notification and starts a worker thread. The worker
 * checks connectivity, downloads a text reply over HTTPS, and handleResponse branches on its
 * prefix (EXPIRED, SEXPIRED, REGID, OK, TCID) to update the subscription state, the stored
 * registration id and country, and rows in the MyUsers content provider, launching activities
 * where needed. About 15 seconds after the work, the thread stops the service, and onDestroy swaps
 * the start notification for an expired one when the state calls for it. workPref and
 * workPrefString persist every setting, each key in its own preferences file, while the static
 * fields and several MainMenu statics carry the same values between this service and the
 * activities.
 */
package com.belberio.dpb;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.belberio.dpb.providers.MyUsers;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.StringTokenizer;

public class UpdateService extends Service {
	public final static boolean DEBUG = false;
	static final String LOG_TAG = "nc_UpdateService";
	/**
	 * Static, so each new service instance starts with the last values, and onDestroy reads the
	 * state the worker thread set. csettings_subs holds one of "active", "paused", "expired" or
	 * "sexpired".
	 */
	static String csettings_regid = "";
	static String csettings_country = "";
	static String csettings_subs = "";
	static int csettings_sexpired_count = 0;

	NotificationManager mNM;

	/**
	 * Loads the settings before starting the thread, because mTask and handleResponse read these
	 * statics. The default regid "REGID0" is six characters long, which is why later checks treat
	 * a length above 6 as a server-assigned id.
	 */
	public void onCreate() {
		//MUST HAVE FOR CUSTOM LANGUAGE
		CustomLanguage.updateLanguage(this);
		//----------------------------------------------

		csettings_regid = workPrefString("read", "csettings_regid", "REGID0");
		csettings_subs = workPrefString("read", "csettings_subs", "active");
		csettings_country = workPrefString("read", "csettings_country", "WW");
		csettings_sexpired_count = workPref("read", "csettings_sexpired_count", 0);

		// Display a notification about us starting. We put an icon in the
		// status bar.
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Posted under the string resource id, which onDestroy passes to cancel to remove it.
		showNotification();
		// All network work runs on this thread, so onCreate returns without blocking.
		Thread thr = new Thread(null, mTask, "AlarmService_Service");
		thr.start();
	}

	/**
	 * Only the started, expired and sexpired notifications are cancelled here, so a no-connection
	 * notice stays in the status bar after the service stops.
	 */
	public void onDestroy() {
		mNM.cancel(R.string.update_service_started);
		mNM.cancel(R.string.update_service_expired);
		mNM.cancel(R.string.update_service_sexpired);

		//Show expired notification
		if (csettings_subs.contentEquals("expired")) {
			// Re-posted after the cancel above, so the expired notice outlives the service.
			showExpiredNotification();
		}

		//Show sexpired notification
		if (csettings_subs.contentEquals("sexpired")) {
			showSexpiredNotification();
		}
	}

	Runnable mTask = new Runnable() {
		public void run() {
			//First check for active internet connection
    		ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext().getSystemService(
    		  Context.CONNECTIVITY_SERVICE);
    		NetworkInfo info = connMgr.getActiveNetworkInfo();
    		// A null NetworkInfo means no active network and takes the offline branch.
    		if (info != null && info.isConnected()) {
    			// do connection work
    			updateLocal();
    		} else {
    	    	 //Show no connection status
    			 if (csettings_regid.length() <= 6) { //only for basic reg
        			 // Only a device still on the basic "REGID0" registration is marked paused
        			 // offline; a full registration keeps its last state.
        			 workPrefString("write", "csettings_subs", "paused");
        			 csettings_subs = "paused";
        			 showNoConnectionNotification();
        		 }
    		}

	    	// After the work finishes, the thread waits until 15 seconds past this point before
	    	// stopping the service. The loop re-waits for the remaining time whenever wait returns
	    	// early.
	    	long endTime = System.currentTimeMillis() + 15*1000;
	    	while (System.currentTimeMillis() < endTime) {
	    		// mBinder is the monitor here, so wait needs this synchronized block or it throws
	    		// IllegalMonitorStateException.
	    		synchronized (mBinder) {
	    			try {
	    				// At least 1 ms: wait(0) would wait forever.
	    				mBinder.wait(Math.max(1, endTime - System.currentTimeMillis()));
	    			} catch (Exception e) {e.printStackTrace();}
	    		}
	    	}

	    	// Done with our work... stop the service!
			UpdateService.this.stopSelf();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Returned from onBind and also used as the wait monitor in mTask; onTransact only delegates
	 * to the base Binder.
	 */
	private final IBinder mBinder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	};

	/**
	 * Its tap opens MainMenu; the four show methods differ only in text, icon and id.
	 */
	private void showNotification() {
		CharSequence text = getText(R.string.update_service_started);

		Notification notification = new Notification(R.drawable.icon_25, text,
				System.currentTimeMillis());

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, MainMenu.class), 0);

		notification.setLatestEventInfo(this, getText(R.string.update_service_label),
				text, contentIntent);

		mNM.notify(R.string.update_service_started, notification);
	}

	private void showExpiredNotification() {
		CharSequence text = getText(R.string.update_service_expired);
		Notification notification = new Notification(R.drawable.icon_25_grey, text,
				System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, MainMenu.class), 0);
		notification.setLatestEventInfo(this, getText(R.string.update_service_label),
				  text, contentIntent);

		mNM.notify(R.string.update_service_expired, notification);
	}

	private void showSexpiredNotification() {
		CharSequence text = getText(R.string.update_service_sexpired);
		Notification notification = new Notification(R.drawable.icon_25_grey, text,
				System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, MainMenu.class), 0);
		notification.setLatestEventInfo(this, getText(R.string.update_service_label),
				  text, contentIntent);

		mNM.notify(R.string.update_service_sexpired, notification);
	}

	/**
	 * Uses the error string's resource id as notification id, so repeated calls replace one
	 * notice.
	 */
	private void showNoConnectionNotification() {
		CharSequence text = getText(R.string.error_no_connection);
		Notification notification = new Notification(R.drawable.icon_25_grey, text,
				System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, MainMenu.class), 0);
		notification.setLatestEventInfo(this, getText(R.string.update_service_label),
				  text, contentIntent);

		mNM.notify(R.string.error_no_connection, notification);
	}

	/**
	 * Both branches send the same request; only the regid and country parameters differ. A regid
	 * of six characters or fewer is sent as the literal REGID0 with no country.
	 */
	public void updateLocal() {
		String dataurl;
		String rawInput;

	   if (csettings_regid.length() > 6) { //regid
	   	 dataurl = "https://www.numbers-host.example/mobile/gs/getcontacts2.php?client=SUBS201306&regid="+csettings_regid+"&country="+csettings_country;
	   	 rawInput = DownloadNumbers(dataurl);
	   	 handleResponse(rawInput);
	   } else {
   		  dataurl = "https://www.numbers-host.example/mobile/gs/getcontacts2.php?client=SUBS201306&regid=REGID0"; //basic registration
	   	  rawInput = DownloadNumbers(dataurl);
	   	  handleResponse(rawInput);
	   }
	}

	/**
	 * Branches on the reply prefix; an empty reply, which DownloadNumbers returns on any failure,
	 * matches none and falls to the paused branch below. Any exception is printed and sent to the
	 * analytics tracker instead of propagating.
	 */
	public void handleResponse(String response)  {
		try	{		
		    // "SEXPIRED" does not start with "EXPIRED", so exactly one of the two inner branches
		    // runs.
		    if (response.startsWith("EXPIRED") ||
		        response.startsWith("SEXPIRED")) {
		    	 MainMenu.manualupdate = false;//reset manual updates
		    	 if (response.startsWith("EXPIRED")) {
         			 workPrefString("write", "csettings_subs", "expired");
	     	 		 csettings_subs = "expired";
	     	 	 }
		    	 if (response.startsWith("SEXPIRED")) {
         			 workPrefString("write", "csettings_subs", "sexpired");
	     	 		 csettings_subs = "sexpired";
	     	 		 // The counter is raised and stored before the alert check, so the check below
	     	 		 // sees the value that includes this reply.
	     	 		 csettings_sexpired_count++;
	     	 		 workPref("write", "csettings_sexpired_count", csettings_sexpired_count);
		    	     //Check if need to show automatic change alert dialog
					Calendar cal = Calendar.getInstance();
		            int hourofday = cal.get(Calendar.HOUR_OF_DAY);
			        int donotdisturb = workPref("read", "csettings_donotdisturbipt", 0);
	     	 		// HOUR_OF_DAY above 17 and below 23 allows hours 18 to 22, and only when
	     	 		// csettings_donotdisturbipt is zero or less.
	     	 		if ((donotdisturb <= 0) &&
	     	 			(hourofday > 17) && (hourofday < 23)) //show only between 6pm-11pm but do not show more than 30 times
	     	 		{
	     	 		 // With the count at 30 or more the alert is no longer launched, though the
	     	 		 // count keeps rising.
	     	 		 if (csettings_sexpired_count < 30) {
	           		  Intent intent = new Intent();
	                  intent.setClass(this, SubsChangeAlert.class);
	                  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
	                                  | Intent.FLAG_ACTIVITY_SINGLE_TOP
	                                  | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	                  startActivity(intent);
	     	 		 }
	     	 		}
		    	 }
		         // Both expired states delete every NC row from the provider.
		         resetNCStore();  //Empty contact list
		    }

		    // Worked trace with the reply "REGID1234:USOK": the regid becomes "REGID1234", the
		    // rest becomes ":USOK", okIndex is 3, the country is "US" and the rest becomes "OK",
		    // which the OK block below then handles.
		    if (response.startsWith("REGID")) {
		    	workPrefString("write", "csettings_subs", "active");
		    	csettings_subs = "active";

                // The regid is everything before the first colon; a reply without a colon makes
                // substring throw, which the outer catch reports.
                int colonIndex = response.indexOf(":");
                csettings_regid = response.substring(0,colonIndex).trim();
                // Mark the tutorial as done
                workPref("write", "csettings_tutorialDone", 2);

                // Cuts the regid off the front, so the string now starts at the colon.
                response = response.substring(csettings_regid.length());
                int okIndex = response.indexOf("OK");
                // Country is the text between the colon and the first "OK", trimmed.
                String country = response.substring(1,okIndex).trim();
                if (country.length() <=0 || country.equals("WW")) {
               	 // Default is WW - Show dialog for country selection
                    if (MainMenu.manualupdate) {
                   	 MainMenu.manualupdate = false;
                    }
               	 csettings_country = "WW";

               	 // Skips the colon and the two letters of "WW", though the return below ends the
               	 // method before the rest is used.
               	 response = response.substring(csettings_country.length() + 1);
	             workPrefString("write", "csettings_regid", csettings_regid);
	             workPrefString("write", "csettings_country", csettings_country);
                 MainMenu.csettings_country = csettings_country;
               	
                 // Must follow the preference write above, because updateWorkingCountry reads the
                 // country from preferences and not from the static field.
                 updateWorkingCountry(getBaseContext());
               	 
	             // Let the user confirm the country
             	    MainMenu.confirmcountry = true;
               	    Intent mainMenuIntent = new Intent();
                    mainMenuIntent.setClass(this, MainMenu.class);
                    mainMenuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(mainMenuIntent);
                    // Returns before the OK block, so a WW reply never refreshes the number store.
                    return;
                } else {
               	 csettings_country = response.substring(1,okIndex).trim();
               	 // Skips the colon and the country code, leaving the text that starts at "OK" when
               	 // no spaces surround the code.
               	 response = response.substring(csettings_country.length() + 1);
	             workPrefString("write", "csettings_regid", csettings_regid);
	             workPrefString("write", "csettings_country", csettings_country);
                 MainMenu.csettings_country = csettings_country;
                 
                 updateWorkingCountry(getBaseContext());
               	 
                 Intent mainMenuIntent = new Intent();
                 mainMenuIntent.setClass(this, MainMenu.class);
                 mainMenuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                             | Intent.FLAG_ACTIVITY_SINGLE_TOP
                             | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                 startActivity(mainMenuIntent);
                }
		    }
		    
		    // With "OK5551234TCID12345", tcidIndex is 9, the NC row gets "5551234" and response
		    // becomes "TCID12345" for the TCID block.
		    if (response.startsWith("OK")) {
		        workPrefString("write", "csettings_subs", "active");
    	    	csettings_subs = "active";
    	    	String tcidresponse = "";
    	    	//Check for TCID and handle accordingly
		        int tcidIndex = response.indexOf("TCID");
		    	// A "TCID" at index 0 cannot occur after an "OK" prefix, so greater than zero
		    	// means a TCID part is present.
		    	if (tcidIndex > 0) {
		    		 tcidresponse = response.substring(tcidIndex);
		    		 //remove tcid numbers from the reply
		    		 response = response.substring(2, tcidIndex);
		    	  } else {
		    		 response = response.substring(2);
		    	  }
		    	if (MainMenu.manualupdate) {
		    		MainMenu.manualupdate = false;
		    		// Show the subscription active alert
		    		Intent subsActiveIntent = new Intent();
		    		subsActiveIntent.setClass(this, SubsActiveAlert.class);
		    		subsActiveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		    				| Intent.FLAG_ACTIVITY_SINGLE_TOP
		    				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    		startActivity(subsActiveIntent);
		    	}
				// Runs for every OK reply, and with an empty number list too, which replaces the
				// NC row with an empty one.
				updateNCStore(response);
				if (tcidIndex > 0) {
					response = tcidresponse;
				}
		    } else {
		    	// The manual-update flag is cleared whatever the reply was.
		    	if (MainMenu.manualupdate) {
		    		MainMenu.manualupdate = false;
		    	}
		    	// A full registration keeps its previous state when the reply is not OK.
		    	if (csettings_regid.length() > 6) { //Maintain Previous Status
		    		return;
		    	}
		    	// Only reached with a basic regid; execution goes on to the TCID check with the
		    	// unchanged response.
		    	workPrefString("write", "csettings_subs", "paused");
	     	    csettings_subs = "paused";
	     	    //Show no connection status
	        	showNoConnectionNotification();
		    }
		    
		    // Here response is the TCID part split off an OK reply, or the whole reply when it was
		    // not OK.
		    if (response.startsWith("TCID")) {
		    	//strip the TCID prefix
		    	response = response.substring(4);
		    	StringTokenizer tokens = new StringTokenizer(response,",");
		    	String tcidnumber;
		    	while (tokens.hasMoreTokens()) {
	   			 // Keeps only digits, so a token "12-345" becomes "12345".
	   			 tcidnumber = tokens.nextToken().replaceAll("[^0-9]", "");
			        // Tokens of one digit or none are skipped; from "12345" the last digit is
			        // dropped, giving "1234", which names the logo fetched.
			        if (tcidnumber.length() > 1) {
			        	//remove last digit
			        	tcidnumber = tcidnumber.substring(0, tcidnumber.length() - 1);
	     	        	downloadTustLogo(tcidnumber);
			        }
		    	}
		    	// Stores the whole comma-separated list, minus the "TCID" prefix, as one TCID row.
		    	updateTCIDStore(response);
		    }
		} catch (Exception ex) {
			ex.printStackTrace();
			EasyTracker.getInstance().setContext(this);
			Tracker myTracker = EasyTracker.getTracker();
			myTracker.sendException(ex.getMessage(), false);
		}
	}
	
    /**
     * Reads the body in chunks of up to 1024 characters with the platform default charset. Returns
     * an empty string when the status is not 200 or any IOException occurs, so callers never
     * receive null.
     */
    private String DownloadNumbers(String URL) {
		int BUFFER_SIZE = 1024;
        InputStream in = null;
        String result = "";
        try {
        	in = OpenHttpConnection(URL);
        	// OpenHttpConnection returns null for any status other than 200; the result then stays
        	// empty.
        	if (in!=null) {
        		InputStreamReader isr=new InputStreamReader(in);
        		int charRead;
        		char[] inputBuffer= new char[BUFFER_SIZE];
        		try {
        			// read returns -1 at end of stream, which ends the loop; each chunk is copied
        			// by its real length.
        			while ((charRead=isr.read(inputBuffer))>0) {                
        				String readString = String.copyValueOf(inputBuffer,0,charRead);                    
        				result += readString;
        				inputBuffer= new char[BUFFER_SIZE];
        			}
                    in.close();
        		}catch(IOException e){
			      EasyTracker.getInstance().setContext(this);
			      Tracker myTracker = EasyTracker.getTracker();
			      myTracker.sendException(e.getMessage(), false);
        			e.printStackTrace();
        			// A failure mid-read drops the partial text, so handleResponse never parses a
        			// truncated reply.
        			result = "";
        		}    
        	}
        } catch (IOException e) {
		   EasyTracker.getInstance().setContext(this);
		   Tracker myTracker = EasyTracker.getTracker();
		   myTracker.sendException(e.getMessage(), false);
           e.printStackTrace();
           return ""; 
        }
        return result; 
	}
     
    /**
     * Returns the body stream only for HTTP 200 and null for other statuses. A non-HTTP URL or any
     * connection failure is reported to analytics and rethrown as IOException.
     */
    private InputStream OpenHttpConnection(String urlString) throws IOException {
        InputStream in = null;
        int response = -1;
                
        URL url = new URL(urlString); 
        URLConnection conn = url.openConnection();
                 
        if (!(conn instanceof HttpURLConnection))                     
            throw new IOException("Not an HTTP connection");
        try{
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setAllowUserInteraction(false);
            // Redirects are followed, so the status checked below is that of the final response.
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            httpConn.connect(); 
            response = httpConn.getResponseCode();                 
            if (response == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();                                 
            }                     
        } catch (Exception ex) {
            ex.printStackTrace();
            EasyTracker.getInstance().setContext(this);
            Tracker myTracker = EasyTracker.getTracker();
            myTracker.sendException(ex.getMessage(), false);
            throw new IOException("Error connecting"+ex.getMessage());            
        }
        return in;     
    }
    
	/**
	 * Each key is stored in a preferences file of the same name. For "read" it returns the stored
	 * int or defaultvalue; for "write" it stores defaultvalue and returns it; any other mode
	 * returns -1. Callers pass the literals "read" and "write".
	 */
	public int workPref(String wtype, String param, int defaultvalue) {
          int result = defaultvalue;
          if (wtype == "read") {
           SharedPreferences mPrefs = getSharedPreferences(param, Context.MODE_PRIVATE);
     	   result = mPrefs.getInt(param, defaultvalue);
          } else if (wtype == "write") {
           SharedPreferences mPrefs = getSharedPreferences(param, Context.MODE_PRIVATE);
    	   mPrefs.getInt(param,0);
   		   // commit writes synchronously, so the value is on disk before the method returns.
   		   mPrefs.edit().putInt(param, defaultvalue).commit();
   		   result = defaultvalue;
          } else {
           result = -1;
          }
          return result;
	}
	
	/**
	 * Same scheme as workPref for strings; an unknown mode returns "error".
	 */
	public String workPrefString(String wtype, String param, String defaultvalue) {
          String result = defaultvalue;
          if (wtype == "read") {
           SharedPreferences mPrefs = getSharedPreferences(param, Context.MODE_PRIVATE);
     	   result = mPrefs.getString(param, defaultvalue);
          } else if (wtype == "write") {
           SharedPreferences mPrefs = getSharedPreferences(param, Context.MODE_PRIVATE);
    	   mPrefs.getString(param,"");
   		   mPrefs.edit().putString(param, defaultvalue).commit();
   		   result = defaultvalue;
          } else {
           result = "error";
          }
          return result;
	}

	/**
	 * Deletes the old NC rows first, so the provider holds a single NC row whose NUMBER is the
	 * whole number text from the reply.
	 */
	private void updateNCStore(String response) {
		ContentValues values = new ContentValues();
		resetNCStore();
        values.put("NUMBER", response);
        values.put("PERSONAL", 0);
    	values.put("BLOCK_STATUS", "NC");
        getContentResolver().insert(MyUsers.User.CONTENT_URI, values);
	}
	
	/**
	 * Leaves rows of every other BLOCK_STATUS, including TCID and personal entries, untouched.
	 */
	private void resetNCStore() {
        getContentResolver().delete(MyUsers.User.CONTENT_URI,"BLOCK_STATUS = 'NC'",null);
	}
	
	/**
	 * Same replace-then-insert pattern as updateNCStore, for the single TCID row.
	 */
	private void updateTCIDStore(String response) {
		ContentValues values = new ContentValues();
		resetTCIDStore();
        values.put("NUMBER", response);
        values.put("PERSONAL", 0);
    	values.put("BLOCK_STATUS", "TCID");
        getContentResolver().insert(MyUsers.User.CONTENT_URI, values);
	}

	private void resetTCIDStore() {
        getContentResolver().delete(MyUsers.User.CONTENT_URI,"BLOCK_STATUS = 'TCID'",null);
	}
	
	/**
	 * The file is saved under the bare id, as "1234.png", while the URL adds the current country,
	 * for example "US-1234.png". Download and save failures are each reported to analytics
	 * separately.
	 */
	private void downloadTustLogo(String fileUrl) {
    	URL myFileUrl =null;          
    	Bitmap bmImg = null;
    	String filename = fileUrl;
    	fileUrl = "https://www.numbers-host.example/mobile/gs/tcid/"+csettings_country+"-"+fileUrl+".png";
        try {
             myFileUrl= new URL(fileUrl);
             HttpURLConnection conn= (HttpURLConnection)myFileUrl.openConnection();
             conn.setDoInput(true);
             conn.connect();
             InputStream is = conn.getInputStream();
             bmImg = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
    	   EasyTracker.getInstance().setContext(this);
    	   Tracker myTracker = EasyTracker.getTracker();
    	   myTracker.sendException(e.getMessage(), false);
           e.printStackTrace();
        }
        try {
            // MODE_WORLD_READABLE makes the saved file readable by other apps.
            FileOutputStream fos = super.openFileOutput(filename+".png", Context.MODE_WORLD_READABLE);
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bmImg.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch(Exception error){
    	   error.printStackTrace();
    	   EasyTracker.getInstance().setContext(this);
    	   Tracker myTracker = EasyTracker.getTracker();
    	   myTracker.sendException(error.getMessage(), false);
        }
        
	}

	/**
	 * Recomputes the country code only when the stored country differs from the last one
	 * processed, so repeated calls with an unchanged country do nothing. Both values come from
	 * preferences, so the caller must write csettings_country first.
	 */
	public void updateWorkingCountry(Context mc) {
		 String csettings_working_country = workPrefString("read", "csettings_working_country", "");
		 String csettings_country = workPrefString("read", "csettings_country", "WW");
		 if (!csettings_country.contentEquals(csettings_working_country)) {
        	// For country "US" this looks up a string resource named "US"; an unknown country
        	// yields "", which is still stored.
        	String countrycode = getResourceString(csettings_country, mc);
        	workPrefString("write", "csettings_working_country", csettings_country);
        	workPrefString("write", "csettings_countrycode", countrycode);
        	MainMenu.csettings_countrycode = countrycode;
		 }
	}
	
	/**
	 * Resolves a string resource by name in the app's package through the given Context.
	 */
	public static String getResourceString(String name, Context mc) {
	    int nameResourceID = mc.getResources().getIdentifier(name, "string", mc.getApplicationInfo().packageName);
	    // getIdentifier returns 0 when no resource of that name exists.
	    if (nameResourceID == 0)
	    {
	        return "";
	    } else {
		    return mc.getString(nameResourceID);
	    }
	}
	
}
