/*
 * Shows the number of the most recent incoming call or text, read from static fields on MainMenu,
 * and offers actions on it. The constructor copies the number and the call-or-text label from
 * MainMenu when the dialog is built, so later changes to those fields do not reach an open dialog.
 * It fills the title and, when a contact matches, the contact name. Each of the four buttons
 * starts an activity in the same package, passing the number as an extra, and then closes the
 * dialog.
 */
package com.belberio.dpb;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract.PhoneLookup;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class DialogLastChoice extends Dialog implements OnClickListener {

	public static final boolean DEBUG = false;
	final String LOG_TAG = "nc_DialogLastChoice";
	
    TextView	LastNumberTitle;
    TextView	LastNumberName;
    Button     	SearchButton; 
    Button     	BlockButton; 
    Button     	UnblockButton; 
    Button     	ReportButton; 
    String		dialoglastnumber; 
    String		dialoglasttype; 
    
	public DialogLastChoice(Context context) {
		super(context);
		
		// A value of 0 picks the call label and 1 picks the text label; any other value leaves
		// dialoglasttype null, so the title would start with "null".
		switch(MainMenu.loglasttype){
			case 0: dialoglasttype = context.getString(R.string.label_call_from);break; //for call
			case 1: dialoglasttype = context.getString(R.string.label_txt_from);break; //for SMS
		}
		
		// The length check below calls a method on this value, so it must not be null here.
		dialoglastnumber = MainMenu.loglastnumber;  
       
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_last_choice);
        
        SearchButton = (Button) (findViewById(R.id.Search));
        SearchButton.setOnClickListener(this);
        	
        BlockButton = (Button) (findViewById(R.id.Block));
        BlockButton.setOnClickListener(this);
        
        UnblockButton = (Button) (findViewById(R.id.Unblock));
        UnblockButton.setOnClickListener(this);
        
        ReportButton = (Button) (findViewById(R.id.Report));
        ReportButton.setOnClickListener(this);
        
        // fill number
        if (dialoglastnumber.length()>0){
        	LastNumberTitle = (TextView) (findViewById(R.id.LastNumberTitle));
        	// With csettings_country "44" and number "12345", the title reads the label, a space,
        	// then "44-12345".
        	LastNumberTitle.setText(dialoglasttype+" "+MainMenu.csettings_country+"-"+dialoglastnumber);
        	// The lookup returns an empty string when no contact matches, so the name view is only
        	// filled for a known contact; the query runs again on the next line to get the text.
        	if (getContactDisplayNameByNumber(dialoglastnumber).length()>0){
        		LastNumberName = (TextView) (findViewById(R.id.LastNumberName));
        		LastNumberName.setText(getContactDisplayNameByNumber(dialoglastnumber));
        	}
        }else{
        	LastNumberTitle = (TextView) (findViewById(R.id.LastNumberTitle));
        	LastNumberTitle.setText(context.getString(R.string.prompt_last_empty_msg));
        }
            
	}
	

	@Override
	public void onClick(View v){	
		// Views are matched by identity; Block and Unblock both open EditNumbers, and only the
		// extra's key ("AddNumber" or "UnblockNumber") tells that activity which action to take.
		if (v == SearchButton){	
			Intent findNum = new Intent();
			findNum.setClassName("com.belberio.dpb", "com.belberio.dpb.SearchNumber");
			findNum.putExtra("SearchNumber", dialoglastnumber);
			getContext().startActivity(findNum);
			
			dismiss();
		}
		if (v == BlockButton){	
			Intent findNum = new Intent();
			findNum.setClassName("com.belberio.dpb", "com.belberio.dpb.EditNumbers");
			findNum.putExtra("AddNumber", dialoglastnumber);
			getContext().startActivity(findNum);
			
			dismiss();
		}
		if (v == UnblockButton){	
			Intent findNum = new Intent();
			findNum.setClassName("com.belberio.dpb", "com.belberio.dpb.EditNumbers");
			findNum.putExtra("UnblockNumber", dialoglastnumber);
			getContext().startActivity(findNum);
			
			dismiss();
		}
		if (v == ReportButton){	
			Intent findNum = new Intent();
			findNum.setClassName("com.belberio.dpb", "com.belberio.dpb.ReportNumber");
			findNum.putExtra("ReportNumber", dialoglastnumber);
			getContext().startActivity(findNum);
			
			dismiss();
		}
	}

/** try to get the contact name for the selected number via ContactsContract.PhoneLookup */
    public String getContactDisplayNameByNumber(String number) {
        // The number is URL-encoded so it forms a single path segment of the phone lookup filter
        // URI.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        String name = "";
        
        ContentResolver contentResolver = getContext().getContentResolver();
        Cursor contactLookup = contentResolver.query(uri, new String[] {
                BaseColumns._ID, PhoneLookup.DISPLAY_NAME }, null, null, null);

        try {
            // Only the first matching row is read when several contacts share the number.
            if (contactLookup != null && contactLookup.getCount() > 0) {
                contactLookup.moveToNext();
                name = contactLookup.getString(contactLookup
                        .getColumnIndex(PhoneLookup.DISPLAY_NAME));
            }
        } finally {
            // Closing in finally releases the cursor even if reading the column throws.
            if (contactLookup != null) {
                contactLookup.close();
            }
        }
        // A found name such as "Ann" becomes "(Ann)", while an empty result stays empty so the
        // caller's length test still works.
        if (name.length()>0)  name = "("+name+")";

        return name;
    }
	
}
