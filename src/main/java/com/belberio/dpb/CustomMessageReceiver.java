package com.belberio.dpb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.util.Log;

import com.belberio.dpb.providers.MyUsers;

/**
 * Handles incoming SMS. Applies the same list checks as calls and may abort the broadcast so the
 * message is not delivered further.
 */
public class CustomMessageReceiver extends BroadcastReceiver
{
	final String LOG_TAG = "nc_CustomMessageReceiver";
	public static final boolean DEBUG = false;
	// Preferences
	public SharedPreferences mPrefs;
	public boolean settings_blocktxtmsg;
	public boolean settings_blockspam;
	public boolean settings_removetxt;
	public boolean settings_blockbomb;
	
	public String number;
	public String msgtext;
	public String csettings_subs;
	public String csettings_country;
	public String csettings_countrycode;
	public String csettings_lastmsgtext;
	
	// Number checking
	public boolean nc_alerting;
	public boolean tcid_alerting;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
	    //---get the SMS message passed in---
	    Object[] pdus = (Object[]) intent.getExtras().get("pdus");
	    // Only the first PDU is examined
	    SmsMessage message = SmsMessage.createFromPdu((byte[]) pdus[0]);
	 
	    number = message.getOriginatingAddress();
	    
	    // Message text, compared against the last one for repeated messages
	    msgtext = message.getMessageBody();
	    
	    // Block numbers from preferences
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		settings_blocktxtmsg = mPrefs.getBoolean("settings_blocktxtmsg", true); 
		settings_blockspam = mPrefs.getBoolean("settings_blockspam", true); 
		settings_removetxt = mPrefs.getBoolean("settings_removetxt", false); 
		settings_blockbomb = mPrefs.getBoolean("settings_blockbomb", false); 
		
		csettings_subs = context.getSharedPreferences("csettings_subs", Context.MODE_PRIVATE).getString("csettings_subs", "active");
		csettings_country = context.getSharedPreferences("csettings_country", Context.MODE_PRIVATE).getString("csettings_country", "WW");
		csettings_countrycode = context.getSharedPreferences("csettings_countrycode", Context.MODE_PRIVATE).getString("csettings_countrycode","");
		
