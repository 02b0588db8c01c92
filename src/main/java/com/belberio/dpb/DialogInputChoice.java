/*
 * Offers the ways to pick a number to add: call log, text log, contacts, manual entry and, when
 * one is stored, the last number. The constructor wires each button to this listener. It also
 * calls getLastNumber once, which fills the static loglastnumber that onClick later sends. Each
 * click starts the matching activity by explicit class name and then closes the dialog.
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

public class DialogInputChoice extends Dialog implements android.view.View.OnClickListener 
{
	final String LOG_TAG = "nc_DialogInputChoice";
	public static final boolean DEBUG = false;

	  Button CallLogButton;
	  Button TxtLogButton;
	  Button ContactsButton;
	  Button EnterButton;
	  Button LastNumButton;
	  /**
	   * This field is static, so every instance of this class shares it, and each construction
	   * overwrites it with the current stored value. The last-number click sends whatever the
	   * field holds at the moment of the click.
	   */
	  static String loglastnumber = "";

	  public DialogInputChoice(Context context) 
	  {
	    super(context);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    setContentView(R.layout.dialog_input_choice);
	    CallLogButton = (Button)findViewById(R.id.CallLog);
	    CallLogButton.setOnClickListener(this);
	    TxtLogButton = (Button)findViewById(R.id.TxtLog);
	    TxtLogButton.setOnClickListener(this);
	    ContactsButton = (Button)findViewById(R.id.Contacts);
	    ContactsButton.setOnClickListener(this);
	    EnterButton = (Button)findViewById(R.id.Enter);
	    EnterButton.setOnClickListener(this);
	    // Last number?
	    boolean hasLastNumber = getLastNumber();
	    // With an empty stored value the button is hidden and gets no listener, so its branch in
	    // onClick is never reached. The field is assigned on both paths, so the comparison in
	    // onClick always has a real view to check against.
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
			// The log pickers get a boolean true under AddNumber, while the last-number branch
			// puts the number itself under the same key as a String. Each receiving activity must
			// read the type it is sent.
			i.putExtra("AddNumber", true);
			getContext().startActivity(i);
	        dismiss();
	    }
	    if(v == TxtLogButton)
	    {
	    	Intent i = new Intent();
			i.setClassName("com.belberio.dpb", "com.belberio.dpb.TxtLogSelect");
			i.putExtra("AddNumber", true);
			getContext().startActivity(i);
	        dismiss();
	    }
	    if(v == ContactsButton)
	    {
	    	Intent i = new Intent();
			i.setClassName("com.belberio.dpb", "com.belberio.dpb.ContactSelect");
			getContext().startActivity(i);
	        dismiss();
	    }
	    if(v == EnterButton)
	    {
	    	Intent i = new Intent();
			i.setClassName("com.belberio.dpb", "com.belberio.dpb.DialogEnterNumber");
			getContext().startActivity(i);
	        dismiss();
	    }
	    if(v == LastNumButton)
	    {
	    	Intent i = new Intent();
			i.setClassName("com.belberio.dpb", "com.belberio.dpb.EditNumbers");
			i.putExtra("AddNumber", loglastnumber);
			getContext().startActivity(i);
	        dismiss();
	    }
	  }
	  
	  /**
	   * Reads the key csettings_lastNumber from a preferences file of the same name, with "" as
	   * the default. It returns true only for a non-empty value. For example, a stored 12345 makes
	   * the button read the last-number label, a space, then 12345.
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
