/*
 * Takes a numeric restore code from a dialog and fetches the saved number list for that code and
 * the stored country from a remote HTTPS service. Missing numbers are written into the MyUsers
 * provider as personal entries with a block status. onStart must run first: it loads the country
 * from preferences into a static field that both the request and the response check use. Save runs
 * restoreMyNumbers → DownloadNumbers → OpenHttpConnection, then handleResponse →
 * checkRecord/insertRecord on a background executor, and the toast, dismissal and finish run back
 * on the UI thread.
 */
package com.belberio.dpb;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belberio.dpb.providers.MyUsers;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

public class DialogEnterRestoreCode extends Activity {

    public static final boolean DEBUG = false;
    final String LOG_TAG = "nc_" + DialogEnterRestoreCode.class.getSimpleName();

    EditText customDialog_EditText;
    TextView customDialog_TextView;
    Button customDialog_Save;

    public String code = "";
    /**
     * Static, so the values loaded in onStart are shared by every instance and read from the
     * worker thread.
     */
    static String csettings_regid = "";
    static String csettings_country = "";
    ProgressBar pb;

    static final int CUSTOM_DIALOG_ID = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CustomLanguage.updateLanguage(this);

        if (!MainMenu.isXLargeScreen(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        showDialog(CUSTOM_DIALOG_ID);


    }


    @Override
    public void onStart() {
        super.onStart();

        EasyTracker.getInstance().activityStart(this);

        // Each setting is kept in its own preferences file named after the key; "WW" is the
        // fallback country when none is stored.
        csettings_regid = workPrefString("read", "csettings_regid", "REGID0");
        csettings_country = workPrefString("read", "csettings_country", "WW");

    }

    @Override
    public void onStop() {
        super.onStop();

        EasyTracker.getInstance().activityStop(this);
    }





    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case CUSTOM_DIALOG_ID:

                dialog = new Dialog(DialogEnterRestoreCode.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_enter_restore_code);

                customDialog_EditText = (EditText) dialog.findViewById(R.id.dialogedittext);
                customDialog_TextView = (TextView) dialog.findViewById(R.id.dialogtextview);
                // The shared layout's label and button text are replaced with the restore wording.
                customDialog_TextView.setText(R.string.restore_enter_code);
                customDialog_Save = (Button) dialog.findViewById(R.id.save);
                customDialog_Save.setText(R.string.restore_btn);


                customDialog_Save.setOnClickListener(customDialog_SaveOnClickListener);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            finish();
                            return true;
                        }
                        return false;
                    }
                });


                break;

            default:
                break;
        }
        return dialog;
    }


    private OnClickListener customDialog_SaveOnClickListener = new OnClickListener() {
        public void onClick(View v) {
            code = customDialog_EditText.getText().toString();
            // Keeps digits only, so "12-34 5" becomes "12345" and input with no digits is rejected
            // below.
            code = code.replaceAll("[^0-9]+","");


            if (code.length() < 1) {
                Toast.makeText(DialogEnterRestoreCode.this.getApplicationContext(), R.string.restore_fail, Toast.LENGTH_LONG).show();
            } else {
                // The network state is checked before any work is queued, so an offline device
                // gets an immediate toast and no request is made.
                final ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo info = connMgr.getActiveNetworkInfo();

                //check network
                if ((info != null) && (info.isConnected())) {

                    // The download runs on the serial worker, as it may not run on the main
                    // thread, and the outcome is shown back on the main thread.
                    final String restorecode = code;
                    // SERIAL_EXECUTOR runs queued tasks one at a time, so repeated Save presses
                    // download and insert one after another instead of in parallel.
                    AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                        public void run() {
                            final boolean restored = restoreMyNumbers(restorecode, csettings_country);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // On failure the dialog stays open so another code can be
                                    // tried; on success it is dismissed and the activity finishes.
                                    if (restored) {
                                        DialogEnterRestoreCode.this.dismissDialog(CUSTOM_DIALOG_ID);
                                        Toast.makeText(DialogEnterRestoreCode.this.getApplicationContext(), R.string.restore_success, Toast.LENGTH_LONG).show();
                                        finish();
                                    } else {
                                        Toast.makeText(DialogEnterRestoreCode.this.getApplicationContext(), R.string.restore_fail, Toast.LENGTH_LONG).show();

                                    }
                                }
                            });
                        }
                    });
                } else {
                    Toast.makeText(DialogEnterRestoreCode.this.getApplicationContext(), R.string.error_no_internet, Toast.LENGTH_SHORT).show();
                }


            }
        }
    };


    @Override
    public void onBackPressed() {
        finish();
        return;
    }



    /**
     * With "read" it returns the stored string or the given default. With "write" it commits the
     * value and returns it. Any other type returns "error". The preference file and the key share
     * the name pref.
     */
    public String workPrefString(String type, String pref, String value) {

        if (type == "read") {
            SharedPreferences mPref = this.getSharedPreferences(pref, MODE_PRIVATE);
            value = mPref.getString(pref, value);

        } else if (type == "write") {

            SharedPreferences mPref = this.getSharedPreferences(pref, MODE_PRIVATE);
            mPref.getString(pref, "");
            mPref.edit().putString(pref, value).commit();

        } else {
            value = "error";

        }

        return value;
    }



    /**
     * An empty code returns false without any network call. Otherwise the code is appended after
     * the "REGID" prefix, so code "123" and country "WW" give regid=REGID123&country=WW.
     */
    public boolean restoreMyNumbers(String code, String country) {

        boolean success = false;

        String dataurl = "";
        String workingstring = "";

        if (code.length() > 0) {

            dataurl = "https://www.restore-service.example/mobile/gs/restorenums2.php?client=SUBS201306&regid=REGID" + code + "&country=" + country;
            // DownloadNumbers returns "" on any failure, which handleResponse rejects because it
            // does not start with "OK".
            workingstring = DownloadNumbers(dataurl);
            if (handleResponse(country, workingstring)) {
                success = true;
            }

        }

        return success;
    }



    /**
     * Expects "OK", one separator character, then "COUNTRY:token,token,…". For example, "OK
     * US:5551234560,5559876541" inserts 555123456 as blocked and 555987654 as unblocked. It
     * returns true once the country matches, even if no token is inserted. Numbers inserted before
     * an exception stay stored.
     */
    public boolean handleResponse(String country, String response) {

        boolean responseokay = false;
        String servercountry = "";
        int colonIndex = -1;
        String countryAndNumbers = "";
        String numberList = "";


        try {


            if (response.startsWith("OK")) {
                // Skips "OK" and the single character after it; a response shorter than three
                // characters throws here and is caught, giving false.
                countryAndNumbers = response.substring(3);

                numberList = "";

                // With no colon indexOf gives -1 and the substring call throws, so a malformed
                // body returns false without inserting anything.
                colonIndex = countryAndNumbers.indexOf(":");
                servercountry = countryAndNumbers.substring(0, colonIndex).trim();
                // Compares against the static field loaded in onStart, not the country parameter;
                // a mismatch returns false with nothing inserted.
                if (csettings_country.equalsIgnoreCase(servercountry)) { //make sure we get the numbers back for our country

                    numberList = countryAndNumbers.substring(servercountry.length() + 1);

                    StringTokenizer tokens = new StringTokenizer(numberList, ",");
                    while (tokens.hasMoreTokens()) {
                        String thistoken = tokens.nextToken();

                        if (thistoken.endsWith("=m")) {
                            Log.d(LOG_TAG, "Ignoring iOS max contacts settings");
                        } else {
                            // Tokens are reduced to digits; one-digit or empty tokens are skipped
                            // because they have no number part before the status digit.
                            thistoken = thistoken.replaceAll("[^0-9]", "");
                            if (thistoken.length() > 1) {
                                // last digit is the block status, the rest is the number
                                String numbertorestore = thistoken.substring(0, thistoken.length() - 1);
                                String statustorestore = "";

                                if (thistoken.charAt(thistoken.length() - 1) == '1') {
                                    //unblocked
                                    statustorestore = getString(R.string.label_blockstat_unblock);
                                } else {
                                    //blocked
                                    statustorestore = getString(R.string.label_blockstat_block);
                                }

                                // Numbers already stored as personal are skipped, so running the
                                // same restore twice adds no duplicates.
                                if (!checkRecord(numbertorestore)) {
                                    insertRecord(numbertorestore, statustorestore);
                                }
                            }
                        }
                    }

                    responseokay = true;

                }
            }

        } catch (Exception ex) {
            // Any parse or provider error is logged and reported to analytics as a non-fatal
            // exception, and the method returns false.
            ex.printStackTrace();
            EasyTracker.getInstance().setContext(DialogEnterRestoreCode.this);
            Tracker myTracker = EasyTracker.getTracker();
            myTracker.sendException(ex.getMessage(), false);
        }

        return responseokay;

    }



    /**
     * Returns the whole body as a String, or "" when the connection fails, the status is not 200,
     * or reading fails.
     */
    private String DownloadNumbers(String URL) {
        int BUFFER_SIZE = 1024;
        InputStream in = null;
        try {
            in = OpenHttpConnection(URL);
        } catch (IOException e1) {
            EasyTracker.getInstance().setContext(DialogEnterRestoreCode.this);
            Tracker myTracker = EasyTracker.getTracker();
            myTracker.sendException(e1.getMessage(), false);
            e1.printStackTrace();
            return "";
        }

        // OpenHttpConnection returns null for a non-200 status, which is treated like a failure.
        if (in == null) {
            return "";
        }

        String str = "";
        char[] inputBuffer = new char[BUFFER_SIZE];
        int charRead;
        InputStreamReader isr = new InputStreamReader(in);


        try {
            while (true) {
                // Reads up to 1024 chars per call; read gives -1 at end of stream, which ends the
                // loop through the else branch.
                charRead = isr.read(inputBuffer);
                if (charRead > 0) {
                    // ---convert the chars to a String---
                    String readString = String.copyValueOf(inputBuffer, 0, charRead);
                    str += readString;
                    inputBuffer = new char[BUFFER_SIZE];
                } else {
                    break;
                }
            }
            in.close();
        } catch (IOException e) {
            EasyTracker.getInstance().setContext(DialogEnterRestoreCode.this);
            Tracker myTracker = EasyTracker.getTracker();
            myTracker.sendException(e.getMessage(), false);
            e.printStackTrace();
            return "";
        }

        return str;

    }


    /**
     * Returns the body stream only for HTTP 200, and null for any other status. Redirects are
     * followed. A non-HTTP URL throws, and any other failure is reported to analytics here and
     * then rethrown as IOException, so the caller's catch reports it a second time.
     */
    private InputStream OpenHttpConnection(String urlString) throws IOException {
        InputStream in = null;
        int response = -1;

        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();

        if (!(conn instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP connection");
        }

        try {
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            httpConn.connect();
            response = httpConn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            EasyTracker.getInstance().setContext(DialogEnterRestoreCode.this);
            Tracker myTracker = EasyTracker.getTracker();
            myTracker.sendException(ex.getMessage(), false);
            throw new IOException("Error connecting for restore" + ex.getMessage());
        }
        return in;
    }



    /**
     * NUMBER_STATUS joins the number and the status label in parentheses; PERSONAL 1 marks the row
     * as user-restored, which is what checkRecord looks for.
     */
    private void insertRecord(String number, String status) {
        ContentValues values = new ContentValues();
        values.put("NUMBER", number);
        values.put("PERSONAL", 1);
        values.put("BLOCK_STATUS", status);
        values.put("NUMBER_STATUS", number + " (" + status + ")");

        getContentResolver().insert(MyUsers.User.CONTENT_URI, values);
    }



    boolean checkRecord(String number) {
        boolean exists = false;

        // The number is placed straight into the selection string; handleResponse only passes
        // digit-only strings.
        Cursor c = getContentResolver().query(MyUsers.User.CONTENT_URI, new String[]{"NUMBER"}, "NUMBER = '"
                + number + "' AND PERSONAL = '1'", null, null);


        // The cursor is closed on both paths before the result is returned.
        if (c.getCount() > 0) {
            exists = true;

            c.close();
        }

        else {
            c.close();	
            exists = false;
        }

        return exists;
    }






}
