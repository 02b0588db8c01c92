/*
 * Shows the subscription balance held in MainMenu.subscriptionbalance followed by a days label.
 * The OK button opens the BuyNowIPT activity and closes the dialog. The text is set once, at
 * construction, so a later change to the balance does not show while the dialog is open.
 */
package com.belberio.dpb;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class DialogSubsPopup extends Dialog implements android.view.View.OnClickListener 
{
	final String LOG_TAG = "nc_DialogSubsPopup";
	public static final boolean DEBUG = false;
	String number = "";

	  TextView info;
	  Button okButton;

	  public DialogSubsPopup(Context context) 
	  {
	    super(context);
	    // The no-title feature must be requested before setContentView; the transparent window
	    // background lets the subscription layout draw its own frame.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    setContentView(R.layout.subscriptionpopup);
	    okButton = (Button)findViewById(R.id.ok);
	    okButton.setOnClickListener(this);
	    info = (TextView)findViewById(R.id.info);
	    if(MainMenu.subscriptionbalance.length() > 0)
	    	info.setText(MainMenu.subscriptionbalance + " " + context.getString(R.string.label_subsinfo_days));
	    else
		    info.setText(context.getString(R.string.unknown_subsinfo) + " " + context.getString(R.string.label_subsinfo_days));
	    info.setText(MainMenu.subscriptionbalance + " " + context.getString(R.string.label_subsinfo_days));
	  }

	  public void onClick(View v) 
	  {
	    if(v == okButton)
	    {
	    	Intent i = new Intent();
			// The activity is named explicitly in the app's own package. The dialog is dismissed
			// right after the activity starts, so it does not remain behind the purchase screen.
			i.setClassName("com.belberio.dpb", "com.belberio.dpb.BuyNowIPT");
			getContext().startActivity(i);
	        dismiss();
	    }
	  }
}
