/*
 * Dialog shown after a call or text was blocked, offering to look the number up or to unblock it.
 * The constructor takes the number and type from MainMenu's static fields, so these must be set
 * before the dialog is built. Lookup opens SearchNumber. Unblock either turns off blocking of
 * unknown callers or rewrites the number's personal row in the MyUsers provider as unblocked. That
 * row change then makes goBackupMyNumbers post every personal block or unblock entry to a backup
 * server on a background serial executor. Both buttons dismiss the dialog and log an analytics
 * event.
 */
package com.belberio.dpb;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belberio.dpb.providers.MyUsers;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AlertScreenPopup extends Dialog implements android.view.View.OnClickListener
{
  public static final boolean DEBUG = false;
  final String LOG_TAG = "nc_AlertScreenPopup";

  Button lookupButton;
  Button unblockButton;
  Button okButton;
  String number = "";
  TextView title;
  TextView info;

  public AlertScreenPopup (Context context)
  {
    super (context);

    requestWindowFeature (Window.FEATURE_NO_TITLE);
    // A fully transparent dialog window lets only the layout's own background show.
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    setContentView (R.layout.alertpopup);

    lookupButton = (Button)findViewById(R.id.lookup);
    lookupButton.setOnClickListener(this);
    unblockButton = (Button)findViewById(R.id.unblock);
    unblockButton.setOnClickListener(this);

    title = (TextView)findViewById(R.id.title);
    // A positive type selects the text-message title; zero or negative selects the call title.
    if (MainMenu.incomingspamtype > 0) {
        title.setText(context.getString(R.string.label_spamtype_txt) + "!");
    } else {
        title.setText(context.getString(R.string.label_spamtype_call) + "!");
    }
    info = (TextView)findViewById(R.id.info);
    info.setText(context.getString(R.string.label_blocked) + " " + MainMenu.csettings_country + "-" + MainMenu.incomingspamnr);
    number = MainMenu.incomingspamnr;
  }

  /**
   * Tells the buttons apart by reference, comparing the clicked view with the stored fields.
   */
  public void onClick (View v)
  {
    if (v == lookupButton)
    {
      // A number equal to the unknown label means there was no caller id, so there is nothing to
      // search and only a hint toast is shown.
      if (number.contentEquals(getContext().getString(R.string.label_unknown))) {
        Toast.makeText(getContext(), R.string.toast_unknown_search, Toast.LENGTH_LONG).show();
      } else {
        Intent i = new Intent();
        i.setClassName("com.belberio.dpb", "com.belberio.dpb.SearchNumber");
        i.putExtra("SearchNumber", number);
        getContext().startActivity(i);
      }
      dismiss();
      EasyTracker.getInstance().setContext(getContext());
      EasyTracker.getTracker().sendEvent("ui_action", "button_press", "blocked_alert", null);
    }
	if (v == unblockButton)
    {
      if (number.contentEquals(getContext().getString(R.string.label_unknown))) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // commit() writes the preference synchronously before the toast appears.
        prefs.edit().putBoolean("settings_blockunknown", false).commit();
        Toast.makeText(getContext(), R.string.toast_unknown_unblock, Toast.LENGTH_LONG).show();
      } else {
        // Stores the unblock label as the status, which goBackupMyNumbers later maps to "=1".
        insertRecord(number, getContext().getString(R.string.label_blockstat_unblock));
        Toast.makeText(getContext(), getContext().getString(R.string.toast_numberstat_unblock), Toast.LENGTH_LONG).show();
      }
      dismiss();
      EasyTracker.getInstance().setContext(getContext());
      EasyTracker.getTracker().sendEvent("ui_action", "button_press", "blocked_alert_unblock", null);
    }
  }

  /**
   * Deletes any existing row for the number before inserting, so each number keeps one row. For
   * "123" with the unblock label, NUMBER_STATUS becomes "123 (" followed by the label and ")".
   */
  private void insertRecord(String number, String action) {
      ContentValues values = new ContentValues();
      if (checkRecord(number)) {
        deleteRecord(number);
      }
      values.put("NUMBER", number);
      values.put("PERSONAL", 1);
      values.put("BLOCK_STATUS", action);
      values.put("NUMBER_STATUS", number+" ("+action+")");

      getContext().getContentResolver().insert(MyUsers.User.CONTENT_URI, values);
      goBackupMyNumbers();
  }

  private void deleteRecord(String number) {
    // sqlEscapeString wraps the number in single quotes and doubles any inner quotes, so it can be
    // inlined in the WHERE clause.
    getContext().getContentResolver().delete(MyUsers.User.CONTENT_URI, "NUMBER = "+DatabaseUtils.sqlEscapeString(number), null);
  }

  boolean checkRecord(String number) {
    boolean foundit = false;
    // Counts rows with exactly this number and closes the cursor before returning.
    Cursor c = getContext().getContentResolver().query(MyUsers.User.CONTENT_URI, new String[] {"NUMBER"}, "NUMBER = "+DatabaseUtils.sqlEscapeString(number), null, null);
    int cnt = c.getCount();
    if (cnt > 0) {
      foundit = true;
    }
    c.close();
    return foundit;
  }

  public void goBackupMyNumbers() {
    String regid = workPrefString("read", "csettings_regid", "REGID0");
    String country = workPrefString("read", "csettings_country", "WW");
    boolean backupEnabled = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("settings_backupmynumbers", false);
    // Backup runs only when the user enabled it and the stored regid is longer than six
    // characters. The default "REGID0" has exactly six, so a device without a stored id never
    // sends.
    if (backupEnabled && regid.length() > 6) {
      // PERSONAL = '1' selects the rows this class and others mark as user-set.
      Cursor c = getContext().getContentResolver().query(MyUsers.User.CONTENT_URI, new String[] { "NUMBER", "BLOCK_STATUS" }, "PERSONAL = '1' ", null, null);
      String numberstobackup = "";
      if (c.moveToFirst()) {
        // Steps through the rows by count, advancing manually after each one.
        for (int i = 0; i < c.getCount(); i++) {
          String numberc = c.getString(c.getColumnIndexOrThrow("NUMBER")).toString();
          String actionc = c.getString(c.getColumnIndexOrThrow("BLOCK_STATUS")).toString();
          if (actionc.equalsIgnoreCase(getContext().getString(R.string.label_blockstat_block))) {
            // Blocked numbers map to "=0" and unblocked numbers to "=1". Rows with any other
            // status are skipped, so rows (123, block) and (456, unblock) give "123=0,456=1,".
            numberstobackup += numberc + "=0,";
          } else if (actionc.equalsIgnoreCase(getContext().getString(R.string.label_blockstat_unblock))) {
            numberstobackup += numberc + "=1,";
          }
          c.moveToNext();
        }
      }
      c.close();
      // Removes the trailing comma, turning "123=0,456=1," into "123=0,456=1". An empty list stays
      // empty and is still sent.
      if (numberstobackup.length() > 0 && numberstobackup.charAt(numberstobackup.length()-1) == ',') {
        numberstobackup = numberstobackup.substring(0, numberstobackup.length()-1);
      }
      // The request may not run on the main thread; the serial worker sends the lists in order.
      final String backupregid = regid, backupcountry = country, backupnums = numberstobackup;
      AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
        public void run() {
          sendBackupServer(backupregid, backupcountry, backupnums);
        }
      });
    }
  }

  public void sendBackupServer(String regid, String country, String nums) {
    // Only nums is URL-encoded, so "123=0,456=1" goes out as "123%3D0%2C456%3D1". The regid and
    // country are appended as they are.
    String parameters = "client=" + "SUBS201306" + "&regid=" + regid + "&country=" + country + "&nums=";
    try {
      parameters += URLEncoder.encode(nums, "UTF-8");
      URL url = new URL("https://www.callinfo.example/mobile/gs/backupnums2.php");
      HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
      urlConn.setDoOutput(true);
      urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      urlConn.setRequestMethod("POST");
      // The form body is written and closed first; getInputStream then completes the request and
      // waits for the reply.
      OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream());
      wr.write(parameters);
      wr.flush();
      wr.close();

      InputStreamReader in = new InputStreamReader(urlConn.getInputStream());
      BufferedReader buff = new BufferedReader(in);
      String line;
      StringBuilder text = new StringBuilder();
      // Reads the reply line by line until end of stream, which keeps the connection open until
      // the server has answered.
      while ((line = buff.readLine()) != null) {
        text.append(line + "\n");
      }
      in.close();
      buff.close();
    } catch (IOException e) {
      e.printStackTrace();
      EasyTracker.getInstance().setContext(getContext());
      EasyTracker.getTracker().sendException(e.getMessage(), false);
    }
  }

  /**
   * Each key lives in its own private preferences file named after the key. "read" returns the
   * stored value or the passed default, "write" stores the value and returns it, and any other
   * action returns "error".
   */
  public String workPrefString(String action, String pref, String value) {
    if(action == "read") {
      SharedPreferences mPref = getContext().getSharedPreferences(pref, Context.MODE_PRIVATE);
      value = mPref.getString(pref, value);
    } else if(action == "write") {
      SharedPreferences mPref = getContext().getSharedPreferences(pref, Context.MODE_PRIVATE);
      mPref.getString(pref, "");
      mPref.edit().putString(pref, value).commit();
    } else {
      value = "error";
    }
    return value;
  }
}
