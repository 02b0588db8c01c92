/*
 * The app's settings screen, built on the platform's PreferenceActivity: it inflates the
 * preference XML and attaches a click listener to each preference key. Most listeners start
 * another activity of the package, show a dialog, or write a value to SharedPreferences. The
 * backup, block-bomb and block-unknown settings share one pattern: read the stored registration
 * id, clear the setting, then check registration, network and the number returned by
 * MainMenu.getSubscription before showing a dialog or setting it back to true. Region and language
 * picks set a static flag and start a fresh copy of this activity, whose onStart shows the
 * matching dialog and clears the flag. EasyTracker records button presses, exceptions and the
 * activity start and stop.
 */
package com.belberio.dpb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

/**
 * Holds no settings of its own beyond the share counter; stored values live in the default
 * SharedPreferences and in private files named after each key.
 */
public class Preferences extends PreferenceActivity {

	final String LOG_TAG = "nc_Preferences";

	public static final boolean DEBUG = false;

	/**
	 * These flags are static, so they carry over from the instance that is clicked to the new
	 * instance it starts. They are set in the region and language listeners and cleared only by
	 * the two dialog-showing methods.
	 */
	static boolean confirmlanguage = false;
	static boolean confirmcountry = false;

	/**
	 * Filled by share() from the private file "csettings_fbpostDone". It is 0 when that file has
	 * never been written.
	 */
	public int csettings_fbpostDone;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CustomLanguage.updateLanguage(this); // make sure we use correct
												// language resources

		if (!MainMenu.isXLargeScreen(getApplicationContext()))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The preference list is inflated before the custom layout is set. PreferenceActivity
		// needs that layout to contain a ListView with the framework list id, and the lookups
		// below need the actionbar_home button in it.
		addPreferencesFromResource(R.xml.preferences);
		setContentView(R.layout.preferencesinlayout);

		// Set background to white
		getListView().setBackgroundColor(Color.WHITE);
		getListView().setCacheColorHint(Color.TRANSPARENT); // needed to enable transparent
											// selector

