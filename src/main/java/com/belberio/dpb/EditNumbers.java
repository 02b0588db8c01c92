/*
 * Shows the user's personal phone numbers from the app's content provider in a filterable list and
 * lets the user block, unblock, delete, look up or report each one. Launch extras can change a
 * number before the screen is built. Every insert, update or delete ends in goBackupMyNumbers,
 * which rebuilds the whole personal list and, if backup is enabled and a registration ID is
 * stored, posts it to a server on AsyncTask's serial executor. ShowBackupPromo runs only when at
 * least three numbers exist: it fetches a subscription balance on that executor and then picks a
 * dialog on the UI thread.
 */
package com.belberio.dpb;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.belberio.dpb.providers.MyUsers;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class EditNumbers extends Activity implements TextWatcher, AdapterView.OnItemClickListener {
	final String LOG_TAG = "nc_EditNumbers";

	/**
	 * View IDs for the top bar, bottom bar and info text, so the RelativeLayout rules in onCreate
	 * can place the list between the bars.
	 */
	final int idTopLayout = 2;
	final int idBotLayout = 3;
	final int idInfo = 4;

	/**
	 * Owned by this activity and closed in onDestroy; the filter's cursors are handed to the
	 * adapter instead.
	 */
	Cursor m_curContacts;
	SimpleCursorAdapter m_slvAdapter;
	ListView m_lvContacts;
	EditText m_bInfo, m_etSearch;

	MainMenu mm;
	/**
	 * These are static, so they are shared by every instance. ShowBackupPromo and
	 * goBackupMyNumbers overwrite them from preferences on each call.
	 */
	static String csettings_regid = "", csettings_country = "", csettings_backup = "", subscriptionbalance = "";
	boolean settings_backupmynumbers;

	Button BlockButton, UnblockButton, DeleteButton, LookupButton, ReportButton;


	public static final boolean DEBUG=false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Change app language according to user settings
		CustomLanguage.updateLanguage(this);

		
        if(!MainMenu.isXLargeScreen(this.getApplicationContext())) {
    		// Setting layout orientation to Portrait only (for smaller than X-LARGE screens)
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

		
		//Receiving parameters from the launching intent and updating the database
		Bundle bParam = getIntent().getExtras(); String nNumber;
		// The three extras are checked one after another, so one intent carrying several of them
		// is applied in add, unblock, delete order. Each value must be a non-null string.
		if(getIntent().hasExtra("AddNumber")) {
			nNumber = bParam.getString("AddNumber");
			if(nNumber.length() > 0) { 
				insertRecord(nNumber, getString(R.string.label_blockstat_block));
				Toast.makeText(getBaseContext(), getString(R.string.toast_numberstat_block), Toast.LENGTH_LONG).show(); 
			}
		}		
		if(getIntent().hasExtra("UnblockNumber")) {
			nNumber = bParam.getString("UnblockNumber");
			if(nNumber.length() > 0) {
				// updateRecord only changes rows that already exist. For an unknown number, a
				// blocked row is inserted first and then switched to unblocked, so the number
				// always ends up in the list.
				if(checkRecord(nNumber)) { 
					updateRecord(nNumber, getString(R.string.label_blockstat_unblock)); 
					Toast.makeText(getBaseContext(), getString(R.string.toast_numberstat_unblock), Toast.LENGTH_LONG).show();
				}
				else { 
					insertRecord(nNumber, getString(R.string.label_blockstat_block));
					updateRecord(nNumber, getString(R.string.label_blockstat_unblock)); 
					Toast.makeText(getBaseContext(), getString(R.string.toast_numberstat_unblock), Toast.LENGTH_LONG).show();
				}
			}
		}
		if(getIntent().hasExtra("DeleteNumber")) {
			nNumber = bParam.getString("DeleteNumber");
			if(nNumber.length() > 0) { 
				deleteRecord(nNumber); 
				Toast.makeText(getBaseContext(), getString(R.string.toast_numberstat_delete), Toast.LENGTH_LONG).show();
			}
		}
		

		// Only nBtnPaddH is recomputed. The zero values keep the search field flush, and nTextH is
		// used as the text size.
		int nBtnPaddH = 5,nDefaultBtnPaddV = 0,nDefaultEditTextPaddH = 0,nTextH = 15;
		


		Resources r = getResources();
		// Converts 5 dp to pixels for this screen, e.g. at density 2.0 this gives 10 px.
		nBtnPaddH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());


		//Screen
		RelativeLayout scr0 = new RelativeLayout(this);
		ViewGroup.LayoutParams lpScr = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);

		scr0.setLayoutParams(lpScr);
		scr0.setBackgroundResource(R.drawable.background_cross);
		scr0.setGravity(Gravity.FILL_HORIZONTAL|Gravity.FILL_VERTICAL);

		//Top Layout
		RelativeLayout tl = new RelativeLayout(this);
		tl.setId(idTopLayout);
		RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		tlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		scr0.addView(tl, tlp);


		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.navbarwithadd, tl, true);

		//Buttons
		Button homeButton = (Button) tl.findViewById(R.id.actionbar_home);
		homeButton.setOnClickListener(abHome);

		Button addButton = (Button) tl.findViewById(R.id.actionbar_add);
		addButton.setOnClickListener(abCommand);


		TextView intitle = (TextView) tl.findViewById(R.id.actionbar_title);
		intitle.setText(getString(R.string.prompt_numbers_title));


		//Bottom Layout
		RelativeLayout bl0 = new RelativeLayout(this);
		bl0.setId(idBotLayout);


		bl0.setPadding(nBtnPaddH, nBtnPaddH, nBtnPaddH, nBtnPaddH);

		RelativeLayout.LayoutParams bl0p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		bl0p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		scr0.addView(bl0, bl0p);


		//Find number block
		m_etSearch = new EditText(this);
		m_etSearch.setHint(R.string.label_searchnumber);
		m_etSearch.setTextSize(nTextH);
		m_etSearch.setTextColor(Color.BLACK);
		m_etSearch.setInputType(InputType.TYPE_CLASS_PHONE);
		m_etSearch.addTextChangedListener(this);
		RelativeLayout.LayoutParams lpEd = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpEd.leftMargin = nDefaultEditTextPaddH;
		lpEd.topMargin = nDefaultBtnPaddV * 2;

		LinearLayout m_layout = new LinearLayout(this);
		ViewGroup.LayoutParams lpLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		m_layout.setLayoutParams(lpLayout);
		m_layout.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout.LayoutParams lpLayoutRel = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Together with the top and bottom anchors, these rules fill the middle band with the list
		// column.
		lpLayoutRel.addRule(RelativeLayout.ABOVE, bl0.getId());
		lpLayoutRel.addRule(RelativeLayout.BELOW, tl.getId());
		scr0.addView(m_layout, lpLayoutRel);


		//List layout
		m_lvContacts = new ListView(this);
		m_lvContacts.setOnItemClickListener(this);
		m_lvContacts.setCacheColorHint(Color.TRANSPARENT);
		m_layout.addView(m_lvContacts);


		ReadContacts("");


		setContentView(scr0);


		//Info panel
		TextView m_bInfo = new TextView(this);
		m_bInfo.setId(idInfo);
		m_bInfo.setPadding(nBtnPaddH, 10, nBtnPaddH, 0);
		m_bInfo.setTextSize(nTextH);
		m_bInfo.setTextColor(Color.rgb(0x66, 0x66, 0x66));
		m_bInfo.setGravity(Gravity.CENTER_HORIZONTAL);
		m_layout.addView(m_bInfo);


		// The search field appears only when there is at least one personal number; an empty list
		// shows the reminder text instead.
		if(m_curContacts.moveToFirst()) {
			bl0.addView(m_etSearch, lpEd);
		} else {
			m_bInfo.setText(R.string.label_editnumbersreminder);
		} 


		// moveToPosition(2) succeeds only when the cursor holds three or more rows.
		if(m_curContacts.moveToPosition(2)) { // If user has at least 3 numbers
			ShowBackupPromo();
		}

		
	}
	
	
    @Override
    public void onStart() {
      super.onStart();
      EasyTracker.getInstance().activityStart(this);
    }
    
    @Override
   	public void onStop() {
   		super.onStop();
    	EasyTracker.getInstance().activityStop(this);
   	}
    

	/**
	 * Queries the personal rows sorted by their display text and binds NUMBER_STATUS to the row
	 * layout's text1. It also installs the query the adapter runs when onTextChanged filters the
	 * list. The value argument is not read.
	 */
	void ReadContacts(String value) {
		// Select ONLY personal numbers: "...PERSONAL = '1'...";
		Uri uri= MyUsers.User.CONTENT_URI;
		String[] projection=new String[]{"_id", "NUMBER_STATUS", "NUMBER"};
		String selection="PERSONAL = '1' ";
		String[] selectionArguments=null;
		String sortOrder="NUMBER_STATUS COLLATE LOCALIZED ASC";
		m_curContacts = getContentResolver().query(uri, projection, selection, selectionArguments, sortOrder);

		String[] from = new String[] { "NUMBER_STATUS" };
		int[] to = new int[] { android.R.id.text1 };

		m_slvAdapter = new SimpleCursorAdapter(
				this, R.layout.numberlist_arrow,
				m_curContacts, from, to);

		m_slvAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			public Cursor runQuery(CharSequence constraint) {

				Uri uri= MyUsers.User.CONTENT_URI;
				String[] projection=new String[]{"_id", "NUMBER_STATUS", "NUMBER"};
				String selection="PERSONAL = '1' AND NUMBER_STATUS LIKE ?";

				// The typed text is wrapped in wildcards, so typing 55 matches any NUMBER_STATUS
				// containing "55". The text is bound as an argument rather than joined into the
				// SQL.
				String[] selectionArguments=new String[] { "%" + constraint + "%" };

				String sortOrder="NUMBER_STATUS COLLATE LOCALIZED ASC ";
				// Not managed: the adapter closes each cursor it replaces.
				return getContentResolver().query(uri, projection, selection, selectionArguments, sortOrder);
			}
		});

		//  assign the ListAdapter to the ListView
		m_lvContacts.setAdapter(m_slvAdapter);

	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if(m_curContacts != null) m_curContacts.close();
		m_etSearch.removeTextChangedListener(this);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	public void onItemClick(AdapterView<?> av, View view, int pos, long id)
	{
		// For a SimpleCursorAdapter, the item is the adapter's cursor moved to the tapped row. The
		// _id and NUMBER values are read from that position.
		Cursor dataRow = (Cursor) m_lvContacts.getItemAtPosition(pos);
		int nID = dataRow.getInt(dataRow.getColumnIndexOrThrow("_id"));

		String number = dataRow.getString(dataRow.getColumnIndexOrThrow("NUMBER"));

		
		StatusSelect(nID, number, EditNumbers.this);
		
	}

	
	/**
	 * Builds a title-less dialog with five actions. Every action finishes this activity after it
	 * runs, so the list is never refreshed in place. Block goes through insertRecord and so
	 * replaces any existing row for the number. Unblock changes only a row that already exists.
	 */
	public void StatusSelect(int nID, final String number, final Context context) {
        Log.d(LOG_TAG, "Launching action choice for number : "+number);
		
		
		Dialog dialog = new Dialog(context);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_edit_action);

		BlockButton = (Button) dialog.findViewById(R.id.Block);
		BlockButton.setOnClickListener(new View.OnClickListener() {
		   @Override
			public void onClick(View v) {
					insertRecord(number, getString(R.string.label_blockstat_block));
					Toast.makeText(getBaseContext(), getString(R.string.toast_numberstat_block), Toast.LENGTH_LONG).show();
					finish();
				}	
		});
		
		UnblockButton = (Button) dialog.findViewById(R.id.Unblock);
		UnblockButton.setOnClickListener(new View.OnClickListener() {
		   @Override
			public void onClick(View v) {
					updateRecord(number, getString(R.string.label_blockstat_unblock));
					Toast.makeText(getBaseContext(), getString(R.string.toast_numberstat_unblock), Toast.LENGTH_LONG).show();
					finish();
				}	
		});
		
		DeleteButton = (Button) dialog.findViewById(R.id.Delete);
		DeleteButton.setOnClickListener(new View.OnClickListener() {
		   @Override
			public void onClick(View v) {
					deleteRecord(number);
					Toast.makeText(getBaseContext(), getString(R.string.toast_numberstat_delete), Toast.LENGTH_LONG).show();
					finish();
				}	
		});
		
		LookupButton = (Button) dialog.findViewById(R.id.Lookup);
		LookupButton.setOnClickListener(new View.OnClickListener() {
		   @Override
			public void onClick(View v) {
					Intent i = new Intent();
					// Starts the sibling screens by explicit class name, passing the number under
					// an extra key named after that screen.
					i.setClassName("com.belberio.dpb", "com.belberio.dpb.SearchNumber");
					i.putExtra("SearchNumber", number);
					startActivity(i);
					finish();
				}	
		});
		
		ReportButton = (Button) dialog.findViewById(R.id.Report);
		ReportButton.setOnClickListener(new View.OnClickListener() {
		   @Override
			public void onClick(View v) {
					Intent i = new Intent();
					i.setClassName("com.belberio.dpb", "com.belberio.dpb.ReportNumber");
					i.putExtra("ReportNumber", number);
					startActivity(i);
					finish();
				}	
		});


		dialog.show();

	}
	

	@Override public void afterTextChanged(Editable s) { }
	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
		if(m_slvAdapter != null)
		{
			// Filtering runs in the background; when the query finishes, the adapter swaps in the
			// new cursor and closes the old one.
			m_slvAdapter.getFilter().filter(s);
			m_lvContacts.setAdapter(m_slvAdapter);
		}
	}
	
	

	View.OnClickListener abHome = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	View.OnClickListener abCommand = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the input choice dialog and records the button press as an analytics event.
			ChooseInput();
			EasyTracker.getInstance().setContext(getApplicationContext());
			EasyTracker.getTracker().sendEvent("ui_action", "button_press", "search_report", null);
		}
	};


	
	//Shows the input choice dialog
	public void ChooseInput() {
		DialogInputChoice customizeDialog = new DialogInputChoice(this);
		customizeDialog.show();
	}

	
	/**
	 * Shows a promo dialog at most until csettings_backup gets a value. It needs a stored
	 * registration ID longer than 6 characters, so the default "REGID0", which has exactly 6,
	 * never qualifies. It also needs a data connection.
	 */
	public void ShowBackupPromo() {
		//Reading settings for backup
		csettings_regid = workPrefString("read", "csettings_regid", "REGID0");
		csettings_backup = workPrefString("read", "csettings_backup", "");

		if(csettings_backup.equalsIgnoreCase("") && csettings_regid.length() > 6) { // If user wasn't offered to backup yet, and has reg.ID

			// Showing the backup promo only when a data connection is available
			if(MainMenu.checkdataconnection(this)) {
				// The balance is asked for on the serial worker, as the request may not run on the
				// main thread, and the dialog is shown back on the main thread.
				AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
					public void run() {
						// Runs on the serial worker; the result is kept in the shared static
						// field.
						subscriptionbalance = MainMenu.getSubscription(csettings_regid);
						runOnUiThread(new Runnable() {
							public void run() {
								// The balance may arrive after the user has left the screen, and
								// showing a dialog on a finishing activity is skipped.
								if (isFinishing()) return; // no dialog on a closed screen
								try {
									// With a balance of "31" or less, e.g. "31", the not-eligible
									// dialog shows; "32" shows the backup dialog. A non-numeric
									// reply throws NumberFormatException, which is caught, and no
									// dialog is shown.
									if(Integer.valueOf(subscriptionbalance) <= 31) {

										DialogBackupNotEligable customizeDialog = new DialogBackupNotEligable(EditNumbers.this);
										customizeDialog.show();

									} else {
										DialogBackupNumbers customizeDialog = new DialogBackupNumbers(EditNumbers.this);
										customizeDialog.show();
									}
								} catch (NumberFormatException e) { e.printStackTrace(); } 
							}
						});
					}
				});

			}
		}
	}


	//CRUD (Providers) block
	/**
	 * A private method to insert a user record into the database.
	 * This method uses a ContentResolver object to communicate with
	 * the ContentProvider.
	 */
	private void insertRecord(String nNumber, String nStatus) {

		// Replaces rather than duplicates: an existing personal row for the number is deleted
		// first. When that happens, a backup is sent for the delete and again for the insert. The
		// display text is the number, then the status label in parentheses, e.g. 123 (status).
		ContentValues user = new ContentValues();

		if(checkRecord(nNumber)) { deleteRecord(nNumber); } // We are overriding, so first deleting if exists

		user.put("NUMBER", nNumber);
		user.put("PERSONAL", 1);
		user.put("BLOCK_STATUS", nStatus);
		user.put("NUMBER_STATUS", nNumber + " (" + nStatus + ")");
		
		getContentResolver().insert(MyUsers.User.CONTENT_URI, user);

		goBackupMyNumbers();
	}

	
	/**
	 * A private method to delete a user record.
	 * This method uses a ContentResolver object to communicate with
	 * the ContentProvider.
	 */
	private void deleteRecord(String nNumber) {

		// Delete
		getContentResolver().delete(MyUsers.User.CONTENT_URI, "NUMBER = ? AND PERSONAL = '1'", new String[] { String.valueOf(nNumber) });

		goBackupMyNumbers();
	}


	
	/**
	 * A private method to update a user record.
	 * This method uses a ContentResolver object to communicate with
	 * the ContentProvider.
	 */
	private void updateRecord(String nNumber, String nStatus) {

		ContentValues user = new ContentValues();
		user.put("BLOCK_STATUS", nStatus);
		user.put("NUMBER_STATUS", nNumber + " (" + nStatus + ")"); 
		// Apply the update
		getContentResolver().update(MyUsers.User.CONTENT_URI, user, "NUMBER = ? AND PERSONAL = '1'", new String[] { String.valueOf(nNumber) });
		
		goBackupMyNumbers();
	}


	
	/**
	 * Returns true when at least one personal row has exactly this number; the cursor is closed
	 * before returning.
	 */
	boolean checkRecord(String nNumber) {

		String[] PROJECTION_NUMBER = new String[] { "NUMBER" };
		Cursor c = getContentResolver().query(MyUsers.User.CONTENT_URI, PROJECTION_NUMBER, "NUMBER = ? AND PERSONAL = '1'", new String[] { String.valueOf(nNumber) }, null);

		boolean nRetValue;

		if(c.getCount() > 0) {
			nRetValue = true;
		} else {
			nRetValue = false;
		}

		c.close();

		return nRetValue;

	}

	
	/**
	 * Rebuilds the full personal list as number=code pairs joined by commas: blocked is 0,
	 * unblocked is 1, and any other status is skipped. For example, a blocked A and an unblocked B
	 * give "A=0,B=1". An empty list still sends an empty nums value. Nothing is sent unless the
	 * default-preferences switch is on and the registration ID is longer than 6 characters.
	 */
	public void goBackupMyNumbers()  {

		csettings_regid = workPrefString("read", "csettings_regid", "REGID0");
		csettings_country = workPrefString("read", "csettings_country", "WW");

		SharedPreferences prAcs ;
		prAcs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		settings_backupmynumbers = prAcs.getBoolean("settings_backupmynumbers", false);

		if(settings_backupmynumbers && csettings_regid.length() > 6) {

			//Reading personal numbers from the local database
			Uri uri = MyUsers.User.CONTENT_URI;
			String[] projection = new String[] { "NUMBER", "BLOCK_STATUS" };
			String selection = "PERSONAL = '1' ";
			String[] selectionArgs = null;
			String sortOrder = null;
			Cursor c = getContentResolver().query(	uri, projection, selection, selectionArgs, sortOrder	);

			String numberatcursor, statusatcursor, numberstobackup="";

			if (c.moveToFirst()) {


				// Walks the rows by count after moveToFirst, advancing once per pass.
				for(int i=0; i<c.getCount();i++){
					//Stored numbers
					numberatcursor = c.getString(c.getColumnIndexOrThrow("NUMBER")).toString();
					statusatcursor = c.getString(c.getColumnIndexOrThrow("BLOCK_STATUS")).toString();

					if(statusatcursor.equalsIgnoreCase(getString(R.string.label_blockstat_block))) { numberstobackup += numberatcursor+"=0,";
					} else if(statusatcursor.equalsIgnoreCase(getString(R.string.label_blockstat_unblock))) { numberstobackup += numberatcursor+"=1,"; }

					c.moveToNext();

				}

			}

			c.close();

			if(numberstobackup.length()>0) {
				// Drops the single trailing comma left by the loop, e.g. "A=0,B=1," becomes
				// "A=0,B=1".
				if(numberstobackup.charAt(numberstobackup.length()-1)==',')
				{
					numberstobackup= numberstobackup.substring(0, numberstobackup.length()-1);
				}
			}

			// The request may not run on the main thread; the serial worker sends the lists in order.
			final String backupregid = csettings_regid, backupcountry = csettings_country, backupnums = numberstobackup;
			AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
				public void run() {
					sendBackupServer(backupregid, backupcountry, backupnums);
				}
			});

		}

	}
	
	/**
	 * Posts a form-encoded body with the registration ID, country and number list to the backup
	 * endpoint, then reads the reply to its end without using it. It must run off the main thread.
	 * An IOException is logged and reported to analytics as a non-fatal exception.
	 */
	public void sendBackupServer(String regid, String country, String nums) {
		// Send data
		String data = "client=SUBS201306&regid=" + regid + "&country=" + country + "&nums=";
		try {
			// Only nums is encoded, so its separators are escaped, e.g. "A=0,B=1" is sent as
			// "A%3D0%2CB%3D1". The ID and country are added as they are.
			data += URLEncoder.encode(nums, "UTF-8");

			// Defined URL  where to send data
			URL url = new URL("https://www.blocklist-host.example/mobile/gs/backupnums2.php");

			// Send POST data request
			// Set the connection
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Output must be enabled before getOutputStream, which is what sends the POST body.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestMethod("POST");

			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(data); // Write out the bytes of the content string to the stream.
			wr.flush();
			wr.close();

			// Asking for the input stream waits for the server's reply; an error status ends up in
			// the IOException handler.
			InputStreamReader isr = new InputStreamReader(conn.getInputStream());
			BufferedReader rd = new BufferedReader(isr); // Input stream

			StringBuilder sb = new StringBuilder();
			String line = null;

			while ((line = rd.readLine()) != null) { // Read back server's output
				sb.append(line + "\n");
			} 

			isr.close();
			rd.close();

		} catch(IOException e) { 

			e.printStackTrace();
			EasyTracker.getInstance().setContext(this);
			Tracker myTracker = EasyTracker.getTracker();
			myTracker.sendException(e.getMessage(), false);

		}

	}
	
	/**
	 * Each key is kept in its own preferences file named after the key. For "read", the stored
	 * value is returned, or defValue if none is stored. For "write", defValue is committed and
	 * returned. Any other action returns "error". Callers here pass only the literal "read".
	 */
	public String workPrefString(String action, String prName, String defValue) {
		String result = "error";

		if(action == "read") {
			SharedPreferences mPref;
			mPref   = getSharedPreferences(prName, Context.MODE_PRIVATE);
			result = mPref.getString(prName, defValue);
		} else if (action == "write") {
			SharedPreferences mPref;
			mPref   = getSharedPreferences(prName, Context.MODE_PRIVATE);
			mPref.getString(prName, "");
			mPref.edit().putString(prName, defValue).commit();
			result = defValue;
		}

		return result;
	}

}