		// Any of the three options turns checking on.
		if(settings_blocktxtmsg || settings_blockspam || settings_blockbomb)
		{
			// Type 1 marks a text message; NumberCop also stores it as the last type.
			if(NumberCop(context, number,1) == true && csettings_subs.contentEquals("active"))
			{
				
				// TCID
				MainMenu.ReadyToBlock(number, 1, nc_alerting, tcid_alerting);
				
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				Intent tackIntent = intent.setClass(context, MainMenu.class);
				context.startActivity(tackIntent);
				
				// abortBroadcast only affects an ordered broadcast; it stops receivers of lower
				// priority from getting the message. TCID matches are never aborted, so they still
				// reach the inbox.
				if(settings_removetxt)
				{
					// Block SMS Now to not get into text box
					if(tcid_alerting == false)
					{
						this.abortBroadcast();
						if(DEBUG)Log.d(LOG_TAG,"~  !!!  ~  Message has been aborted  ~  !!!  ~");
					}
				}
				else
				{
					// The repeat check runs only when removal is off, since with removal on the
					// message was already aborted unless it was TCID.
					if(settings_blockbomb)
					{
						csettings_lastmsgtext = context.getSharedPreferences("csettings_lastmsgtext", Context.MODE_PRIVATE).getString("csettings_lastmsgtext", "");
						// A repeat means non-empty text equal, ignoring case, to the last saved
						// text; e.g. "Hi" followed by "hi" is aborted.
						if(msgtext.length() > 0 && csettings_lastmsgtext.equalsIgnoreCase(msgtext) && csettings_subs.contentEquals("active") && tcid_alerting == false)
						{
							this.abortBroadcast();
						}
						// Save last message text
						context.getSharedPreferences("csettings_lastmsgtext", Context.MODE_PRIVATE).edit().putString("csettings_lastmsgtext", msgtext).commit();
					}
				}
			}
			else
			{
				// Numbers that are not blocked still go through the repeat check.
				if(settings_blockbomb)
				{
					csettings_lastmsgtext = context.getSharedPreferences("csettings_lastmsgtext", Context.MODE_PRIVATE).getString("csettings_lastmsgtext", "");
					if(msgtext.length() > 0 && csettings_lastmsgtext.equalsIgnoreCase(msgtext) && csettings_subs.contentEquals("active") && tcid_alerting == false)
					{
						this.abortBroadcast();
					}
					// Save last message text
					context.getSharedPreferences("csettings_lastmsgtext", Context.MODE_PRIVATE).edit().putString("csettings_lastmsgtext", msgtext).commit();
				}
			}
		}
	}
	
	/**
	 * Same decision order as the call receiver, but records the last type as 1.
	 */
	public boolean NumberCop(Context context, String innumber, int type) {
		number = CleanNumber(innumber,type);
		
		
	    SharedPreferences lmPref = context.getSharedPreferences("csettings_lastNumber", Context.MODE_PRIVATE); 
	    lmPref.edit().putString("csettings_lastNumber", number).commit();
	    context.getSharedPreferences("csettings_lastType", Context.MODE_PRIVATE).edit().putInt("csettings_lastType", 1).commit();
		// Check if this is in general block list
	    Cursor p = context.getContentResolver().query(MyUsers.User.CONTENT_URI, new String[] { "NUMBER" }, "NUMBER = '" + number + "' AND BLOCK_STATUS = '" +context.getString(R.string.label_blockstat_block)+"'", null, null);
	    if(p.getCount() > 0) 
		{ // BLOCKED NUMBER STANDARD
	    	p.close();
			if(DEBUG)Log.d(LOG_TAG,"This number is on the general blocked list.");			
			nc_alerting = false;
			tcid_alerting = false;
			return true;
		}
		else
		{ // NOT ON GENERAL BLOCK LIST
			p.close();
		
			// Check if on TCID LIST
			Cursor id = context.getContentResolver().query(MyUsers.User.CONTENT_URI, new String[] { "NUMBER" }, "NUMBER LIKE '%," + number + "=%' AND BLOCK_STATUS = 'TCID'", null, null);
	
			if(id.getCount() > 0) 
			{ // ON TCID LIST ONLY
				id.close();

				if(DEBUG)Log.d(LOG_TAG,"**** This number is on a TCID list ****");
				nc_alerting = false;
				tcid_alerting = true;
				
				return true;
			}
			else
			{ // NOT ON TCID LIST
				id.close();
				
				// Check if this is in general Auth list
			    Cursor pno = context.getContentResolver().query(MyUsers.User.CONTENT_URI, new String[] { "NUMBER" }, "NUMBER = '" + number + "' AND BLOCK_STATUS = '" +context.getString(R.string.label_blockstat_unblock)+"'", null, null);
			    if(pno.getCount() > 0) 
				{ // AUTH NUMBER STANDARD
			    	pno.close();
					if(DEBUG)Log.d(LOG_TAG,"number is on the general Authorized list, do not block.");
					return false;
				}
				else
				{ // NOT ON GENERAL AUTH LIST
					pno.close();
					
					// Check if on NC LIST	
					Cursor nc = context.getContentResolver().query(MyUsers.User.CONTENT_URI, new String[] { "NUMBER" }, "NUMBER LIKE '%," + number + "=%' AND BLOCK_STATUS = 'NC'", null, null);
					if(nc.getCount() > 0) 
					{ // ON NC LIST
						nc.close();
						if(DEBUG)Log.d(LOG_TAG,"**** Alert this as a new contact because it was in the NC ****");
						nc_alerting = true;
						tcid_alerting = false;
						return true; 
					}
					else
					{ // NOT ON NC LIST
						nc.close();
						if(DEBUG)Log.d(LOG_TAG,"This number is not on any list, hang up and don't alert.");
						return false;
					}
				}
			}
		}
	}
	
	/**
	 * Same prefix rules as CustomBroadcastReceiver.CleanNumber. Both feed the same list lookups,
	 * so a change here must be mirrored there or calls and texts from one number will stop
	 * matching the same rows.
	 */
	public String CleanNumber(String numberin, int type)
	{
		String numberout = numberin;
		if (DEBUG)Log.d(LOG_TAG,"Number In: " + numberout);
		// With no country code, only "+", "00" or "0" prefixes are stripped.
		if(csettings_countrycode.length() > 0)
		{
			// Country code 1
			if(csettings_countrycode.contentEquals("1"))
			{
				// Number begins with +1
				if(numberout.startsWith("+"+csettings_countrycode))
				{
					numberout = numberout.substring(csettings_countrycode.length()+1); 
				}
				else
				{ // Number begins with 1 #
					if(numberout.startsWith(""+csettings_countrycode))
					{
						numberout = numberout.substring(csettings_countrycode.length()); 
					}
					else
					{ // Number begins with 001 #
						if(numberout.startsWith("001"))
						{
							numberout = numberout.substring(3); 
						}
						else
						{ // Number begins with 00 #
							if(numberout.startsWith("00"))
							{
								numberout = numberout.substring(2); 
							}
							else
							{ // Number begins with 0
								if(numberout.startsWith("0"))
								{
									numberout = numberout.substring(1);
								}
								else
								{ // Number begins with +
									if(numberout.startsWith("+"))
									{
										numberout = numberout.substring(1);
									}
									else
									{ // No changes, strip all non-numeric characters and return
										numberout = numberout.replaceAll("[^0-9]", "");
										if (DEBUG)Log.d(LOG_TAG,"New number:" + numberout);
										return numberout;		
									}
								}
							}
						}
					}
				}
			}
			else
			{ // Other country codes
				// Number begins with +****#
				if(numberout.startsWith("+"+csettings_countrycode))
				{
					numberout = numberout.substring(csettings_countrycode.length()+1);
				}	
				else
				{ // Number begins with 00****#
					if(numberout.startsWith("00"+csettings_countrycode))
					{
						numberout = numberout.substring(csettings_countrycode.length()+2); 
					}
					else
					{ // Number begins with 00#
						if(numberout.startsWith("00"))
						{
							numberout = numberout.substring(2); 
						}
						else
						{ // Number begins with 0#
							if(numberout.startsWith("0"))
							{
								numberout = numberout.substring(1);
							}
							else
							{ // Number begins with +#
								if(numberout.startsWith("+"))
								{
									numberout = numberout.substring(1);
								}
								else
								{ // No changes, strip all non-numeric characters and return
									numberout = numberout.replaceAll("[^0-9]", "");
									if (DEBUG)Log.d(LOG_TAG,"New number:" + numberout);
									return numberout;		
								}
							}
						}
					}
				}
			}	
		}
		else
		{ // No country code set.
			// Number begins with +#, only remove the +
			if(numberout.startsWith("+"))
			{
				numberout = numberout.substring(1); 
			}
			else
			{ 
				// Number begins with 00#, only remove the zeros
				if(numberout.startsWith("00"))
				{
					numberout = numberout.substring(2); 
				}
				else
				{ 
					// Number begins with 0#, only remove the 0
					if(numberout.startsWith("0"))
					{
						numberout = numberout.substring(1); 
					}
					else
					{ 
						// Just strip all non-numeric characters and return
						if(DEBUG)Log.d(LOG_TAG,"No changes to number were made checkpoint 2");
						numberout = numberout.replaceAll("[^0-9]", "");
						if (DEBUG)Log.d(LOG_TAG,"New number:" + numberout);
						return numberout;		
					}
				}
			}
		}
		numberout = numberout.replaceAll("[^0-9]", "");
		if (DEBUG)Log.d(LOG_TAG,"New number:" + numberout);
		
		return numberout;
	}

}