		Button HomeButton = (Button) findViewById(R.id.actionbar_home);
		// Finishing returns to whatever activity started this one, which may be another
		// Preferences instance after a region or language pick.
		HomeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// set sharepref for contact numbers
		Preference settings_editnumbers = findPreference("settings_editnumbers");
		// The int 1 is written under key "csettings_editnumbers" in a private file of the same
		// name. It is written right after EditNumbers is started, so it records the click, not any
		// edit made there.
		settings_editnumbers
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent i = new Intent();
						i.setClass(getApplicationContext(), EditNumbers.class);
						startActivity(i);
						SharedPreferences csettings_editnumbers = Preferences.this
								.getSharedPreferences("csettings_editnumbers",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor prefs_edit = csettings_editnumbers
								.edit();
						prefs_edit.putInt("csettings_editnumbers", 1);
						prefs_edit.commit();
						return true;
					}
				});

		// facebook report
		Preference settings_facebookreport = findPreference("settings_facebookreport");
		settings_facebookreport
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						// The stored value defaults to true when the key has never been written,
						// so a fresh install counts as enabled and launches FacebookConnect.
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(getBaseContext());
						boolean currentsetting = prefs.getBoolean(
								"settings_facebookreport", true);

						if (currentsetting) {

							Intent i = new Intent();
							i.setClassName("com.belberio.dpb",
									"com.belberio.dpb.FacebookConnect");
							startActivity(i);

							EasyTracker.getInstance().setContext(
									getApplicationContext());
							// The event is sent only when the setting is true, together with the
							// activity launch.
							EasyTracker.getTracker().sendEvent("ui_action",
									"button_press", "settings_facebookconnect",
									null);

						}
						return true;
					}
				});

		// Google report
		Preference settings_googlereport = findPreference("settings_googlereport");
		settings_googlereport
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(getBaseContext());
						// Same flow as the previous listener, with its own key, GoogleConnect as
						// the target and its own event label.
						boolean currentsetting = prefs.getBoolean(
								"settings_googlereport", true);

						if (currentsetting) {

							Intent i = new Intent();
							i.setClassName("com.belberio.dpb",
									"com.belberio.dpb.GoogleConnect");
							startActivity(i);

							EasyTracker.getInstance().setContext(
									getApplicationContext());
							EasyTracker.getTracker().sendEvent("ui_action",
									"button_press", "settings_googleconnect",
									null);

						}
						return true;
					}
				});

		// Subscription settings START
		// update subscription settings
		Preference settings_updatesubs = findPreference("settings_updatesubs");
		settings_updatesubs
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						// getActiveNetworkInfo returns null when no network is active, so the null
						// test must come before isConnected.
						ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo = connMgr
								.getActiveNetworkInfo();

						if (networkInfo != null && networkInfo.isConnected()) {

							Toast.makeText(getBaseContext(),
									R.string.toast_manualupdate_wait,
									Toast.LENGTH_LONG).show();

							// Nothing here performs the update. It only sets the static
							// MainMenu.manualupdate flag and closes this screen; offline, the
							// screen stays open with an error toast.
							MainMenu.manualupdate = true;
							Preferences.this.finish();

						} else {
							Toast.makeText(getApplicationContext(),
									R.string.error_no_internet,
									Toast.LENGTH_SHORT).show();
						}
						return true;
					}
				});

		// buy subscription settings - if don't have subs only
		Preference settings_purchasesubs = findPreference("settings_purchasesubs");
		settings_purchasesubs
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo = connMgr
								.getActiveNetworkInfo();

						if (networkInfo != null && networkInfo.isConnected()) {

							Toast.makeText(getBaseContext(),
									R.string.toast_manualupdate_wait,
									Toast.LENGTH_LONG).show();

							// The default "REGID0" is exactly 6 characters, so an id that was
							// never saved fails the length > 6 test below and counts as
							// unregistered.
							final SharedPreferences csettings_regid = getSharedPreferences(
									"csettings_regid", Context.MODE_PRIVATE);
							String regidSaved = csettings_regid.getString(
									"csettings_regid", "REGID0");

							boolean subsAvail = false;
							SharedPreferences subscription = getSharedPreferences(
									"csettings_subs", Context.MODE_PRIVATE);
							// A missing value defaults to "active", so only the stored text
							// "sexpired" (any case) skips the registration check.
							String subscriptionText = subscription.getString(
									"csettings_subs", "active");
							if (subscriptionText
									.equalsIgnoreCase("sexpired")) { /*
																	 * Subscription
																	 * ended
																	 */

								subsAvail = false;

							} else {

								// A saved id longer than 6 characters marks a subscription as
								// available even when the queried code is empty. In that case
								// neither the popup nor the purchase screen appears; the user sees
								// only the wait toast.
								if (regidSaved.length() > 6) { /* Has registered */

									subsAvail = true;
									// Query subscription for the saved regid
									String acode = MainMenu
											.getSubscription(regidSaved);
									if (acode.length() > 0) {

										Preferences.this.showSubscriptionPopup(); // Just
																					// warn
																					// if
																					// have
																					// subs
																					// already
									}
								}
							}

							// This test reads the static MainMenu.csettings_regid field, not the
							// regidSaved value read from storage above.
							if (!subsAvail) { /*
											 * No subcription found - goto
											 * purchase screen
											 */

								if (MainMenu.csettings_regid.length() > 6) { /*
																			 * has
																			 * already
																			 * registered
																			 * flow:
																			 */

									Intent i = new Intent();
									// BuyNowIPT opens only when both storage and the static field
									// agree: stored id "REGID0" or an expired status, and a static
									// field longer than 6 characters.
									i.setClassName("com.belberio.dpb",
											"com.belberio.dpb.BuyNowIPT");
									startActivity(i);

								} else {

									Toast.makeText(
											getApplicationContext(),
											R.string.error_no_regid_buynow,
											Toast.LENGTH_LONG).show();

								}

							} /* end check for subsAvail if */

						} else {
							Toast.makeText(getApplicationContext(),
									R.string.error_no_internet,
									Toast.LENGTH_SHORT).show();
						}

						// The event is recorded on every click, whether or not a network was
						// found.
						EasyTracker.getInstance().setContext(
								getApplicationContext());
						EasyTracker.getTracker().sendEvent("ui_action",
								"button_press", "settings_buy", null);

						return true;
					}

				});

		// END
		// Subscription settings

		// Select region
		Preference settings_countryselect = findPreference("settings_countryselect");
		settings_countryselect
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						// The new instance is started on top of this one. Its onStart shows the
						// region dialog and clears the flag, so this instance does not show it
						// again when it comes back to the front.
						confirmcountry = true;

						// Launch prefs activity again for button updates
						Intent i = new Intent();
						i.setClassName("com.belberio.dpb",
								"com.belberio.dpb.Preferences");
						startActivity(i);

						return true;
					}
				});

		// Select language
		Preference settings_languageselect = findPreference("settings_languageselect");
		settings_languageselect
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						// Same relaunch pattern as region selection, using confirmlanguage and
						// DialogConfirmLanguage.
						confirmlanguage = true;

						// Launch prefs activity again for button updates
						Intent i = new Intent();
						i.setClassName("com.belberio.dpb",
								"com.belberio.dpb.Preferences");
						startActivity(i);

						return true;
					}
				});

		// backup my numbers
		Preference settings_backupmynumbers = findPreference("settings_backupmynumbers");
		settings_backupmynumbers
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						// The event is recorded before any check, so it counts clicks, not
						// successful backups.
						EasyTracker.getInstance().setContext(
								getApplicationContext());
						EasyTracker.getTracker().sendEvent("ui_action",
								"button_press", "settings_backup", null);

						/* Check regid is saved */
						final SharedPreferences csettings_regid = getSharedPreferences(
								"csettings_regid", Context.MODE_PRIVATE);
						String regidSaved = csettings_regid.getString(
								"csettings_regid", "REGID0");

						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(getBaseContext());

						// Check current setting
						final boolean currentsetting = prefs.getBoolean(
								"settings_backupmynumbers", false);
						// A stored value defaults to false. When it is true, it is first written
						// back to false. In this listener no branch writes true again: the
						// eligible path only opens DialogBackupNumbers.
						if (currentsetting) { /* currentsetting === true */

							// Update sharepreferences
							prefs.edit()
									.putBoolean("settings_backupmynumbers",
											false).commit();

							// An unregistered user gets a toast, and the setting has already been
							// cleared.
							if (regidSaved.length() > 6) { /* Has registered */

								/* Check Connection */
								ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
								NetworkInfo networkInfo = connMgr
										.getActiveNetworkInfo();

								if (networkInfo != null
										&& networkInfo.isConnected()) {

									String acode = MainMenu
											.getSubscription(regidSaved);

									try {
										// The code is parsed as an int. For example, "31" or "5"
										// opens the not-eligible dialog, while "45" opens the
										// backup dialog. Text that is not numeric, such as "",
										// throws NumberFormatException; it is printed and no
										// dialog is shown.
										if (Integer.valueOf(acode) <= 31) { // not eligable to
																			// backup numbers

											showDialogBackupNotEligable(); // show
																			// popup
										} else {

											showDialogBackupNumbers();

										}
									} catch (NumberFormatException e) {
										// Reached for a non-numeric or empty code; the setting
										// stays false and the user sees nothing.
										e.printStackTrace();
									}

								} else { /* No connection - warn */
									Toast.makeText(
											getApplicationContext(),
											R.string.error_no_internet,
											Toast.LENGTH_SHORT).show();
								} /* end check connection if */

							} else /* regid no there */{
								Toast.makeText(getApplicationContext(),
										R.string.error_no_regid_action,
										Toast.LENGTH_LONG).show();
							} /* end regid validation if */

						} /* end currentsetting if */

						return true;
					}
				});

		// block bomb my numbers
		Preference settings_blockbomb = findPreference("settings_blockbomb");
		settings_blockbomb
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						EasyTracker.getInstance().setContext(
								getApplicationContext());
						EasyTracker.getTracker().sendEvent("ui_action",
								"button_press", "settings_blockbomb", null);

						/* Check regid is saved */
						final SharedPreferences csettings_regid = getSharedPreferences(
								"csettings_regid", Context.MODE_PRIVATE);
						String regidSaved = csettings_regid.getString(
								"csettings_regid", "REGID0");

						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(getBaseContext());

						// Check current setting
						final boolean currentsetting = prefs.getBoolean(
								"settings_blockbomb", false);
						// Unlike backup, this setting is restored to true only on the branch where
						// the parsed code is above 31. Every other path (unregistered, offline,
						// code 31 or below, non-numeric code) leaves it false.
						if (currentsetting) { /* currentsetting === true */

							// Update sharepreferences
							prefs.edit().putBoolean("settings_blockbomb", false)
									.commit();

							if (regidSaved.length() > 6) { /* Has registered */

								/* Check Connection */
								ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
								NetworkInfo networkInfo = connMgr
										.getActiveNetworkInfo();

								if (networkInfo != null
										&& networkInfo.isConnected()) {

									String acode = MainMenu
											.getSubscription(regidSaved);

									try {
										// For example, code "32" leads to a commit of true; code
										// "0" leads to the not-eligible dialog with the setting
										// left false.
										if (Integer.valueOf(acode) <= 31) { // not eligable to
																			// block bomb

											showDialogBlockBombNotEligable(); // show
																				// popup
										} else {

											// Update sharepreferences
											prefs.edit()
													.putBoolean(
															"settings_blockbomb",
															true).commit();

										}
									} catch (NumberFormatException e) {
										// A non-numeric code leaves the setting cleared with no
										// message.
										e.printStackTrace();
									}

								} else { /* No connection - warn */
									Toast.makeText(
											getApplicationContext(),
											R.string.error_no_internet,
											Toast.LENGTH_SHORT).show();
								} /* end check connection if */

							} else /* regid no there */{
								Toast.makeText(getApplicationContext(),
										R.string.error_no_regid_action,
										Toast.LENGTH_LONG).show();
							} /* end regid validation if */

						} /* end currentsetting if */

						return true;
					}
				});

		// Review on Google Play
		Preference settings_review = findPreference("settings_review");
		settings_review
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						// Any failure to open the store page is handled inside goReview, so the
						// click is always reported as handled.
						goReview();

						return true;
					}
				});

		// Translate myself
		Preference settings_translate = findPreference("settings_translate");
		settings_translate
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						Intent i = new Intent();
						i.setClassName("com.belberio.dpb",
								"com.belberio.dpb.TranslateHelp");
						startActivity(i);

						return true;
					}
				});

		// Browse
		Preference settings_browse = findPreference("settings_browse");
		settings_browse
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						Intent i = new Intent();
						i.setClassName("com.belberio.dpb",
								"com.belberio.dpb.BrowseNumberCop");
						startActivity(i);

						return true;
					}
				});

		// Share
		Preference settings_share = findPreference("settings_share");
		settings_share
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						// The shared subject and body are used only when both connect settings are
						// off. Otherwise share() passes just a boolean extra to the connect
						// activity.
						share(getString(R.string.share_subject),
								getString(R.string.share_body));

						return true;
					}
				});

		// Feedback
		Preference settings_contact = findPreference("settings_contact");
		settings_contact
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						Intent i = new Intent();
						i.setClassName("com.belberio.dpb",
								"com.belberio.dpb.FeedbackForm");
						startActivity(i);

						return true;
					}
				});

		// block unknown top level code settings - **if eligable only
		Preference settings_blockunknown = findPreference("settings_blockunknown");
		settings_blockunknown
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						EasyTracker.getInstance().setContext(
								getApplicationContext());
						EasyTracker.getTracker().sendEvent("ui_action",
								"button_press", "settings_blockunknown", null);

						/* Check regid is saved */
						final SharedPreferences csettings_regid = getSharedPreferences(
								"csettings_regid", Context.MODE_PRIVATE);
						String regidSaved = csettings_regid.getString(
								"csettings_regid", "REGID0");

						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(getBaseContext());

						// Check current setting
						final boolean currentsetting = prefs.getBoolean(
								"settings_blockunknown", false);
						// Same clear-then-verify flow as block-bomb, on key
						// "settings_blockunknown". Only a parsed code above 31 re-enables it.
						if (currentsetting) { /* currentsetting === true */

							// Update sharepreferences
							prefs.edit()
									.putBoolean("settings_blockunknown", false)
									.commit();

							if (regidSaved.length() > 6) { /* Has registered */

								/* Check Connection */
								ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
								NetworkInfo networkInfo = connMgr
										.getActiveNetworkInfo();

								if (networkInfo != null
										&& networkInfo.isConnected()) {

									String acode = MainMenu
											.getSubscription(regidSaved);

									try {
										// For example, code "100" commits true, while "31" opens
										// DialogBlockUnknownNotEligable.
										if (Integer.valueOf(acode) <= 31) { // not eligable to
																			// block unknown

											showDialogBlockUnknownNotEligable(); // show
																					// popup
										} else {

											// Update sharepreferences
											prefs.edit()
													.putBoolean(
															"settings_blockunknown",
															true).commit();

										}
									} catch (NumberFormatException e) {
										e.printStackTrace();
									}

								} else { /* No connection - warn */
									Toast.makeText(
											getApplicationContext(),
											R.string.error_no_internet,
											Toast.LENGTH_SHORT).show();
								} /* end check connection if */

							} else /* regid no there */{
								Toast.makeText(getApplicationContext(),
										R.string.error_no_regid_action,
										Toast.LENGTH_LONG).show();
							} /* end regid validation if */

						} /* end currentsetting if */

						return true;
					}
				});

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Both flags are checked on every start. Each show method clears its own flag, so a dialog
		// appears once per pick, even when the activity stops and starts again.
		if (confirmlanguage)
			showLanguageSelectDialog();
		if (confirmcountry)
			showCountrySelectDialog();

		// Google Analytics
		EasyTracker.getInstance().activityStart(this);
	}

	/**
	 * The analytics activityStop here pairs with the activityStart in onStart.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Google Analytics
		EasyTracker.getInstance().activityStop(this);
	}

	void showLanguageSelectDialog() {

		DialogConfirmLanguage customizeDialog = new DialogConfirmLanguage(this);
		customizeDialog.show();
		// The flag is cleared right after show(), not when the dialog is closed. Leaving the
		// activity with the dialog open does not bring it back.
		confirmlanguage = false;
	}

	void showCountrySelectDialog() {

		DialogConfirmCountry countryscreen = new DialogConfirmCountry(this);
		countryscreen.show();
		confirmcountry = false;
	}

	/**
	 * Called only from the purchase listener, when a registered user already has a non-empty
	 * subscription code.
	 */
	public void showSubscriptionPopup() {

		DialogSubsPopup subscriptionpopup = new DialogSubsPopup(this);
		subscriptionpopup.show();
	}

	public void showDialogBackupNumbers() {

		DialogBackupNumbers customizeDialog = new DialogBackupNumbers(this);
		customizeDialog.show();
	}

	public void showDialogBackupNotEligable() {
		DialogBackupNotEligable customizeDialog = new DialogBackupNotEligable(
				this);
		customizeDialog.show();
	}

	public void showDialogBlockBombNotEligable() {
		DialogBlockBombNotEligable customizeDialog = new DialogBlockBombNotEligable(
				this);
		customizeDialog.show();
	}

	public void showDialogBlockUnknownNotEligable() {
		DialogBlockUnknownNotEligable customizeDialog = new DialogBlockUnknownNotEligable(
				this);
		customizeDialog.show();
	}

	/**
	 * Picks one target in priority order: the FacebookConnect activity if
	 * "settings_facebookreport" is true (the default), otherwise GoogleConnect if
	 * "settings_googlereport" is true, otherwise the system share chooser.
	 */
	public void share(String subject, String text) {

		/* Get sharing settings */
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		boolean settings_facebookreport = prefs.getBoolean(
				"settings_facebookreport", true);
		boolean settings_googlereport = prefs.getBoolean(
				"settings_googlereport", true);

		if (settings_facebookreport) {

			// pass to Facebook and check if posted already

			Intent i = new Intent();
			i.setClassName("com.belberio.dpb", "com.belberio.dpb.FacebookConnect");

			// check if posted already
			csettings_fbpostDone = workPref("read", "csettings_fbpostDone", 0);

			if (csettings_fbpostDone < 1) { // First time post

				// SharePay and ShareAbout are exclusive: exactly one of the two extras is set,
				// depending on the counter.
				i.putExtra("SharePay", true);

			} else { // Already posted before

				i.putExtra("ShareAbout", true);

			}
			startActivity(i);

		} else if (settings_googlereport) {

			Intent i = new Intent();
			i.setClassName("com.belberio.dpb", "com.belberio.dpb.GoogleConnect");

			// check if posted already
			csettings_fbpostDone = workPref("read", "csettings_fbpostDone", 0);

			if (csettings_fbpostDone < 1) { // First time post

				i.putExtra("SharePay", true);

			} else { // Already posted before

				i.putExtra("ShareAbout", true);

			}
			startActivity(i);

		} else {
			// This branch alone uses the subject and text arguments, as plain-text EXTRA_TEXT and
			// EXTRA_SUBJECT inside a chooser titled by choose_title.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			startActivity(Intent.createChooser(intent,
					getString(R.string.choose_title)));
		}
	}

	public void goReview() {

		try {
			Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
			marketLaunch.setData(Uri.parse("market://details?id="
					+ "com.belberio.dpb"));
			startActivity(marketLaunch);

		} catch (Exception ex) { // report exception to Google Analytics
			EasyTracker.getInstance().setContext(this);

			Tracker myTracker = EasyTracker.getTracker();
			// The false argument reports the exception as non-fatal; the message alone is sent,
			// followed by a printed stack trace.
			myTracker.sendException(ex.getMessage(), false);

			ex.printStackTrace();
		}
	}

	/**
	 * Each key is kept in its own private SharedPreferences file with the same name, as an int.
	 * "read" returns the stored int, or the passed value as a default. "write" commits the passed
	 * value and returns it. Any other type returns -1.
	 */
	public int workPref(String type, String pref, int value) { // read or write
																// pref

		if (type == "read") {

			SharedPreferences pref_read = getSharedPreferences(pref,
					Context.MODE_PRIVATE);
			// For example, workPref("read", "csettings_fbpostDone", 0) returns 0 until some write
			// has stored a different number.
			value = pref_read.getInt(pref, value);

		} else if (type == "write") {

			SharedPreferences pref_write = getSharedPreferences(pref,
					Context.MODE_PRIVATE);
			pref_write.getInt(pref, 0);
			pref_write.edit().putInt(pref, value).commit();

		} else {
			value = -1; // error value for unknown type
		}

		return value;
	}

}
