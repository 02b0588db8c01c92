/*
 * Handles phone-state broadcasts and, for a ringing call, decides whether to hand the call to
 * MainMenu for blocking. onReceive makes sure the shared CustomPhoneStateListener is registered,
 * reads the number and state from the extras, and loads the block preferences. A hidden number is
 * blocked only when settings_blockunknown is set. A visible number goes to NumberCop, which
 * normalises it with CleanNumber and looks it up in the MyUsers table. Both paths also need the
 * subscription to be "active". CleanNumber reads csettings_countrycode, so onReceive must load
 * that field before calling NumberCop. NumberCop also sets nc_alerting and tcid_alerting, which
 * onReceive then passes to MainMenu.ReadyToBlock.
 */
package com.belberio.dpb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.belberio.dpb.providers.MyUsers;

public class CustomBroadcastReceiver extends BroadcastReceiver
{
	final String LOG_TAG = "nc_CustomBroadcastReceiver";
	public static final boolean DEBUG = false;
	
	/**
	 * The field changes through the call: first the raw extra, then "null" if it was missing, then
	 * either the unknown label or the cleaned digits from NumberCop.
	 */
	public String number;
	public String csettings_subs;
	public String csettings_country;
	/**
	 * An empty value means no country code; CleanNumber then strips only a plain leading "+", "00"
	 * or "0".
	 */
	public String csettings_countrycode;
	// Preferences
	SharedPreferences mPrefs;
	public boolean settings_blockcalls;
	public boolean settings_blockspam;
	public boolean settings_blockunknown;
	// Number checking
	public boolean nc_alerting;
	/**
	 * Set only on NumberCop's blocking paths; its not-blocked paths leave both flags unchanged.
	 */
	public boolean tcid_alerting;
	// One listener for the process: listening again with it replaces its registration.
	static CustomPhoneStateListener customPhoneListener;
	@Override
	public void onReceive(Context context, Intent intent)
	{
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Created only once per process, so each later broadcast registers the same listener
		// again.
		if (customPhoneListener == null) customPhoneListener = new CustomPhoneStateListener();
		telephony.listen(customPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		
		Bundle bundle = intent.getExtras(); // Get the data bundle
		// A missing number is replaced by the string "null", so the branch below can test for a
		// hidden caller with a simple string comparison.
		number = bundle.getString("incoming_number"); // Retrieve the phone number
		if(number == null)
		{
			if(DEBUG)Log.d(LOG_TAG,"No incoming number showed.");
			number = "null";
		}
		// The state is one of RINGING, OFFHOOK or IDLE; only RINGING is acted on below.
		String callstatus = bundle.get(TelephonyManager.EXTRA_STATE).toString().trim();
		if (DEBUG)
			Log.d(LOG_TAG,"incoming call from Number: "+number+" type:"+callstatus);
		
		// Block numbers from preferences
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The defaults block listed calls and spam when no preference is stored, but allow hidden
		// numbers.
		settings_blockcalls = mPrefs.getBoolean("settings_blockcalls", true); 
		settings_blockspam = mPrefs.getBoolean("settings_blockspam", true); 
		settings_blockunknown = mPrefs.getBoolean("settings_blockunknown", false); 
		// Each custom setting is kept in its own preferences file named after its key; the
		// subscription counts as "active" unless another value is stored.
		csettings_subs = context.getSharedPreferences("csettings_subs", Context.MODE_PRIVATE).getString("csettings_subs", "active");
		csettings_country = context.getSharedPreferences("csettings_country", Context.MODE_PRIVATE).getString("csettings_country", "WW");
		csettings_countrycode = context.getSharedPreferences("csettings_countrycode", Context.MODE_PRIVATE).getString("csettings_countrycode","");

		if(number.contentEquals("null"))
		{ // Unknown numbers
			if(callstatus.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) 
			{	
				// Both conditions must hold; otherwise a hidden caller rings through without any
				// action.
				if(settings_blockunknown == true && csettings_subs.contentEquals("active"))
				{	// Unknown #, don't alert and don't display TCID
					// The localised unknown label is what MainMenu receives as the number.
					number = context.getString(R.string.label_unknown);
					nc_alerting = false;
					
					// Type 0 is the call type; NumberCop also stores 0 as the last type for calls.
					MainMenu.ReadyToBlock(number, 0, nc_alerting, false);
					
					// NEW_TASK is needed to start an activity from a receiver's context, and
					// REORDER_TO_FRONT brings an existing MainMenu forward.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					// setClass retargets the broadcast intent itself, so its extras such as the
					// incoming number and state travel along to MainMenu.
					Intent tackIntent = intent.setClass(context, com.belberio.dpb.MainMenu.class);
					context.startActivity(tackIntent);
				}	
			}
		}	
		else
		{
			if(callstatus.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING))
			{
				// Either setting is enough to run the list lookup.
				if(settings_blockcalls || settings_blockspam)
				{
					// NumberCop runs before the subscription test, so it stores the last number
					// and type even when the subscription is not active.
					if(NumberCop(context, number, 0) == true && csettings_subs.contentEquals("active"))
					{
						MainMenu.ReadyToBlock(number, 0, nc_alerting, tcid_alerting);

						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						Intent tackIntent = intent.setClass(context, com.belberio.dpb.MainMenu.class);
						context.startActivity(tackIntent);
					}
				}
				
			}
		}	
	}


