/*
 * Shows the welcome tutorial alert, whose one button records that the tutorial was done and opens
 * the tutorial screen. The constructor fills the shared title-text-button layout with the alert
 * strings and a launch label. onClick writes the flag through workPref before starting the
 * activity and dismissing.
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

public class DialogWelcomeTutorial extends Dialog implements android.view.View.OnClickListener 
{
	final String LOG_TAG = "nc_DialogWelcomeTutorial";
	public static final boolean DEBUG = false;

	  TextView title;
	  TextView text;
	  Button okButton;
	  boolean dismissed = true;

	  public DialogWelcomeTutorial(Context context) 
	  {
	    super(context);
	    
	    // Requesting the feature has to happen before setContentView. The transparent background
	    // lets the layout supply the visible frame.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    setContentView(R.layout.dialog_title_text_btn);
	    title = (TextView)findViewById(R.id.dialogtitle);
	    title.setText(context.getString(R.string.tutorial_alert_title));
	    
	    text = (TextView)findViewById(R.id.dialogtext);
	    text.setText(context.getString(R.string.tutorial_alert_body));
	    
	    okButton = (Button)findViewById(R.id.ok);
	    // The shared layout's button is relabelled here with the launch text rather than a plain
	    // OK.
	    okButton.setText(context.getString(R.string.tutorial_launch));
	    okButton.setOnClickListener(this);
	  }

	  public void onClick(View v) 
	  {
	    if(v == okButton)
	    {
	    	// This writes the same csettings_tutorialDone key and file as the help tutorial
	    	// dialog, so both dialogs mark the same flag.
	    	workPref("write", "csettings_tutorialDone", 1);
	    	Intent i = new Intent();
			// The target is named explicitly, so the intent resolves without any filter.
			i.setClassName("com.belberio.dpb", "com.belberio.dpb.TutorialScreen");
			getContext().startActivity(i);
	    	dismiss();
	    }	  
	  }
	  
	  /**
	   * Int preference helper using a file named after the key. "read" returns the stored value or
	   * the given one, "write" stores the value and returns it, and any other type returns -1.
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
