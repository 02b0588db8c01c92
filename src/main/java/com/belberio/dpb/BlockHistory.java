/*
 * Lists the blocked-call log from the MyUsers provider under a total block count, with the whole
 * layout built in code. onCreate clears the blocked-call notification and builds a RelativeLayout:
 * the inflated action bar at the top, a count panel below it, then a ListView. ReadHistory then
 * either fills the list or shows an empty-history dialog. readTotalBlockCount and ReadHistory both
 * select only rows whose NUMBER_LOG is set, so the count and the list cover the same rows. Tapping
 * a row opens SearchNumber for its number and closes this screen. The action bar's second button
 * opens EditNumbers.
 */
package com.belberio.dpb;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.belberio.dpb.providers.MyUsers;
import com.google.analytics.tracking.android.EasyTracker;

public class BlockHistory extends Activity implements TextWatcher, AdapterView.OnItemClickListener
{
  public static final boolean DEBUG = false;
  final String LOG_TAG = "nc_BlockHistory";

  ListView m_lvContacts;
  SimpleCursorAdapter m_slvAdapter;
  Cursor m_curContacts;
  EditText m_etSearch;
  TextView m_NumCount;
  TextView m_NumString;
  NotificationManager mAN;

  public String[] numbers;

  /**
   * Ids used by the RelativeLayout rules.
   */
  final int idTopLayout = 2;
  /**
   * The RelativeLayout BELOW rules refer to panels by these ids, so each must be unique within
   * global_panel.
   */
  final int idNumLayout = 3;

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Apply the custom language
    CustomLanguage.updateLanguage(this);

    if (!MainMenu.isXLargeScreen(getApplicationContext())) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    mAN = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    // Removes the notification that was posted with R.drawable.icon_25's value as its id. The
    // poster must use that same id for this to clear it.
    mAN.cancel(R.drawable.icon_25);

    // Converts 7 dp to pixels and truncates, so a density of 1.5 gives 10 px.
    final int paddingvalue = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
    // setTextSize(float) reads these as sp: 15 for the label and 20 for the count.
    final int nTextH = 15;
    final int nTextB = 20;

    RelativeLayout global_panel = new RelativeLayout(this);
    global_panel.setLayoutParams(new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.FILL_PARENT,
          ViewGroup.LayoutParams.FILL_PARENT));
    global_panel.setBackgroundResource(R.drawable.background_cross);
    global_panel.setGravity(Gravity.CENTER | Gravity.FILL);

    RelativeLayout ibMenu = new RelativeLayout(this);
    // The id is set before the BELOW rule below reads it through getId().
    ibMenu.setId(idTopLayout);
        RelativeLayout.LayoutParams par1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        par1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        global_panel.addView(ibMenu, par1);

    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Attaching to ibMenu makes the bar's buttons its children, which is why the lookups below
    // search ibMenu.
    inflater.inflate(R.layout.navbarwithmynums, ibMenu, true);
    Button homebutton = (Button)ibMenu.findViewById(R.id.actionbar_home);
    homebutton.setOnClickListener(abHome);
    Button callbutton = (Button)ibMenu.findViewById(R.id.actionbar_mynums);
    callbutton.setOnClickListener(abCommand);
    TextView intitle = (TextView) ibMenu.findViewById(R.id.actionbar_title);
    intitle.setText(getString(R.string.prompt_history_title));

    LinearLayout llNumber = new LinearLayout(this);
    llNumber.setLayoutParams(new ViewGroup.LayoutParams(
              ViewGroup.LayoutParams.FILL_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT));
    llNumber.setId(idNumLayout);
    llNumber.setOrientation(LinearLayout.VERTICAL);
    llNumber.setBackgroundColor(Color.rgb(234, 240, 249));
    RelativeLayout.LayoutParams lpparam2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lpparam2.addRule(RelativeLayout.BELOW, ibMenu.getId());
    lpparam2.addRule(RelativeLayout.CENTER_VERTICAL);
    lpparam2.addRule(RelativeLayout.CENTER_HORIZONTAL);
    global_panel.addView(llNumber, lpparam2);

    m_NumCount = new TextView(this);
    m_NumCount.setPadding(0, paddingvalue, 0, 0);
    // The total is computed once at creation and is not refreshed while the screen stays open.
    m_NumCount.setText(Integer.toString(readTotalBlockCount()));
    m_NumCount.setTypeface(Typeface.DEFAULT_BOLD);
    m_NumCount.setTextSize(nTextB);
    m_NumCount.setTextColor(Color.rgb(81, 87, 96));
    m_NumCount.setGravity(Gravity.CENTER);
    llNumber.addView(m_NumCount);

    m_NumString = new TextView(this);
    m_NumString.setPadding(0, 0, 0, paddingvalue);
    m_NumString.setText(getString(R.string.label_historyempty_countlabel));
    m_NumString.setTypeface(Typeface.DEFAULT_BOLD);
    m_NumString.setTextSize(nTextH);
    m_NumString.setTextColor(Color.rgb(81, 87, 96));
    m_NumString.setGravity(Gravity.CENTER);
    llNumber.addView(m_NumString);

    LinearLayout ll1 = new LinearLayout(this);
    ll1.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
    ll1.setOrientation(LinearLayout.VERTICAL);

    RelativeLayout.LayoutParams paramMid = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Places the list below the count panel.
    paramMid.addRule(RelativeLayout.BELOW, idNumLayout);
    global_panel.addView(ll1, paramMid);

