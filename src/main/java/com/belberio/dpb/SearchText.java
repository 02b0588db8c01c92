/*
 * Collects a message body and a sender number, checks them, and after a short delay opens
 * SearchTextResult with both values. The starting values come from the launching intent's extras
 * and are copied into the fields in onStart. Focusing an empty field instead closes this screen
 * and opens TxtLogSelect, so the user can pick an entry from the logs. needscleaning is set from
 * the extras, or when the user focuses a non-empty number field, and decides whether the number
 * goes through MainMenu.CleanNumber before the search. On the first window focus the body field is
 * stretched once to take over the space of a filler layout.
 */
package com.belberio.dpb;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

public class SearchText extends Activity {
	public static final boolean DEBUG = false;
	final String LOG_TAG = "nc_SearchText";
	
	
	EditText EditTextBody;
    EditText EditTextNumber;
    LinearLayout RemainingSpace;
    Button SearchButton;
    Button HomeButton;
    Button SettingsButton;
    ProgressBar pb;
    
	/**
	 * Created while the activity is being constructed, so it posts to the main thread's looper;
	 * searchText uses it to launch the result screen after a delay.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Both default to empty so that onStart always has a string to put in the fields; an empty
	 * field then sends the user to the logs as soon as it gets focus.
	 */
	String number = "";
	String body = "";
	/**
	 * When true, searchText runs the number through MainMenu.CleanNumber; it stays true once set,
	 * including when the user focuses a non-empty number field.
	 */
	boolean needscleaning = false;
	/**
	 * Guards onWindowFocusChanged so the body field is enlarged only once, even though focus
	 * changes many times.
	 */
	boolean isstretched = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomLanguage.updateLanguage(this);
        //lock portrait orientation unless the screen is extra large
        if(MainMenu.isXLargeScreen(getApplicationContext()) == false){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// Can be null when the intent has no extras; the hasExtra checks make sure it is only read
		// when the key is actually present.
		Bundle bundle = getIntent().getExtras();
		
		if(getIntent().hasExtra("SearchTextNumber")){
			number = bundle.getString("SearchTextNumber");
		}
		if(getIntent().hasExtra("SearchTextBody")){
			body = bundle.getString("SearchTextBody");
		}
		if(getIntent().hasExtra("NeedsCleaning")){
			needscleaning = bundle.getBoolean("NeedsCleaning");
		}
		
        // Must come before the findViewById calls below, which return null until the layout is
        // inflated.
        setContentView(R.layout.searchtxtform);
        
        EditTextBody = (EditText) findViewById(R.id.EditTextBody);
        EditTextNumber = (EditText) findViewById(R.id.EditTextNumber);
        RemainingSpace = (LinearLayout) findViewById(R.id.remainingspace);
        SearchButton = (Button) findViewById(R.id.ButtonSearch);
        SearchButton.setOnClickListener(mSearch);
        
        // ACTION BAR BUTTONS
        HomeButton = (Button)findViewById(R.id.actionbar_home);
        HomeButton.setOnClickListener(abHome);
        SettingsButton = (Button)findViewById(R.id.actionbar_command);
        SettingsButton.setOnClickListener(abSettings);
    } //end OnCreate
    
    
    
    @Override
    protected void onResume() {
        super.onResume();
        
    }
    
      
    // home action bar click listener
    View.OnClickListener abHome = new View.OnClickListener()
    {
    	public void onClick(View v)
    	{
    		finish();
    	}
    };
    
    // settings action bar listener
    View.OnClickListener abSettings = new View.OnClickListener()
    {
    	public void onClick(View v)
    	{
    		Intent i = new Intent();
    		i.setClassName("com.belberio.dpb", "com.belberio.dpb.Preferences");
    		startActivity(i);
    	}
    };
    
