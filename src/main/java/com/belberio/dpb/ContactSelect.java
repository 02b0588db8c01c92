/*
 * Lists the device's visible contacts that have a phone number, narrows the list as the user
 * types, and on a tap offers that contact's numbers in a dialog. The chosen number goes through
 * MainMenu.CleanNumber and is sent to EditNumbers under the "AddNumber" extra. onCreate builds the
 * whole layout in code: a nav bar at the top, the search box pinned to the bottom, and the list
 * between them. It then calls ReadContacts to fill the list. Each keystroke reaches onTextChanged,
 * which passes the text to the adapter's filter; the filter provider reruns the contacts query
 * with a LIKE pattern.
 */
package com.belberio.dpb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * The activity registers itself as both the search box's text watcher and the list's click
 * listener, so those callbacks live on this class.
 */
public class ContactSelect extends Activity implements TextWatcher, AdapterView.OnItemClickListener
{
	final String LOG_TAG = "nc_ContactSelect";
	public static final boolean DEBUG = false;

	/**
	 * Shows DISPLAY_NAME rows; ReadContacts creates a new one and its filter provider on each
	 * call.
	 */
	SimpleCursorAdapter m_slvAdapter;
	ListView m_lvContacts;
	EditText m_etSearch;
	/**
	 * Holds the cursor from the unfiltered query, which onDestroy closes.
	 */
	Cursor m_curContacts;
	
	/**
	 * The two bar ids let the middle list's ABOVE and BELOW rules point at the bars, so they must
	 * differ.
	 */
	final int idTopLayout = 2;
	final int idBotLayout = 3;
	public String[] numbers;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        CustomLanguage.updateLanguage(ContactSelect.this);

        
        // Only screens that are not extra large are locked to portrait; extra-large ones may
        // rotate.
        if(MainMenu.isXLargeScreen(getApplicationContext()) == false)
		{
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

    	// EditText.setTextSize(float) reads this as scaled pixels, so the search text is 15 sp.
    	int nTextH = 15;
		
		// Converts 5 dp to pixels for this display; at a density of 2.0 this gives 10 px of
		// padding on each side of the bottom bar.
		int paddingvalue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		
		// Global panel
		RelativeLayout global_panel = new RelativeLayout(this);
		global_panel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        global_panel.setBackgroundResource(R.drawable.background_cross);
    	global_panel.setGravity(Gravity.CENTER_HORIZONTAL
    	        | Gravity.FILL_HORIZONTAL
    	        | Gravity.CENTER_VERTICAL
    	        | Gravity.FILL_VERTICAL);
		
		// Add "Nav Bar"
		RelativeLayout ibMenu = new RelativeLayout(this);
		ibMenu.setId(idTopLayout);
		RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); // LayoutParams(matchparent,wrapcontent)
		topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		global_panel.addView(ibMenu,topParams);
         
        // Add nav bar items
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated bar becomes a child of ibMenu and the findViewById
        // calls below can reach its buttons.
        inflater.inflate(R.layout.navbarwithcall, ibMenu, true);
        
    	// Add "BACK".
	    Button button = (Button)ibMenu.findViewById(R.id.actionbar_home);
	    button.setOnClickListener(abHome);
	    
	    // Add "CALL".
	    Button button1 = (Button)ibMenu.findViewById(R.id.actionbar_call);
	    // The call button leaves for the call-log picker instead of the contact list.
	    button1.setOnClickListener(abCommand);
               
