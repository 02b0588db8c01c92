/*
 * Shows one custom dialog as soon as the activity is created; its save button closes the dialog,
 * opens BuyNowIPT and logs an analytics event. The activity sets no layout of its own, so the
 * dialog is all the user sees. Back, whether on the dialog or on the activity, just finishes, and
 * the menu key is swallowed.
 */
package com.belberio.dpb;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public class SubsChangeAlert extends Activity {
	public static final boolean DEBUG = false;
	final String LOG_TAG = "nc_SubsChangeAlert";
	Button customDialog_Save;
	
	/**
	 * The managed-dialog id that showDialog, onCreateDialog and dismissDialog must all use.
	 */
	static final int CUSTOM_DIALOG_ID = 0 ;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomLanguage.updateLanguage(this);
        // lock portrait orientation unless the screen is extra large
        if (MainMenu.isXLargeScreen(getApplicationContext()) == false) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
       
       // The first showDialog call with this id makes the framework call onCreateDialog; later
       // calls reuse the dialog it returned.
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
     
//SUBROUTINES BELOW*****************

//onCreateDialog
    @Override
    protected Dialog onCreateDialog(int id) {
    	
    	// Stays null for any id other than CUSTOM_DIALOG_ID.
    	Dialog dialog = null;

    	    
    	switch(id)   
    	    {   
    	    case CUSTOM_DIALOG_ID:    
    	         dialog = new Dialog(SubsChangeAlert.this);
    	         // The no-title feature has to be requested before setContentView, or the window
    	         // rejects it.
    	         dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);    	         
    	         // A transparent window background means only the shape drawn by the dialog layout
    	         // is visible.
    	         dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    	         dialog.setContentView(R.layout.dialog_subschangealert);    
    	         customDialog_Save = (Button) dialog.findViewById(R.id.save);
    	         customDialog_Save.setOnClickListener(customDialog_SaveOnClickListener);
    	         //catch and override Back button press
    	         dialog.setOnKeyListener(new Dialog.OnKeyListener() {
    	        	 @Override
    	        	 public boolean onKey(DialogInterface dialog_temp, int keyCode_temp,  KeyEvent event_temp) {
    	        		 boolean key_back_return_value = false;
    	        		 if (keyCode_temp == KeyEvent.KEYCODE_BACK) {
    	        			 key_back_return_value = true;
    	        			 
    	        			 //process the back action here
    	        			 finish();
    	        			
    	        		 } 
    	        		 return key_back_return_value;
    	        	 }
    	         });
    	         break;
    	 
    	    default:    
    	    	break;
    	    } 
    	 
    	    return dialog;
    	} //End onCreateDialog
    
//customDialog save listener
    private View.OnClickListener customDialog_SaveOnClickListener = new View.OnClickListener () {
   		public void onClick(View v) {
   			
   			
   			// The dialog is dismissed before finishing so that its window does not outlive the
   			// activity.
   			dismissDialog(CUSTOM_DIALOG_ID);
   			finish();
   			
   			Intent i = new Intent();
            i.setClassName("com.belberio.dpb","com.belberio.dpb.BuyNowIPT");
            startActivity(i);
            
            //Analytics
            EasyTracker.getInstance().setContext(getApplicationContext());
            Tracker tracker = EasyTracker.getTracker();
    		tracker.sendEvent("ui_action", "button_press", "main_expired_buy", null);
   			
   		}
   	}; //End customDialog_SaveOnClickListener
   	
   //handle back button pressed, finish activity
    @Override
    public void onBackPressed() {
    	finish();
    }
    
    // handle Options menu
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	  boolean action_taken = false;
	  
	  switch(keyCode){
	  // The menu key is consumed so that no options menu opens; every other key returns false
	  // without calling super.
	  case KeyEvent.KEYCODE_MENU:
	   action_taken = true;
	   break;
	  }
	  
	  return action_taken;
	 }
	 
} //End SubsChangeAlert
