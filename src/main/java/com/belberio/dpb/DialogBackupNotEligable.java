/*
 * Shows a dialog that tells the user backup needs an upgrade and cannot be closed except through
 * its two buttons. It uses the shared title, text and two-button layout. Both buttons first record
 * "done" under csettings_backup. Each then opens an activity in this app by class name: the
 * purchase screen for Buy, the preferences screen for Cancel. It then dismisses the dialog and
 * sends an analytics button-press event named after the button. workPrefString stores each string
 * preference in its own private preferences file, named after the key.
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

import com.google.analytics.tracking.android.EasyTracker;

public class DialogBackupNotEligable extends Dialog implements
android.view.View.OnClickListener {

	public static final boolean DEBUG = false;
	final String LOG_TAG = "nc_DialogBackupNotEligable";

	Button buyButton;
	Button laterButton;
    boolean dismissed = true;
	TextView title;
	TextView text;
	String message;
	public DialogBackupNotEligable(Context context) {
		super(context);

		 /** 'Window.FEATURE_NO_TITLE' - Used to hide the title */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_title_text_btn_btn);
        
        title = (TextView) findViewById(R.id.dialogtitle);
        title.setText(context.getString(R.string.backup_title));

    	// The activation text and the general upgrade text are joined with a blank line between
    	// them.
    	message = context.getString(R.string.backup_activate) + "\n\n" + context.getString(R.string.general_upgrade);

    	text = (TextView) findViewById(R.id.dialogtext);
        text.setText(message);
        
    	buyButton = (Button) findViewById(R.id.btn1);
        buyButton.setText(context.getString(R.string.menu_buynow));
        buyButton.setOnClickListener(this);

        laterButton = (Button) findViewById(R.id.btn2);
        laterButton.setText(context.getString(R.string.button_cancel));
        laterButton.setOnClickListener(this);
			

		// Together these stop both a tap outside and the back key from closing the dialog, so it
		// ends only through onClick.
		this.setCanceledOnTouchOutside(false);
		this.setCancelable(false);
	}
	
	@Override
	public void onClick(View v) {
		if (v == buyButton){
			// This is written before either screen opens. DialogBackupNumbers reads this key when
			// it is built, so the next time it shows its restore layout instead of the backup
			// offer.
			workPrefString("write", "csettings_backup", "done"); 
			
			Intent i = new Intent();
			i.setClassName("com.belberio.dpb", "com.belberio.dpb.BuyNowIPT");
			getContext().startActivity(i);
			
			dismiss();
			// The event is sent after dismiss(), using the context the dialog still holds.
			EasyTracker.getInstance().setContext(getContext());
            EasyTracker.getTracker().sendEvent("ui_action", "button_press", "backupupgrade_buy", null);
		}
		if (v == laterButton){
			workPrefString("write", "csettings_backup", "done"); 

			Intent i = new Intent();
			i.setClassName("com.belberio.dpb", "com.belberio.dpb.Preferences");
			getContext().startActivity(i);

			dismiss();
			EasyTracker.getInstance().setContext(getContext());
            EasyTracker.getTracker().sendEvent("ui_action", "button_press", "backupupgrade_later", null);
		}
	}
	/**
	 * A "read" returns the stored string, or value when nothing is stored. A "write" commits value
	 * synchronously and returns it. A type that matches neither branch returns "error" and touches
	 * nothing. For example, a read of csettings_backup opens the preferences file csettings_backup
	 * and reads the key of the same name.
	 */
	public String workPrefString(String type, String pref, String value){
		String result = "";
		if (type == "read"){
			SharedPreferences mPref = getContext().getSharedPreferences(pref, Context.MODE_PRIVATE);
			result = mPref.getString(pref, value);	
		}else if(type == "write"){
			SharedPreferences mPref = getContext().getSharedPreferences(pref, Context.MODE_PRIVATE);
			mPref.getString(pref, "");
			result = value; 
			mPref.edit().putString(pref, value).commit(); 

		}else{
			result = "error";
		}
		return result;
	}
}