        // Set title text in center
	    TextView intitle = (TextView)ibMenu.findViewById(R.id.actionbar_title);
	    intitle.setText(getString(R.string.prompt_contacts_title));

	    	
        // The Bot Layout is called Menu
		RelativeLayout ibMenuBot = new RelativeLayout(this);
		// The id must be set before midParams uses ibMenuBot.getId() in its ABOVE rule.
		ibMenuBot.setId(idBotLayout);
		ibMenuBot.setPadding(paddingvalue, paddingvalue, paddingvalue, paddingvalue);
		// Add bot layout to global layout
		RelativeLayout.LayoutParams botParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); // LayoutParams(matchparent,wrapcontent)
		botParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		global_panel.addView(ibMenuBot,botParams);
	    
	    
		// EDIT TEXT SEARCH
		m_etSearch = new EditText(this);
		m_etSearch.setHint(R.string.label_searchname);
		m_etSearch.setTextSize(nTextH);
		m_etSearch.setTextColor(Color.BLACK);
		m_etSearch.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		// Every edit then runs onTextChanged, which filters the contact list.
		m_etSearch.addTextChangedListener(this);

		// Add everything to botLayout
		RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);  // LayoutParams(matchparent,wrapcontant)
		layoutparams.leftMargin = 0;
		layoutparams.topMargin = 0;
		ibMenuBot.addView(m_etSearch,layoutparams);
		
		
		
		// Mid Layout linear for contacts list
		LinearLayout midLayout = new LinearLayout(this); 
		midLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT)); 
		midLayout.setOrientation(LinearLayout.VERTICAL); 
		RelativeLayout.LayoutParams midParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); 
		// Together with the BELOW rule, this keeps the list between the two bars so it never
		// covers the search box.
		midParams.addRule(RelativeLayout.ABOVE, ibMenuBot.getId());
		midParams.addRule(RelativeLayout.BELOW, ibMenu.getId());
		global_panel.addView(midLayout,midParams);
		
		
		// Mid Layout LIST	
		m_lvContacts = new ListView(this);
		m_lvContacts.setOnItemClickListener(this);
		// A transparent cache hint lets the background drawable show while the list scrolls.
		m_lvContacts.setCacheColorHint(Color.TRANSPARENT); // Get rid of black background when scrolling
		// Add list to mid layout
		midLayout.addView(m_lvContacts);
		
		
		// Get contacts list
		ReadContacts("");
		
		// Set Global View
		setContentView(global_panel);
	}
	
	@Override
	public void onStart() {
	   super.onStart();
	   // Starts the analytics session; onStop ends it, so the two calls stay paired.
	   EasyTracker.getInstance().activityStart(this);
	   
	}

	@Override
	public void onStop() {
	   super.onStop();
	   EasyTracker.getInstance().activityStop(this);
	   
	}
	/**
	 * Queries the contacts provider and binds each DISPLAY_NAME into text1 of a numberlist_arrow
	 * row. It also installs the provider that answers search filtering, and sets the result on the
	 * list.
	 */
	void ReadContacts(String sort)
	{
		Uri uri = ContactsContract.Contacts.CONTENT_URI; 
		// _ID is included even though it is not displayed, because CursorAdapter needs a column
		// named _id.
		String[] projection = new String[] {ContactsContract.Contacts._ID,ContactsContract.Contacts.DISPLAY_NAME };
		// Keeps only contacts in a visible group that also have at least one phone number, so
		// tapping a row normally finds numbers.
		String where = ContactsContract.Contacts.IN_VISIBLE_GROUP+" = 1 AND "+ContactsContract.Contacts.HAS_PHONE_NUMBER+" = 1";
        String[] selectionArgs = null;
        // Not managed, as the adapter closes it once a filter replaces it; it is sorted by display
        // name in the locale's collation.
        m_curContacts = getContentResolver().query(uri,projection,where,selectionArgs,ContactsContract.Contacts.DISPLAY_NAME+" COLLATE LOCALIZED ASC");
        
        final String[] fields = new String[] { ContactsContract.Contacts.DISPLAY_NAME };

		m_slvAdapter = new SimpleCursorAdapter(this, R.layout.numberlist_arrow, m_curContacts, fields, new int[] {android.R.id.text1 });
		
		// The adapter's Filter calls runQuery on a background thread and swaps the returned cursor
		// in when it finishes.
		m_slvAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				Uri uri = ContactsContract.Contacts.CONTENT_URI; 
				String[] projection = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
				// Uses the same conditions as the first query plus a name match on the typed text.
				String where = ContactsContract.Contacts.IN_VISIBLE_GROUP+" = '1' AND "+ContactsContract.Contacts.HAS_PHONE_NUMBER+" = 1 AND "+ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
				// The text is wrapped for a substring match: typing "an" gives "%an%", which
				// matches both "Anna" and "Daniel". Empty text gives "%%", which matches every
				// name again.
				String[] selectionArgs = new String[] { "%" + constraint + "%" };
				
				return getContentResolver().query(uri,projection,where,selectionArgs,ContactsContract.Contacts.DISPLAY_NAME+" COLLATE LOCALIZED ASC");
			}
		});
		m_lvContacts.setAdapter(m_slvAdapter);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// ContentResolver.query can return null, hence the check before closing.
		if( m_curContacts != null)
		{
			m_curContacts.close();
		}
		// Unregisters the activity as the search box's text watcher when the screen is destroyed.
		m_etSearch.removeTextChangedListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,long id) 
	{
		// Get line clicked
		Cursor c = (Cursor)m_lvContacts.getItemAtPosition(position);
		c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
		// The contact's _id identifies its phone rows in the query below.
		int nId = c.getInt(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
		
				
		// Get all numbers associated with that contact
		ContentResolver cr = getContentResolver();
		// The query fetches every phone data row of this contact, with all columns and no sort
		// order.
		Cursor pCur = cr.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = " + nId,
				null, null);
		
		// The array is sized to the row count, so each phone row fills exactly one slot; a contact
		// with no rows gives an empty array and an empty dialog.
		String[] contactNumbers = new String[pCur.getCount()];
		
		// moveToFirst is false on an empty cursor, so the loop is skipped.
		if (pCur.moveToFirst()) 
		{
			for(int i = 0; i < pCur.getCount(); i++)
			{
				String number = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				
				contactNumbers[i] = number;
				
				pCur.moveToNext();
			}
		
		}
		// The numbers are already copied into strings, so the cursor can be closed before the
		// dialog opens.
		pCur.close();
		
		// Launch number select
		NumberSelect(contactNumbers);
	}
		/**********************************
		 * ActionBar Listeners 
		 **********************************/
	    View.OnClickListener abHome = new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
		   		// Close this screen
	    		finish();
		   	}
		};
	    /**
	     * Opens CallLogSelect with a boolean AddNumber of true, then finishes so Back does not
	     * return to this list.
	     */
	    View.OnClickListener abCommand = new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {	
		   		Intent i = new Intent();
	 			// The target is set by package and class name, not by a class literal.
	 			i.setClassName("com.belberio.dpb", "com.belberio.dpb.CallLogSelect");
	 			i.putExtra("AddNumber", true);
	 			startActivity(i);
	 			finish();
		   	}
		};
		
		
	/**
	 * Shows chooseNumber as a dialog list; the tapped position indexes straight back into the same
	 * array.
	 */
	public void NumberSelect(String[] chooseNumber)
    {
    	// Log the numbers to choose from
    	for(int i = 0; i < chooseNumber.length; i++)
		{
    		if(DEBUG)Log.d(LOG_TAG,"Numbers to select:" + chooseNumber[i]);
    	}
    	
    	ListView list = new ListView(this);
    	// Each string becomes one row built from the numberlist layout.
    	ArrayAdapter<String> aa = new ArrayAdapter<String>(this, R.layout.numberlist,  chooseNumber);
    	list.setAdapter(aa);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// item is the position of the tapped row, which matches the index in chooseNumber because
		// the same adapter supplies both.
		builder.setAdapter(aa,
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) 
			{
				// The raw contact number goes through MainMenu.CleanNumber with type 0 before it
				// is passed on.
				final String finalnumber = MainMenu.CleanNumber(chooseNumber[item],0);
				
				Intent i = new Intent();
				i.setClassName("com.belberio.dpb", "com.belberio.dpb.EditNumbers");
				i.putExtra("AddNumber", finalnumber);
				// This activity is not finished here, so Back from EditNumbers returns to the
				// contact list.
				startActivity(i);
				
			}
		});
		builder.setTitle(R.string.prompt_numberchoice_title).show();
    }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Filter the search
		if(m_slvAdapter != null)
		{
			// Filtering runs asynchronously through the FilterQueryProvider set in ReadContacts.
			m_slvAdapter.getFilter().filter(s);
			m_lvContacts.setAdapter(m_slvAdapter); 
		}
		
	}
	
	/**
	 * Only onTextChanged is needed for filtering, so both this callback and afterTextChanged are
	 * left empty.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	
}
