/*
 * Shows a borderless help dialog whose one button marks the tutorial as done and opens the
 * tutorial screen. The constructor builds the view from the shared title-text-button layout and
 * fills in its strings. onClick then writes the flag through workPref, starts the activity and
 * closes the dialog, in that order.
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
import android.widget.TextView;

public class DialogHelpTutorial extends Dialog implements android.view.View.OnClickListener 
{
	final String LOG_TAG = "nc_DialogHelpTutorial";
	public static final boolean DEBUG = false;

	  TextView title;
	  TextView text;
	  Button okButton;

	  public DialogHelpTutorial(Context context) 
	  {
	    super(context);
	    
	    // The title feature has to be requested before setContentView, or the window raises an
	    // error. The transparent background leaves the visible frame to the layout.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    setContentView(R.layout.dialog_title_text_btn);
	    title = (TextView)findViewById(R.id.dialogtitle);
	    title.setText(context.getString(R.string.tutorial_help_title));
	    
	    text = (TextView)findViewById(R.id.dialogtext);
	    text.setText(context.getString(R.string.tutorial_help_body));
	    
	    // Other dialogs reuse this layout, so the button label is set here to the launch text
	    // instead of coming from the layout.
	    okButton = (Button)findViewById(R.id.ok);
	    okButton.setText(context.getString(R.string.tutorial_launch));
	    okButton.setOnClickListener(this);
	  }

	  public void onClick(View v) 
	  {
	    if(v == okButton)
	    {
	    	// This stores 1 under csettings_tutorialDone, in a preferences file of that same name,
	    	// so any reader must use that name for both the file and the key.
	    	workPref("write", "csettings_tutorialDone", 1);
	    	Intent i = new Intent();
			// The component is named explicitly inside the app's own package, so no intent filter
			// is needed to resolve it.
			i.setClassName("com.belberio.dpb", "com.belberio.dpb.TutorialScreen");
			getContext().startActivity(i);
	    	dismiss();
	    }	  
	  }
	  
	  /**
	   * Int preference helper using a preferences file named after the key itself. "read" returns
	   * the stored value or the given one, "write" stores the value and returns it, and any other
	   * type returns -1.
	   */
	  public int workPref(String type, String pref, int value)
	  {
			int result = -1;
			if(type == "read")
			{
				SharedPreferences mPref = getContext().getSharedPreferences(pref, Context.MODE_PRIVATE);
				result = mPref.getInt(pref, value);
			}
			else if(type == "write")
			{
				SharedPreferences mPref = getContext().getSharedPreferences(pref, Context.MODE_PRIVATE);
				mPref.getInt(pref, 0);
				mPref.edit().putInt(pref, value).commit();
				result = value;
			}
			
			return result;
	  }
}
