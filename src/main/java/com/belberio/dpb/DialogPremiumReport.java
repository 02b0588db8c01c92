/*
 * Orders a premium report for a number held in preferences and sends it to a server along with the
 * user's email. The constructor loads the number, country, type and credit from per-key preference
 * files and shows "country-number" as the order text. On order, onClick checks the email with
 * isEmailValid and checks the network state. It then runs goOrderPremiumReport on AsyncTask's
 * serial executor and hands the result back through a Handler, where a success lowers the stored
 * credit by one. workPref and workPrefString are the read/write helpers for these int and String
 * settings.
 */
package com.belberio.dpb;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DialogPremiumReport extends Dialog implements android.view.View.OnClickListener 
{
	final String LOG_TAG = "nc_DialogPremiumLookup";
	public static final boolean DEBUG = false;

	  Button orderButton;
	  EditText userEmailField;
	  TextView message;
	  /**
	   * These four fields are filled once in the constructor. Because they are public and are read
	   * again when the order runs, a change made after construction goes into the request.
	   */
	  public String premiumnumber;
	  public String premiumcountry;
	  public int premiumtype;
	  public int premiumcredit;

	  public DialogPremiumReport(Context context) 
	  {
	    super(context);
		// Each default applies when its key was never written: an empty number, country WW, type 0
		// and credit 0.
		premiumnumber = workPrefString("read", "csettings_premiumReportNumber", "");
		premiumcountry = workPrefString("read", "csettings_country", "WW");
		premiumtype = workPref("read", "csettings_premiumReportType", 0);
		premiumcredit = workPref("read", "csettings_premiumReportCredit", 0);
		
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    setContentView(R.layout.dialog_premiumlookup_order);
	    orderButton = (Button)findViewById(R.id.order);
	    orderButton.setOnClickListener(this);
	    userEmailField = (EditText)findViewById(R.id.dialogedittext);
	    // Message
	    String ordermessage = premiumcountry + "-" + premiumnumber;
	    message = (TextView)findViewById(R.id.dialogtextviewmsg);
	    message.setText(ordermessage);
	  }

	  @Override
	  public void onClick(View v) 
	  {
	    if(v == orderButton)
	    {
	    	String userEmail = userEmailField.getText().toString();
	    	// Validate
			if(isEmailValid(userEmail))
			{
		    	ConnectivityManager connMgr = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) 
				{
					// go
			    	final String csettings_regid = workPrefString("read", "csettings_regid", "REGID0");
			    	final String email = userEmail;
			    	// The Handler is created here, on the thread running onClick (the UI thread).
			    	// Runnables posted from the worker therefore run on that thread, which is
			    	// where the toast and the preference write happen.
			    	final Handler mainthread = new Handler();
			    	// The order is sent from the serial worker, as it may not run on the main
			    	// thread. Only an order that reached the server is confirmed and spends a credit.
			    	AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			    		public void run() {
			    			final boolean ordered = goOrderPremiumReport(premiumnumber, premiumcountry, premiumtype, csettings_regid, email);
			    			mainthread.post(new Runnable() {
			    				public void run() {
			    					if (ordered) {
			    						Toast.makeText(getContext(), R.string.premium_report_confirmation, Toast.LENGTH_LONG).show();
			    						// Write new Premium Report Credit value
			    						premiumcredit = premiumcredit - 1;
			    						workPref("write", "csettings_premiumReportCredit", premiumcredit);
			    					} else
			    						Toast.makeText(getContext(), R.string.error_no_connection, Toast.LENGTH_SHORT).show();
			    				}
			    			});
			    		}
			    	});
				}
				else
					Toast.makeText(getContext(), R.string.error_no_internet, Toast.LENGTH_SHORT).show();
				// The dialog closes as soon as the order is queued or the no-internet toast is
				// shown, so the result toast appears after it is gone, still using the dialog's
				// context. An invalid email skips this, which keeps the dialog open so the field
				// can be corrected.
				dismiss();
			}
			else
				Toast.makeText(getContext(), R.string.error_enter_email, Toast.LENGTH_SHORT).show();
	    	}	  
	    }
	  
		/**
		 * Posts the order as a form body. Any IOException is reported to analytics and swallowed;
		 * the result tells whether the server answered.
		 */
		public boolean goOrderPremiumReport(String number, String country, int type, String regid, String email)
		{
			// The fields are joined in this fixed order into one form body; type is an int and
			// goes in as its decimal text.
			String data = "client=SUBS201306"
						+ "&regid=" + regid 
						+ "&country=" + country 
						+ "&number=" + number
						+ "&type=" + type
						+ "&email=" + email;
				
			// Send the request
			try
			{
				URL url = new URL("https://api.reports.example/mobile/gs/premiumreport2.php");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Output has to be enabled before getOutputStream so the connection can carry a
				// request body; the method is then set explicitly to POST.
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				conn.setRequestMethod("POST");
				OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
				// Send string data.
				wr.write(data);
				wr.flush();
				wr.close();
				// Get the response.
				InputStreamReader isr = new InputStreamReader(conn.getInputStream());
				BufferedReader rd = new BufferedReader(isr);
				String line;
				StringBuilder sb = new StringBuilder();
				while ((line = rd.readLine()) != null)
				{
					sb.append(line + "\n");
				}
				isr.close();
				rd.close();
				return true;
			}
			catch (IOException e)
			{
				// The tracker needs its context set before getTracker is called. The false
				// argument sends the exception as non-fatal.
				EasyTracker.getInstance().setContext(getContext());
				Tracker myTracker = EasyTracker.getTracker();
				myTracker.sendException(e.getMessage(), false);
				e.printStackTrace();
				return false;
			}
		}

		  
	  public static boolean isEmailValid(String email)
		{
			boolean isValid = false;
			String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
			CharSequence inputStr = email;
			Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(inputStr);
			if (matcher.matches())
			{
				isValid = true;
			}
			return isValid;
		}

	  /**
	   * Uses the same per-key file scheme as workPrefString. Reading csettings_premiumReportCredit
	   * opens the file of that name and reads that same key, so the credit written after an order
	   * is what the next dialog loads.
	   */
	  public int workPref(String type, String pref, int value)
	  {
		int result = -1;
		if(type == "read")
		{
			SharedPreferences mPref = getContext().getSharedPreferences(pref, Context.MODE_PRIVATE);
			result = mPref.getInt(pref, value);
		}
		else if(type == "write")
		{
			SharedPreferences mPref = getContext().getSharedPreferences(pref, Context.MODE_PRIVATE);
			mPref.getInt(pref, 0);
			mPref.edit().putInt(pref, value).commit();
			result = value;
		}		
		return result;
	  }
	  
	  /**
	   * String version of workPref, using the same per-key preferences file. "read" falls back to
	   * the given value, and "write" stores it and returns it.
	   */
	  public String workPrefString(String type, String pref, String value)
	  {
		// "error" is returned only when type is neither "read" nor "write".
		String result = "error";
		if(type == "read")
		{
			SharedPreferences mPref = getContext().getSharedPreferences(pref, Context.MODE_PRIVATE);
			result = mPref.getString(pref, value);
		}
		else if(type == "write")
		{
			SharedPreferences mPref = getContext().getSharedPreferences(pref, Context.MODE_PRIVATE);
			mPref.getString(pref, "");
			mPref.edit().putString(pref, value).commit();
			result = value;
		}		
		return result;
	  }
}
