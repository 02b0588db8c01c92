/*
 * Offers sources for a number to search: call log, text log, manual entry and, when one is stored,
 * the last number. The constructor attaches this listener to every button and calls getLastNumber,
 * which loads the static loglastnumber and decides whether the last-number button appears. Each
 * click starts its activity by explicit class name and dismisses the dialog.
 */
package com.belberio.dpb;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class DialogSearchChoice extends Dialog implements android.view.View.OnClickListener 
{
	final String LOG_TAG = "nc_DialogSearchChoice";
	public static final boolean DEBUG = false;

	  Button CallLogButton;
	  Button TxtLogButton;
	  Button EnterButton;
	  Button LastNumButton;
	  /**
	   * This field is static and shared across instances of this class. Each construction reloads
	   * it, and the last-number click sends whatever it holds when tapped.
	   */
	  static String loglastnumber = "";

	  public DialogSearchChoice(Context context) 
	  {
	    super(context);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    setContentView(R.layout.dialog_search_choice);
	    CallLogButton = (Button)findViewById(R.id.CallLog);
	    CallLogButton.setOnClickListener(this);
	    TxtLogButton = (Button)findViewById(R.id.TxtLog);
	    TxtLogButton.setOnClickListener(this);
	    EnterButton = (Button)findViewById(R.id.Enter);
	    EnterButton.setOnClickListener(this);
	    // Last number?
	    boolean hasLastNumber = getLastNumber();
	    // When no number is stored, the button is set to GONE and never gets a listener, so the
	    // LastNum branch of onClick cannot run.
	    if(hasLastNumber)
	    {
	    	String lastnumbertitle = context.getString(R.string.label_lastnum) + " " + loglastnumber;
	    	LastNumButton = (Button)findViewById(R.id.LastNum);
	    	LastNumButton.setText(lastnumbertitle);
	    	LastNumButton.setOnClickListener(this);
	    }
	    else
	    {
	    	LastNumButton = (Button)findViewById(R.id.LastNum);
	    	LastNumButton.setVisibility(View.GONE);
	    }
	  }

	  @Override
	  public void onClick(View v) 
	  {
	    if(v == CallLogButton)
	    {
	    	Intent i = new Intent();
			i.setClassName("com.belberio.dpb", "com.belberio.dpb.CallLogSelect");
			// The log pickers get SearchNumber as a boolean true, while the last-number branch
			// sends the number as a String under that same key.
			i.putExtra("SearchNumber", true);
			getContext().startActivity(i);
	        dismiss();
	    }
	    if(v == TxtLogButton)
	    {
	    	Intent i = new Intent();
			i.setClassName("com.belberio.dpb", "com.belberio.dpb.TxtLogSelect");
			i.putExtra("SearchNumber", true);
			getContext().startActivity(i);
	        dismiss();
	    }
	    if(v == EnterButton)
	    {
	    	Intent i = new Intent();
			i.setClassName("com.belberio.dpb", "com.belberio.dpb.DialogEnterNumberSearch");
			getContext().startActivity(i);
	        dismiss();
	    }
	    if(v == LastNumButton)
	    {
	    	Intent i = new Intent();
			i.setClassName("com.belberio.dpb", "com.belberio.dpb.SearchNumber");
			i.putExtra("SearchNumber", loglastnumber);
			getContext().startActivity(i);
	        dismiss();
	    }
	  }
	  
	  /**
	   * Looks up csettings_lastNumber in its same-named preferences file with "" as the default,
	   * and returns true only when the length is above zero.
	   */
	  boolean getLastNumber()
	  {
			SharedPreferences mPref = getContext().getSharedPreferences("csettings_lastNumber", Context.MODE_PRIVATE);
			loglastnumber = mPref.getString("csettings_lastNumber", "");
			if( loglastnumber.length() > 0 )
				return true;
			else
				return false;
	  }
}
