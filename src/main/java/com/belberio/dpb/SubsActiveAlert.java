/*
 * onCreate sets only language and orientation, then shows a managed dialog; the activity has no
 * layout of its own. onCreateDialog builds that dialog from a layout with a title, a text and a
 * button, and both the button and a cancel end the activity.
 */
package com.belberio.dpb;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Tells the user that the subscription is active, after a manual update; its button closes it.
 */
public class SubsActiveAlert extends Activity {
	public static final boolean DEBUG = false;
	final String LOG_TAG = "nc_SubsActiveAlert";

	static final int CUSTOM_DIALOG_ID = 0 ;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomLanguage.updateLanguage(this);
        // lock portrait orientation unless the screen is extra large
        if (MainMenu.isXLargeScreen(getApplicationContext()) == false) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
       // showDialog calls onCreateDialog for this id the first time and reuses the dialog after
       // that.
       showDialog(CUSTOM_DIALOG_ID) ;
    } //end OnCreate

    @Override 
    public void onStart() {
       super.onStart();
       EasyTracker.getInstance().activityStart(this);
    }

    //Analytics
    @Override 
    public void onStop() {
       super.onStop();
       EasyTracker.getInstance().activityStop(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	// Any other id returns null.
    	if (id == CUSTOM_DIALOG_ID) {
    		dialog = new Dialog(SubsActiveAlert.this);
    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		// A transparent window background lets only the layout's own drawing show.
    		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    		dialog.setContentView(R.layout.dialog_title_text_btn);
    		((TextView) dialog.findViewById(R.id.dialogtitle)).setText(R.string.subsactive_title);
    		((TextView) dialog.findViewById(R.id.dialogtext)).setText(R.string.subsactive_body);
    		Button okbutton = (Button) dialog.findViewById(R.id.ok);
    		okbutton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				dismissDialog(CUSTOM_DIALOG_ID);
    				finish();
    			}
    		});
    		// Back cancels the dialog; finishing here keeps an empty activity from staying on
    		// screen.
    		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			public void onCancel(DialogInterface d) {
    				finish();
    			}
    		});
    	}
    	return dialog;
    } //End onCreateDialog
} //End SubsActiveAlert
