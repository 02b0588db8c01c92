/*
 * Call-state listener that CustomBroadcastReceiver registers; its empty callback ignores every
 * state change.
 */
package com.belberio.dpb;

import android.telephony.PhoneStateListener;

public class CustomPhoneStateListener extends PhoneStateListener
{
	final String LOG_TAG = "nc_CustomPhoneStateListener";
	public static final boolean DEBUG = false;
	@Override
	public void onCallStateChanged(int state, String incomingNumber)
	{
	}
	
	
	
	
}