// Start ListView
    m_lvContacts = new ListView(this);
    m_lvContacts.setOnItemClickListener(this);
    ll1.addView(m_lvContacts);

    // Runs before setContentView, so an empty history opens its dialog while the layout is still
    // being attached.
    ReadHistory("");
    setContentView(global_panel);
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

  View.OnClickListener abHome = new View.OnClickListener() {
    public void onClick(View v) {
        finish();
    }
  };
  
  View.OnClickListener abCommand = new View.OnClickListener() {
    public void onClick(View v) {
      Intent i = new Intent();
      i.setClassName("com.belberio.dpb", "com.belberio.dpb.EditNumbers");
      startActivity(i);
      EasyTracker.getInstance().setContext(getApplicationContext());
      EasyTracker.getTracker().sendEvent("ui_action", "button_press", "history_mynums", null);
    }
  };

  /**
   * Uses managedQuery, so the activity manages the cursor's lifecycle. Rows without a NUMBER_LOG
   * are left out, and the rest are ordered by BLOCK_TIME descending.
   */
  void ReadHistory(String sortbyoption) {
   // Read History
  Uri blFile = MyUsers.User.CONTENT_URI;
  String[] projBlock = new String[] {
            "_id",
            "NUMBER",
            "NUMBER_LOG",
            "BLOCK_TIME",
          };
  String selectionBlock = "NUMBER_LOG IS NOT NULL";
  String[] selectionArgsBlock = null;
  String sortBlock = "BLOCK_TIME COLLATE LOCALIZED DESC";

  m_curContacts = managedQuery(blFile, projBlock, selectionBlock, selectionArgsBlock, sortBlock);
  // An adapter is created only when rows exist. With no rows the ListView gets none and the
  // empty-history dialog is shown instead.
  if (m_curContacts.getCount() > 0) {
    String[] from = new String[]
  {
    "NUMBER_LOG"
  };
    // SimpleCursorAdapter needs an "_id" column, which is why the projection includes "_id". Each
    // row shows NUMBER_LOG in text1 of the historylist_arrow layout.
    m_slvAdapter = new SimpleCursorAdapter(this,
                                           R.layout.historylist_arrow,
                                           m_curContacts,
                                           from,
                                           new int[] {android.R.id.text1});
    m_lvContacts.setAdapter(m_slvAdapter);
  }

    else {
      // Dialog Popup as a view
      EmptyHistory();
    }
  }

  public void EmptyHistory() {
      DialogEmptyHistory emptyDialog = new DialogEmptyHistory(BlockHistory.this);
      emptyDialog.show();
  }

  @Override
  public void afterTextChanged(Editable s)
  {

  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after)
  {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count)
  {

  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    // The adapter returns its cursor already moved to the tapped position, so NUMBER is read from
    // that row.
    Cursor c = (Cursor) m_lvContacts.getItemAtPosition(position);
    String number = c.getString(c.getColumnIndexOrThrow("NUMBER"));
    // Unknown callers cannot be searched, so the user gets a hint toast and the screen stays open.
    if (number.contentEquals(getString(R.string.label_unknown))) {
      Toast.makeText(getApplicationContext(), R.string.toast_unknown_search, Toast.LENGTH_LONG).show();
    } else {
      Intent i = new Intent();
      i.setClass(this, SearchNumber.class);
      i.putExtra("SearchNumber", number);
      startActivity(i);
      // Closes the history, so Back from SearchNumber does not return to it.
      finish();
    }
  }

  /**
   * Adds up BLOCK_COUNT_TOTAL over every row that has a NUMBER_LOG. Rows with 2, 5 and 1 give 8,
   * and an empty result gives 0.
   */
  public int readTotalBlockCount() {
    Cursor cc = getContentResolver().query(MyUsers.User.CONTENT_URI, new String[]{"BLOCK_COUNT_TOTAL"}, "NUMBER_LOG IS NOT NULL", null, null);
    int total = 0;
    if (cc.moveToFirst()) {
      for (int i = 0; i < cc.getCount(); i++) {
        total = total + cc.getInt(cc.getColumnIndexOrThrow("BLOCK_COUNT_TOTAL"));
        cc.moveToNext();
      }
    }
    cc.close();
    return total;
  }

}
