/*
 * onCreate does all the work and never sets a layout: it asks the billing service for the product
 * and acts on the boolean reply. On success it reads the registration id and country, starts a
 * thread that posts them to the server, and raises MainMenu's static manualupdate flag for the
 * main screen. The screen finishes at once, without waiting for the thread.
 */
package com.belberio.dpb;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.example.billing.BillingService;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Buys the subscription through the store's billing service. Paid: the server is told in the
 * background (IPT, the product as the extension) and the next main-screen start updates the
 * status. Not paid: a toast says so. The screen closes either way.
 */
public class BuyNowIPT extends Activity {
	public static final boolean DEBUG = false;
	final String LOG_TAG = "nc_BuyNowIPT";

	// The product sold here, also sent to the server as the IPT extension
	static final String PRODUCT = "subscription";

	String csettings_regid;
	String csettings_country;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomLanguage.updateLanguage(this);
		// lock portrait orientation unless the screen is extra large
		if (MainMenu.isXLargeScreen(getApplicationContext()) == false) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		if (BillingService.purchase(PRODUCT)) {
			// Both fields are filled before the thread starts, because sendIPT reads them from
			// that thread.
			csettings_regid = getSharedPreferences("csettings_regid", 0).getString("csettings_regid", "REGID0");
			csettings_country = getSharedPreferences("csettings_country", 0).getString("csettings_country", "WW");

			// Tell the server in the background
			Thread ipt = new Thread() {
				public void run() {
					sendIPT(csettings_regid, PRODUCT);
				}
			};
			// The POST runs off the main thread, where Android does not allow network calls; it
			// may still be running after finish().
			ipt.start();

			// The next start of the main screen runs an update, which picks up the new status
			MainMenu.manualupdate = true;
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
	 * Same request as the share screens' sendIPT: a form POST of client, regid, extension and
	 * country to google_ipt.php. The reply is not used.
	 */
	public void sendIPT(String regid, String extension) {
		// For regid R1 and country DE this is
		// client=SUBS201306&regid=R1&extension=subscription&country=DE.
		String parameters = "client=SUBS201306&regid=" + regid + "&extension=" + extension + "&country=" + csettings_country;
		try {
			URL url = new URL("https://www.reporter.example/mobile/gs/google_ipt.php");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestMethod("POST");
			OutputStreamWriter request = new OutputStreamWriter(connection.getOutputStream());
			request.write(parameters);
			request.flush();
			request.close();
			// Asking for the reply stream makes the connection complete the exchange; the reply
			// itself is discarded.
			connection.getInputStream().close();
		} catch (IOException e) {
			e.printStackTrace();
			EasyTracker.getInstance().setContext(this);
			Tracker myTracker = EasyTracker.getTracker();
			myTracker.sendException(e.getMessage(), false);
		}
	}
}
