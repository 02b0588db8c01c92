/*
 * onCreate runs the billing request, updates the stored credit on success, and finishes without
 * showing a layout. The credit lives in a preferences file named after its own key, read and
 * written through workPref.
 */
package com.belberio.dpb;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.example.billing.BillingService;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Buys one premium lookup through the store's billing service. Paid: the credit that
 * goPremiumLookup reads and DialogPremiumReport spends goes up by one. Not paid: a toast says so.
 * The screen closes either way.
 */
public class BuyPlcIPT extends Activity {
	public static final boolean DEBUG = false;
	final String LOG_TAG = "nc_BuyPlcIPT";

	// The product sold here
	static final String PRODUCT = "premiumlookup";

	/**
	 * Holds the credit between the read and the write in onCreate.
	 */
	public int premiumcredit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomLanguage.updateLanguage(this);
		// lock portrait orientation unless the screen is extra large
		if (MainMenu.isXLargeScreen(getApplicationContext()) == false) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		if (BillingService.purchase(PRODUCT)) {
			// Read, add one, write back: a stored 2 becomes 3; with nothing stored it starts from
			// the default 0 and becomes 1.
			premiumcredit = workPref("read", "csettings_premiumReportCredit", 0);
			premiumcredit = premiumcredit + 1;
			workPref("write", "csettings_premiumReportCredit", premiumcredit);
		} else {
			Toast.makeText(getApplicationContext(), R.string.toast_buy_notbought, Toast.LENGTH_LONG).show();
		}
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	//Analytics
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Same per-key preferences files as SearchNumber and DialogPremiumReport. An unknown type
	 * returns -1.
	 */
	public int workPref(String type, String pref, int value) {
		if (type == "read") {
			SharedPreferences mPref = getSharedPreferences(pref, 0);
			// With read, the passed value is the default returned when the key is unset.
			value = mPref.getInt(pref, value);
		} else if (type == "write") {
			SharedPreferences mPref = getSharedPreferences(pref, 0);
			mPref.getInt(pref, 0);
			// commit writes at once, and the written value is returned.
			mPref.edit().putInt(pref, value).commit();
		} else {
			value = -1;
		}
		return value;
	}
}