    // search button click listener
    View.OnClickListener mSearch = new View.OnClickListener()
    {
    	public void onClick(View v)
    	{
    		searchText();
    	}
    };
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);    
	    // Both heights are 0 until the first layout pass, so the stretch below is skipped until
	    // real sizes are known.
	    int stretchtofill = RemainingSpace.getHeight();
	    int originalheight = EditTextBody.getHeight();

	    // stretch the body field over the remaining space once
	    if(stretchtofill>0 && hasFocus==true && isstretched==false){
	        // The filler is removed and its height added to the body field, e.g. filler 300 px
	        // plus body 120 px gives a 420 px body.
	        RemainingSpace.setVisibility(View.GONE);
	        EditTextBody.setHeight((stretchtofill+originalheight));
	        isstretched = true;
	    }
    }
    
    
    
    @Override
    protected void onStart() {
        super.onStart();
        
        //Fill in the fields and go back to the logs when an empty field gets focus
    	
        EditTextBody.setText(body);
        EditTextNumber.setText(number);
        
        EditTextBody.setOnFocusChangeListener(new View.OnFocusChangeListener(){
        	@Override
        	public void onFocusChange(View v, boolean hasfocus){
        		// An empty body means there is nothing to search, so the user is sent to the log
        		// picker instead of typing text in here.
        		if(hasfocus && EditTextBody.getText().toString().length() <= 0){
        			//close this view and go to logs
        			finish();
        			Intent i = new Intent();
    	    		i.setClassName("com.belberio.dpb", "com.belberio.dpb.TxtLogSelect");
    	    		i.putExtra("SearchText", true);
    	    		startActivity(i);
        		}
        	}
        });
        
        EditTextNumber.setOnFocusChangeListener(new View.OnFocusChangeListener(){
        	@Override
        	public void onFocusChange(View v, boolean hasfocus){
        		if(hasfocus){
        			// Focusing a non-empty number means the user may edit it, so the number is
        			// cleaned again at search time.
        			if(EditTextNumber.getText().toString().length() > 0){
        				//let user edit number if he pleases
        				needscleaning = true;
        			}
        			else{
        				//Number is empty, close this view and got to logs
        				finish();
        				Intent i = new Intent();
        	    		i.setClassName("com.belberio.dpb", "com.belberio.dpb.TxtLogSelect");
        	    		i.putExtra("SearchText", true);
        	    		startActivity(i);	
        			}
        		}
        	}
        });
        
        // The progress bar stays hidden until a search is started.
        pb = (ProgressBar)findViewById(R.id.progressbar);
	    pb.setVisibility(View.INVISIBLE);
        
	    EasyTracker.getInstance().activityStart(this);
    } //End OnStart
   
    @Override 
    public void onStop() {
       super.onStop();
       EasyTracker.getInstance().activityStop(this);
    }
     

    
//Search function
    public void searchText()
    {
    	pb = (ProgressBar)findViewById(R.id.progressbar);
	    // Shown right away; every path below either hides it again or leaves it up until the
	    // delayed launch runs.
	    pb.setVisibility(View.VISIBLE);
    	final String search_body;
    	final String search_number;
    	String search_body_temp =  EditTextBody.getText().toString();
    	String search_number_temp = EditTextNumber.getText().toString();

    	//clean text beginning of spaces
    	if(search_body_temp.startsWith(" ")){
    		search_body = search_body_temp.substring(1);
    	}else{search_body = search_body_temp;}
    	
    	
    	//clean number of spaces on beginning
    	if(search_number_temp.startsWith(" ")){
    		search_number_temp = search_number_temp.substring(1);
    	}
    	
    	// CleanNumber is called with the argument 1 only when needscleaning is set; otherwise the
    	// number is used as typed, minus one leading space.
    	if(needscleaning){
    		//clean number if first launched
    		search_number_temp = MainMenu.CleanNumber(search_number_temp, 1);
    	}
    	
        //put number into search_number string
        search_number = search_number_temp;
    	
    	// The body must be 1 to 160 characters after the trim; e.g. 161 characters, or an empty
    	// body, shows the invalid-text toast and nothing is launched.
    	if(search_body.length()<1 || search_body.length()>160) {
    		pb.setVisibility(View.INVISIBLE);
	    	Toast toast = Toast.makeText(getApplicationContext(), R.string.error_txtsearch_txtinvalid, Toast.LENGTH_SHORT);
	    	toast.show();
	    }else if(search_number.length()<1){
	    	pb.setVisibility(View.INVISIBLE);
	    	Toast toast = Toast.makeText(getApplicationContext(), R.string.error_txtsearch_numberinvalid, Toast.LENGTH_SHORT);
	    	toast.show();
	    } else{
	    //check if search_body and search_number is not empty
	    if(search_body.length()>0 && search_number.length()>0){
	    	
	    	// The launch is delayed by 2000 ms while the progress bar shows. The Runnable captures
	    	// the final search_number and search_body, so edits made during the delay are not
	    	// sent.
	    	mHandler.postDelayed(new Runnable() {
	    		public void run() {
	    			//no longer processing
	    			pb.setVisibility(View.INVISIBLE);
			    	
			    	Intent i = new Intent();
			        i.setClassName("com.belberio.dpb", "com.belberio.dpb.SearchTextResult");
			        i.putExtra("SearchTextNumber", search_number);
			        i.putExtra("SearchTextBody", search_body);
			        startActivity(i);
	    		}
	    		}, 2000L);
	    }else{pb.setVisibility(View.INVISIBLE);}
	    
    } 
    
   
    }// end searchText
}
