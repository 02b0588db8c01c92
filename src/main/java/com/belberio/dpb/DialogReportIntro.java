/*
 * Shows the report intro text in the shared title-text-button layout. Pressing OK writes
 * csettings_reportintroDone as 1 through workPref and then closes the dialog. The flag is only
 * written here, never read.
 */
package com.belberio.dpb;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class DialogReportIntro extends Dialog implements android.view.View.OnClickListener 
{
	final String LOG_TAG = "nc_DialogReportIntro";
	public static final boolean DEBUG = false;

	  TextView title;
	  TextView text;
	  Button okButton;
	  boolean dismissed = true;

	  public DialogReportIntro(Context context) 
	  {
	    super(context);
	    
	    // This call must come before setContentView, which fixes the window's features. The
	    // transparent background leaves the framing to the layout.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    setContentView(R.layout.dialog_title_text_btn);
	    title = (TextView)findViewById(R.id.dialogtitle);
	    title.setText(context.getString(R.string.reportintro_title));
	    
	    text = (TextView)findViewById(R.id.dialogtext);
	    text.setText(context.getString(R.string.reportintro_msg));
	    
	    okButton = (Button)findViewById(R.id.ok);
	    okButton.setText(context.getString(R.string.button_ok));
	    okButton.setOnClickListener(this);
	  }

	  public void onClick(View v) 
	  {
	    if(v == okButton)
	    {
	    	// The value is stored in a preferences file named csettings_reportintroDone under that
	    	// same key. Any reader must use this name for both the file and the key.
	    	workPref("write", "csettings_reportintroDone", 1);
	    	dismiss();
	    }	  
	  }
	  
	  /**
	   * Int preference helper. "read" returns the stored value or the given one,
	   * "write" stores the value and returns it, and any other type gives -1.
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