	/**
	 * Looks up the cleaned number in this order: block status, TCID list, unblock status, NC list.
	 * The first match decides, so a number on both the block and the unblock lists is blocked. It
	 * returns true to block, and on a true result it also sets the two alert flags.
	 */
	public boolean NumberCop(Context context, String innumber, int type) 
	{
		// Overwrites the number field, so after this call onReceive passes the cleaned digits to
		// MainMenu.
		number = CleanNumber(innumber,type);
		
	    SharedPreferences lmPref = context.getSharedPreferences("csettings_lastNumber", Context.MODE_PRIVATE); 
	    // commit writes synchronously, so the value is stored before the lookups run.
	    lmPref.edit().putString("csettings_lastNumber", number).commit();
	    context.getSharedPreferences("csettings_lastType", Context.MODE_PRIVATE).edit().putInt("csettings_lastType", 0).commit();
	    
		// Check if this is in general block list
		
		Cursor p = context.getContentResolver().query(MyUsers.User.CONTENT_URI, new String[] { "NUMBER" }, "NUMBER = '" + number + "' AND BLOCK_STATUS = '" + context.getString(R.string.label_blockstat_block)+"'", null, null);
		
		// Exact match on NUMBER, with the status taken from the localised block label.
		if(p.getCount() > 0) 
		{ // BLOCKED NUMBER STANDARD
			p.close();

			if(DEBUG)Log.d(LOG_TAG,"This number is on the general blocked list.");	
			nc_alerting = false;
			tcid_alerting = false;
			return true;
		}
		else
		{ 
			p.close();
			
			// Check if on TCID LIST
			
			Cursor id = context.getContentResolver().query(MyUsers.User.CONTENT_URI, new String[] { "NUMBER" }, "NUMBER LIKE '%," + number + "=%' AND BLOCK_STATUS = 'TCID'", null, null);
			
			// The pattern matches a ",number=" entry inside a stored list; for 5551234 it matches
			// a row containing ",5551234=" but not ",15551234=", because the comma must come right
			// before the number.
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
				
			    Cursor pno = context.getContentResolver().query(MyUsers.User.CONTENT_URI, new String[] { "NUMBER" }, "NUMBER = '" + number + "' AND BLOCK_STATUS = '" + context.getString(R.string.label_blockstat_unblock)+"'", null, null);
			    // A number with the unblock status returns false before the NC check, leaving both
			    // alert flags as they were.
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
					// Same list pattern as the TCID lookup, but for rows with the NC status; a
					// match blocks the call and marks it for an NC alert.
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
						// No list matched, so the call is not blocked.
						return false;
					}
				}
			}
		}
	}
	
	/**
	 * Removes at most one leading prefix, chosen by csettings_countrycode, then strips every
	 * non-digit. With code "1", "+1 (555) 0100" becomes "5550100"; with no code, "0044 20" keeps
	 * the country code and becomes "4420".
	 */
	public String CleanNumber(String numberin, int type)
	{
		String numberout = numberin;

		// A non-empty country code selects one of the two prefix tables below.
		if(csettings_countrycode.length() > 0)
		{
			// Country code 1
			if(csettings_countrycode.contentEquals("1"))
			{
				// Number begins with +1
				if(numberout.startsWith("+"+csettings_countrycode))
				{
					// Skips the "+" plus the code digits, so "+1555" becomes "555".
					numberout = numberout.substring(csettings_countrycode.length()+1); 
				}
				else
				{ // Number begins with 1 #
					// For code 1 a bare leading 1 is also dropped, so "15550100" becomes
					// "5550100".
					if(numberout.startsWith(""+csettings_countrycode))
					{
						numberout = numberout.substring(csettings_countrycode.length()); 
					}
					else
					{ // Number begins with 001 #
						if(numberout.startsWith("001"))
						{
							// "001" is tested before "00"; otherwise "0015550100" would become
							// "15550100" instead of "5550100".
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
										// With no recognised prefix, only the non-digits are
										// removed.
										numberout = numberout.replaceAll("[^0-9]", "");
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
					// With code "44", "+44..." loses three characters.
					numberout = numberout.substring(csettings_countrycode.length()+1);
				}	
				else
				{ // Number begins with 00****#
					if(numberout.startsWith("00"+csettings_countrycode))
					{
						// With code "44", "0044..." loses four characters: the two zeros plus the
						// code.
						numberout = numberout.substring(csettings_countrycode.length()+2); 
					}
					else
					{ // Number begins with 00#
						if(numberout.startsWith("00"))
						{
							// A "00" followed by a different country code loses only the zeros, so
							// that other code's digits stay in the number.
							numberout = numberout.substring(2); 
						}
						else
						{ // Number begins with 0#
							if(numberout.startsWith("0"))
							{
								// A single leading 0 is removed.
								numberout = numberout.substring(1);
							}
							else
							{ // Number begins with +#
								if(numberout.startsWith("+"))
								{
									// A "+" before a different country code is removed, but that
									// code's digits stay.
									numberout = numberout.substring(1);
								}
								else
								{ // No changes, strip all non-numeric characters and return
									// With no recognised prefix, only the non-digits are removed.
									numberout = numberout.replaceAll("[^0-9]", "");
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
				// Without a country code, even "+44..." keeps its 44 and becomes "44...".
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
						return numberout;		
					}
				}
			}
		}
		// After one prefix has been removed, any spaces, dashes or brackets left are stripped as
		// well.
		numberout = numberout.replaceAll("[^0-9]", "");
		if (DEBUG)Log.d(LOG_TAG,"New number:" + numberout);
		
		return numberout;
	}
}
