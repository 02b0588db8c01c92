/*
 * Collects a feedback note (name, a type chosen in a spinner, free text and whether a reply is
 * wanted) and hands it to another app through an ACTION_SEND intent. onCreate inflates the form,
 * wires the home, settings and send buttons, and shows the tutorial dialog while the stored
 * tutorial flag is below 1. The first time the window gains focus after layout, the body field
 * takes over the height of the spacer below it. Pressing send runs sendFeedback, which reads the
 * widgets, fills the subject and body format resources, and starts the intent before the form
 * closes.
 */
package com.belberio.dpb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public class FeedbackForm extends Activity 
{
	public static final boolean DEBUG = false;
	static final String LOG_TAG = "nc_FeedbackForm";
	
	Button HomeButton;
	Button SettingsButton;
	Button FeedbackButton;
	LinearLayout RemainingSpace;
	EditText feedbackField;
	ProgressBar pb;
	/**
	 * Ensures the body field is enlarged only once, even though onWindowFocusChanged runs every
	 * time focus returns to the window.
	 */
	boolean isstretched = false;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Set language
		CustomLanguage.updateLanguage(this);
		
		// Screen Orientation for phone, sw320dp tablet, sw600dp tablet 
		if (!MainMenu.isXLargeScreen(getApplicationContext()))
		{
			// Phones and smaller tablets are locked to portrait; only screens that
			// MainMenu.isXLargeScreen accepts may rotate.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		}
		setContentView(R.layout.feedbackform);
		feedbackField = (EditText) this.findViewById(R.id.EditTextFeedbackBody);
		RemainingSpace = (LinearLayout) this.findViewById(R.id.remainingspace);
		HomeButton = (Button) this.findViewById(R.id.actionbar_home);
		HomeButton.setOnClickListener(abHome);
		SettingsButton = (Button) this.findViewById(R.id.actionbar_command);
		SettingsButton.setOnClickListener(abSettings);
		FeedbackButton = (Button) this.findViewById(R.id.ButtonSendFeedback);
		FeedbackButton.setOnClickListener(abSendFeedback);

		/* TUTORIAL DIALOG CALLED BELOW */
		int csettings_tutorialDone = workPref("read", "csettings_tutorialDone", 0);
		// workPref returns the default 0 for a key never written, so the tutorial appears on the
		// first visit.
		if (csettings_tutorialDone < 1)
		{
			showTutorialHelpDialog();
		}

	}

	View.OnClickListener abHome = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			finish();
		}
	};

	View.OnClickListener abSendFeedback = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			// The send intent is started before finish(), so the form closes without waiting for
			// the receiving app.
			sendFeedback(v);
			finish();
		}
	};    

	View.OnClickListener abSettings = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			Intent i=new Intent();
			i.setClassName("com.belberio.dpb","com.belberio.dpb.Preferences");
			startActivity(i);
			// Finishing here means Back from Preferences does not return to this form.
			finish();
		}
	};    

    @Override
    public void onStart() 
    {
    	super.onStart();
    	EasyTracker.getInstance().activityStart(this); // Google analytics
		pb = (ProgressBar) this.findViewById(R.id.progressbar);
		// Start invisible
		pb.setVisibility(ProgressBar.INVISIBLE);
    }       

    @Override
    public void onStop() 
    {
    	super.onStop();
    	EasyTracker.getInstance().activityStop(this); // Google analytics
    }    

    @Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);
    	// Before the first layout pass both heights are 0, so the stretch waits until the spacer
    	// has a real size. With a 200 px spacer and a 150 px field, the spacer is removed and the
    	// field set to 350 px.
    	int stretchtofill = RemainingSpace.getHeight();
    	int originalheight = feedbackField.getHeight();
    	
    	if ((stretchtofill > 0) && (hasFocus) && (!isstretched))
    	{
    		RemainingSpace.setVisibility(View.GONE);
    		feedbackField.setHeight(stretchtofill + originalheight);
    		isstretched = true;
    	}
    }

    public void sendFeedback(View button)
    {
		pb = (ProgressBar) this.findViewById(R.id.progressbar);
		pb.setVisibility(ProgressBar.VISIBLE);
		
    	EditText nameField = (EditText) this.findViewById(R.id.EditTextName);
    	String name = nameField.getText().toString();
    	String feedback = feedbackField.getText().toString();
    	Spinner feedbackSpinner = (Spinner) this.findViewById(R.id.SpinnerFeedbackType);
    	// The selected item's text is used twice, in the subject format and in the body.
    	String feedbackType = feedbackSpinner.getSelectedItem().toString();
    	CheckBox responseCheckbox = (CheckBox) this.findViewById(R.id.CheckBoxResponse);
		boolean bRequiresResponse = responseCheckbox.isChecked();
		
		String subject = formatFeedbackSubject(feedbackType);
    	String message = formatFeedbackMessage(feedbackType, name, feedback, bRequiresResponse);
    	sendFeedbackMessage(subject, message);
    }
    
    protected String formatFeedbackSubject(String feedbackType)
    {
    	String strFeedbackSubjectFormat = getResources().getString(R.string.feedbackmessagesubject_format);
    	String strFeedbackSubject = String.format(strFeedbackSubjectFormat, feedbackType);
    	return strFeedbackSubject;
    }
    
    protected String formatFeedbackMessage(String feedbackType, String name, String feedback, boolean bRequiresResponse)
    {
    	String strFeedbackFormatMsg = getResources().getString(R.string.feedbackmessagebody_format);
    	// The response line is the yes/no text followed by the registration id and country from
    	// MainMenu, joined by colons; with regid "r1" and country "DE" it ends in
    	// "SUBS201306:r1:DE".
    	String strRequiresResponse = getResponseString(bRequiresResponse) + " for SUBS201306:" + MainMenu.csettings_regid + ":" + MainMenu.csettings_country;
    	// The format resource must take its three placeholders in this order: feedback text, name,
    	// then the response line.
    	String strFeedbackMsg = String.format(strFeedbackFormatMsg, feedback, name, strRequiresResponse);
    	return strFeedbackMsg;
    }
    
    protected String getResponseString(boolean bRequiresResponse)
    {
    	if (bRequiresResponse==true)
		{
			return getResources().getString(R.string.feedbackmessagebody_responseyes);
		}
		else
		{
			return getResources().getString(R.string.feedbackmessagebody_responseno);
		}
    }

    public void sendFeedbackMessage(String subject, String message)
    {
        try {
        	Intent messageIntent = new Intent(android.content.Intent.ACTION_SEND);
        	
        	String[] aEmailList = { "service@reporter.example" };
        	messageIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
        	
        	messageIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        	
        	// A text/plain type lets the system offer any app that accepts plain text, not only
        	// mail clients.
        	messageIntent.setType("text/plain");
        	messageIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

        	startActivity(messageIntent);
        } 
        
        catch (Exception ex) {
            // If no app can take the intent, startActivity throws; the message goes to analytics
            // and the form closes.
            EasyTracker.getInstance().setContext(this);
    		Tracker myTracker = EasyTracker.getTracker();
    		myTracker.sendException(ex.getMessage(), false);
        	ex.printStackTrace();
        	finish();

        }
    }
    

    
    public void showTutorialHelpDialog()
    {
        DialogHelpTutorial customizeDialog = new DialogHelpTutorial(FeedbackForm.this);
    	customizeDialog.show();
    }


    
    // Save/Load SharedPreferences to variable.
    // Mode can be "read" or "write" or any other string will return -1.
  	// Operations can be done on an existing Preferences file or a new one can be created.
    // This method returns an int.
    public int workPref(String type, String pref, int value)
    {
      // In read mode the passed value is the default, so reading an absent key gives back exactly
      // what the caller supplied.
      if(type == "read")
      {
            // Each key lives in its own private preferences file of the same name.
            SharedPreferences mPref = getSharedPreferences(pref, Context.MODE_PRIVATE);
            //Preferenceの種類がわかればgetInt, gatBoolean, getStringなど適品なメソッドを使う
            value = mPref.getInt(pref, value);
      }
      else if(type == "write")
      {
            SharedPreferences mPref = getSharedPreferences(pref, Context.MODE_PRIVATE);
            int currentPref = mPref.getInt(pref, 0);
            // commit() writes synchronously, so the value is stored before workPref returns it
            // unchanged.
            mPref.edit().putInt(pref, value).commit();
      }
      else
      {
    	    value = -1;
      }
      return value;
    }

}
