/*
 * Runs a screen that logs the user in to Facebook through the SDK's LoginButton, then opens one
 * feed share chosen by the launching intent's extras: a report share, an about share or a pay
 * share. The session callback, the user-info callback and onResume all call updateUI, which starts
 * the share once a user has been fetched. performPublish and handlePendingAction hold the wanted
 * post in pendingAction until the publish permission arrives. Each result shows a toast and goes
 * to Google Analytics; a successful pay share also notifies a server in the background and shows a
 * confirm dialog, and a finished report dialog, whatever its outcome, opens AfterReport. A per-key
 * preference counts visits that end logged out and turns the report setting off after three.
 */
package com.belberio.dpb;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.common.SignInButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class FacebookConnect extends FragmentActivity {
	
	Context context;
	
	private LoginButton loginButton;
	private GraphUser user;
	
	/**
	 * Bundle key under which onSaveInstanceState stores pendingAction by name, so a post that is
	 * waiting on permission survives recreation.
	 */
	private final String PENDING_ACTION_BUNDLE_KEY = "com.belberio.dpb:PendingAction";	
	/**
	 * The post to run once both the user and the publish permission are present; NONE means
	 * nothing is waiting.
	 */
	private PendingAction pendingAction = PendingAction.NONE;
	private ViewGroup controlsContainer;
	private UiLifecycleHelper uiHelper;
	
	/**
	 * Requested when a publish is attempted without it; hasPublishPermission checks for this same
	 * single permission.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	public static final boolean DEBUG = false;
	Intent receivedIntent;	
	private static final String LOG_TAG = "nc_fb connect";
	/**
	 * Post title for a report share. It stays empty unless both the ShareReport and ShareIssue
	 * extras are present, and an empty value means no report share is started.
	 */
	String justreported = "";
	String number = "";		
	boolean shareabout = false;
	boolean sharepay = false;
	/**
	 * Set when the first share starts, so the repeated updateUI calls open no second dialog.
	 */
	boolean shareStarted = false;
	
	private TextView mText;
	/**
	 * Id of the managed dialog shown after a successful pay share.
	 */
	private static final int IPT_SUBSSYNCH = 0;
    private Button customDialog_Save;
	
	/**
	 * The plain values post straight to the feed through a Graph request; the DIALOG values open a
	 * feed dialog that the user confirms.
	 */
	private enum PendingAction {
		NONE,
		POST_GENERAL,
		POST_GENERAL_DIALOG,
        POST_REPORT,				
		POST_REPORT_DIALOG,
    }
	
	/**
	 * Every session state change, including the return from a login or permission request, is
	 * routed to onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	
    /**
     * User setting that enables counting of logged-out visits; it defaults to true.
     */
    boolean settings_facebookreport;
    /**
     * Count of visits that ended logged out. It is kept in its own preference file through
     * workPref and reset to zero on login.
     */
    int csettings_fbreportattempts;
    public int csettings_fbpostDone;
    /**
     * Lets one activity instance add at most one to the attempt count, however often updateUI runs
     * while logged out.
     */
    boolean countFBattempts=true;    
    SignInButton Gplusbutton;

    /**
     * Reads the share mode from the intent, then builds the screen, restores any waiting post and
     * sets up the login button and fragment handling.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomLanguage.updateLanguage(this);
        // Phones are locked to portrait; extra-large screens keep free rotation.
        if (!MainMenu.isXLargeScreen(getApplicationContext())) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // set for mobile devices
        }
        receivedIntent=getIntent();
        // Extras are read only after hasExtra has found them, so a launch with no extras never
        // reads from the null bundle.
        Bundle bundle = getIntent().getExtras();
		// The three modes exclude one another and are checked in this order; ShareReport without
		// ShareIssue falls through to the other checks. Example: number 42 and issue text T fill
		// share_num_type with the country code joined to 42 by a dash, then T.
		if (getIntent().hasExtra("ShareReport") && getIntent().hasExtra("ShareIssue")) {
		    number = bundle.getString("ShareReport");
		    String justreportedformat = getResources().getString(R.string.share_num_type);
			justreported = String.format(justreportedformat, MainMenu.csettings_country+"-"+number, bundle.getString("ShareIssue"));
 		}				
		else if (getIntent().hasExtra("ShareAbout")) {
        			shareabout = true;
        }
		else if (getIntent().hasExtra("SharePay")) {
			sharepay = true;
		}				
        setContentView(R.layout.fbmain);
    	mText = (TextView) findViewById(R.id.txt);
    	Button actionBarHome = (Button)findViewById(R.id.actionbar_home);
    	actionBarHome.setOnClickListener(abHome);
    	Gplusbutton = (SignInButton) findViewById(R.id.sign_in_button);
    	Gplusbutton.setSize(SignInButton.SIZE_WIDE);
        Gplusbutton.setOnClickListener(abGoogle);      
    	// The report setting lives in the default preferences, while the attempt count is read
    	// from its own file with 0 as the default.
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	settings_facebookreport = sharedPref.getBoolean("settings_facebookreport", true);   	
    	csettings_fbreportattempts = workPref("read", "csettings_fbreportattempts",0);    	
    	countFBattempts = true;

        // The helper receives every lifecycle call below, so the SDK session stays in step with
        // this activity.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
        
        // Restores a post that was waiting on permission; onSaveInstanceState wrote the name, so
        // valueOf finds a matching constant.
        if (savedInstanceState != null) {
            String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
            pendingAction = PendingAction.valueOf(name);
        }

        loginButton = (LoginButton) findViewById(R.id.login_button);
        loginButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
            @Override
            public void onUserInfoFetched(GraphUser user) {
                // Stored for the user checks in updateUI and in the post methods, so a post
                // deferred only for lack of a user can run now.
                FacebookConnect.this.user = user;
                updateUI();
                // It's possible that we were waiting for this.user to be populated in order to post a
                // status update.
                handlePendingAction();
            }
        });
        
        controlsContainer = (ViewGroup) findViewById(R.id.main_ui_container);

        final FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);

        if (fragment != null) {
            // If we're being re-created and have a fragment, we need to hide the main UI controls.
            controlsContainer.setVisibility(View.GONE);
        }

        // Listen for changes in the back stack so we know if a fragment got popped off because the user
        // clicked the back button.
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (fm.getBackStackEntryCount() == 0) {
                    // We need to re-show our UI.
                    controlsContainer.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    // -----------------
    // Actionbar buttons
    // -----------------

    View.OnClickListener abHome = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish(); // i.e. the previous activity, not the home activity
    		// Analytics needs a context before getTracker is used, so each event sets one first.
    		EasyTracker.getInstance().setContext(getApplicationContext());
			EasyTracker.getTracker().sendEvent("ui_action", "button_press", "facebookconnect_home", null);            
        }
    };

    View.OnClickListener abGoogle = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
    		EasyTracker.getInstance().setContext(getApplicationContext());
			EasyTracker.getTracker().sendEvent("ui_action", "button_press", "facebookconnect_google", null);
        	// The copy keeps the received extras, so GoogleConnect gets the same share request.
        	Intent i = new Intent(receivedIntent);
        	i.setClassName("com.belberio.dpb", "com.belberio.dpb.GoogleConnect");
        	startActivity(i);
        }
    };
    
    	
	@Override
	public void onStart() {
		super.onStart();
		// Starts the analytics activity session; onStop ends it.
		EasyTracker.getInstance().activityStart(this);
	}	    

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the app install to Facebook with the app id, asynchronously. updateUI then
        // re-checks the session, which may already be open from an earlier login.
        Settings.publishInstallAsync(getApplicationContext(), getString(R.string.app_id));
        uiHelper.onResume();
        updateUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
        // Written after the helper, so the session and the pending post go into the same bundle.
        outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The login and permission screens return here; the helper passes the result to the
        // session, which then fires the status callback.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        // A cancelled or refused login or permission request drops the waiting post, so it is not
        // retried later. A token update, such as a granted publish permission, runs the post
        // instead.
        if (pendingAction != PendingAction.NONE &&
                (exception instanceof FacebookOperationCanceledException ||
                exception instanceof FacebookAuthorizationException)) {
            pendingAction = PendingAction.NONE;
        } else if (state == SessionState.OPENED_TOKEN_UPDATED) {
            handlePendingAction();
        }
        // Runs in every case, so the text and the share start follow the new session state.
        updateUI();
    }

    /**
     * This runs from onResume, from the user-info callback and from every session change. The
     * first time it finds an open session with a fetched user, it starts the share flow for this
     * intent.
     */
    private void updateUI() {
        Session session = Session.getActiveSession();
        boolean enableButtons = (session != null && session.isOpened());

        // Both an open session and a fetched user are required. The user arrives after the session
        // opens, through onUserInfoFetched, which calls this method again.
        if (enableButtons && user != null) {
            mText.setText(getString(R.string.fb_connector_loggedin));
    	    // A successful login clears the logged-out count at once.
    	    csettings_fbreportattempts = 0;
            workPref("write", "csettings_fbreportattempts", csettings_fbreportattempts);
            // The about and pay shares come before the report share. A report share is only tried
            // when the ShareReport and ShareIssue extras filled justreported. The share starts
            // once a screen: later calls open no second dialog and ask no refused permission again.
            if (!shareStarted && (shareabout || sharepay))
            {
            	shareStarted = true;
            	performPublish(PendingAction.POST_GENERAL_DIALOG);
            }
            else if (!shareStarted && justreported.length() > 0)
            {
            	shareStarted = true;
            	performPublish(PendingAction.POST_REPORT_DIALOG);
            }
        } else {
            mText.setText(getString(R.string.fb_connector_loggedout));
	    	// Only the first logged-out pass of this instance counts, and only while the setting
	    	// is on; onStop persists the count.
	    	if (settings_facebookreport && countFBattempts)
	    	{
	    		csettings_fbreportattempts++;
	    		countFBattempts=false;
	    	}
        }
    }

    private void handlePendingAction() {
        PendingAction previouslyPendingAction = pendingAction;
        // These actions may re-set pendingAction if they are still pending, but we assume they
        // will succeed.
        pendingAction = PendingAction.NONE;

        // NONE matches no case, so nothing runs.
        switch (previouslyPendingAction) {
            case POST_GENERAL:
                postGerneralPromo();
                break;
            case POST_GENERAL_DIALOG:
            	postGerneralPromoDialog();
            	break;
            case POST_REPORT:
            	postReportPromo();
            	break;
            case POST_REPORT_DIALOG:
            	postReportPromoDialog();
            	break;
        }
    }

    private interface GraphObjectWithId extends GraphObject {
        String getId();
    }

    /**
     * Handles the result of the direct feed requests. A pay share keeps the screen open behind the
     * confirm dialog, whose button finishes it; every other outcome finishes right away.
     */
    private void showPublishResult(Bundle params, GraphObject result, FacebookRequestError error) {

        if (error == null) {
        	if (sharepay)
        	{
        		// The server call runs on the serial worker, as it may not run on the main thread.
        		sendIPTInBackground();
        		// Marks that the pay share was posted; workPref returns the written 1.
        		csettings_fbpostDone = workPref("write", "csettings_fbpostDone",1);
            	Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.toast_fbpost_updated), Toast.LENGTH_SHORT);
            	toast.show();    
        		// Managed dialog: onCreateDialog builds it the first time this id is shown.
        		showDialog(IPT_SUBSSYNCH);
        		EasyTracker.getInstance().setContext(getApplicationContext());
 				EasyTracker.getTracker().sendSocial("Facebook", "Post", "SharePay");
        	}    
        	else if (shareabout)
        	{
        		Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.toast_fbpost_updated), Toast.LENGTH_SHORT);
        		toast.show();
        		FacebookConnect.this.finish();
        		EasyTracker.getInstance().setContext(getApplicationContext());
				EasyTracker.getTracker().sendSocial("Facebook", "Post", "ShareAbout");
        	}
        	else
        	{
        		Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.toast_fbpost_updated), Toast.LENGTH_SHORT);
        		toast.show();
        		FacebookConnect.this.finish();
        		EasyTracker.getInstance().setContext(getApplicationContext());
				EasyTracker.getTracker().sendSocial("Facebook", "Post", "Share");
        	}                          	
        } else {
        	Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.toast_fbpost_notupdated), Toast.LENGTH_SHORT);
        	toast.show();
        	FacebookConnect.this.finish();
    		EasyTracker.getInstance().setContext(getApplicationContext());
			EasyTracker.getTracker().sendSocial("Facebook", "Post", "ShareError");
			Tracker myTracker = EasyTracker.getTracker();
			// Only the error branch reports an exception, using the request error's message.
			myTracker.sendException(error.getErrorMessage(), false);                	
        }
    }

    private void postGerneralPromo() {
        // A missing user or permission parks the post in pendingAction instead.
        // handlePendingAction runs it later, from the user callback or a token update.
        if (user != null && hasPublishPermission()) {
            final Bundle params = new Bundle();
    		params.putString("caption", getString(R.string.share_action) );
    		params.putString("description", getString(R.string.share_desc) );
    		params.putString("picture", "https://www.app-host.example/images/facebook_share_128.png");
    		params.putString("name", getString(R.string.share_question));
    		params.putString("link", "http://www.app-host.example");
    		
            // Posts the params to the user's feed through the Graph path feed; the callback passes
            // the response's object and error to showPublishResult.
            Request request = new Request(Session.getActiveSession(), "feed", params, HttpMethod.POST, new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    showPublishResult(params, response.getGraphObject(), response.getError());
                }
            });
            request.executeAsync();
        } else {
            pendingAction = PendingAction.POST_GENERAL;
        }
    }
    
    private void postReportPromo() {
        // Builds the same fields as the general post.
        if (user != null && hasPublishPermission()) {
            final Bundle params = new Bundle();
    		params.putString("caption", getString(R.string.share_action) );
    		params.putString("description", getString(R.string.share_desc) );
    		params.putString("picture", "https://www.app-host.example/images/facebook_share_128.png");
    		params.putString("name", getString(R.string.share_question));
    		params.putString("link", "http://www.app-host.example");
    		
            Request request = new Request(Session.getActiveSession(), "feed", params, HttpMethod.POST, new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    showPublishResult(params, response.getGraphObject(), response.getError());
                }
            });
            request.executeAsync();
        } else {
            pendingAction = PendingAction.POST_REPORT;
        }
    }    

    private void postGerneralPromoDialog() {
        if (user != null && hasPublishPermission()) {
            Bundle params = new Bundle();
    		params.putString("caption", getString(R.string.share_action) );
    		params.putString("description", getString(R.string.share_desc) );
    		params.putString("picture", "https://www.app-host.example/images/facebook_share_128.png");
    		params.putString("name", getString(R.string.share_question));
    		params.putString("link", "http://www.app-host.example");
    		
            // The feed dialog lets the user edit and confirm the story before it is posted.
            WebDialog feedDialog = (
                    new WebDialog.FeedDialogBuilder(this,
                        Session.getActiveSession(),
                        params))
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                        @Override
                        public void onComplete(Bundle values, FacebookException error) {
                            if (error == null) {
                                // A post id means the story was posted.
                                final String postId = values.getString("post_id");
                                // With no error but no post id, the dialog closed without posting,
                                // which is handled below as not updated.
                                if (postId != null) {
					            	// Pay and about are told apart the same way as in
					            	// showPublishResult, with Dialog in their analytics labels.
					            	if (sharepay)
					            	{
					            		sendIPTInBackground();
					            		csettings_fbpostDone = workPref("write", "csettings_fbpostDone",1);
					                	Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.toast_fbpost_updated), Toast.LENGTH_SHORT);
					                	toast.show();    
					            		showDialog(IPT_SUBSSYNCH);
					            		EasyTracker.getInstance().setContext(getApplicationContext());
					     				EasyTracker.getTracker().sendSocial("Facebook", "Post", "SharePayDialog");
					            	}    
					            	else if (shareabout)
					            	{
					            		Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.toast_fbpost_updated), Toast.LENGTH_SHORT);
					            		toast.show();
					            		FacebookConnect.this.finish();
					            		EasyTracker.getInstance().setContext(getApplicationContext());
										EasyTracker.getTracker().sendSocial("Facebook", "Post", "ShareAboutDialog");
					            	}       
                                } else {
                					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.toast_fbpost_notupdated), Toast.LENGTH_SHORT);
                					toast.show();
                					FacebookConnect.this.finish();
                            		EasyTracker.getInstance().setContext(getApplicationContext());
                     				EasyTracker.getTracker().sendSocial("Facebook", "Post", "ShareAboutPayDialogCancel");                                    
                                }
                            } else if (error instanceof FacebookOperationCanceledException) {
                                // User clicked the "x" button
                				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.toast_fbpost_notupdated), Toast.LENGTH_SHORT);
                				toast.show();
                				FacebookConnect.this.finish();
                        		EasyTracker.getInstance().setContext(getApplicationContext());
		     					EasyTracker.getTracker().sendSocial("Facebook", "Post", "ShareAboutPayDialogX");                                    
                            } else {
                                // Generic, ex: network error
                				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.toast_fbpost_notupdated), Toast.LENGTH_SHORT);
                				toast.show();
                				FacebookConnect.this.finish();
                        		EasyTracker.getInstance().setContext(getApplicationContext());
		     					EasyTracker.getTracker().sendSocial("Facebook", "Post", "ShareAboutPayException");
                    			Tracker myTracker = EasyTracker.getTracker();
                    			myTracker.sendException(error.getMessage(), false);                               
                            }
                        }

                    })
                    .build();
            feedDialog.show();            
        } else {
            // The dialog is retried through pendingAction once the user or the permission arrives.
            pendingAction = PendingAction.POST_GENERAL_DIALOG;
        }
    }        
      
    private void postReportPromoDialog() {
        if (user != null && hasPublishPermission()) {
            Bundle params = new Bundle();
    		params.putString("caption", getString(R.string.share_num_action) );
    		params.putString("description", getString(R.string.share_num_desc ));
    		params.putString("picture", "https://www.app-host.example/images/facebook_share_128.png");
    		// The post title is the report line built in onCreate.
    		params.putString("name", justreported);
    		params.putString("link", "http://www.app-host.example");
    		
            WebDialog feedDialog = (
                    new WebDialog.FeedDialogBuilder(this,
                        Session.getActiveSession(),
                        params))
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                        @Override
                        public void onComplete(Bundle values, FacebookException error) {
                            if (error == null) {
                                // A post id means the story was posted.
                                final String postId = values.getString("post_id");
                                // This branch shows a toast but does not finish; the shared code
                                // after the branches does that.
                                if (postId != null) {
                					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.toast_fbpost_updated), Toast.LENGTH_SHORT);
                					toast.show();	                					
                            		EasyTracker.getInstance().setContext(getApplicationContext());
                     				EasyTracker.getTracker().sendSocial("Facebook", "Post", "ShareReportDialog");                                      
                                } else {
                					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.toast_fbpost_notupdated), Toast.LENGTH_SHORT);
                					toast.show();
                					FacebookConnect.this.finish();
                            		EasyTracker.getInstance().setContext(getApplicationContext());
                     				EasyTracker.getTracker().sendSocial("Facebook", "Post", "ShareReportDialogCancel");                                        
                                }
                            } else if (error instanceof FacebookOperationCanceledException) {
                                // User clicked the "x" button
                				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.toast_fbpost_notupdated), Toast.LENGTH_SHORT);
                				toast.show();	
            					FacebookConnect.this.finish();
		                		EasyTracker.getInstance().setContext(getApplicationContext());
		         				EasyTracker.getTracker().sendSocial("Facebook", "Post", "ShareReportDialogX");                                 
                            } else {
                                // Generic, ex: network error
                				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.toast_fbpost_notupdated), Toast.LENGTH_SHORT);
                				toast.show();
                				FacebookConnect.this.finish();
                        		EasyTracker.getInstance().setContext(getApplicationContext());
		     					EasyTracker.getTracker().sendSocial("Facebook", "Post", "ShareReportException");
                    			Tracker myTracker = EasyTracker.getTracker();
                    			myTracker.sendException(error.getMessage(), false);                                
                            }
        			// Runs after any outcome, whether success, cancel or error, so the report flow
        			// always moves on to AfterReport with the report number from the intent.
        			Intent i = new Intent();
        			i.setClassName("com.belberio.dpb", "com.belberio.dpb.AfterReport");
        			i.putExtra("ReportNumber", number);
        			startActivity(i);	
                                           
        			FacebookConnect.this.finish();                          
                        	
                        }

                    })
                    .build();
            feedDialog.show();                	
        } else {
            pendingAction = PendingAction.POST_REPORT_DIALOG;
        }
    }

    private boolean hasPublishPermission() {
        Session session = Session.getActiveSession();
        // True only with an active session whose granted permissions include publish_actions.
        return session != null && session.getPermissions().contains("publish_actions");
    }

    private void performPublish(PendingAction action) {
        Session session = Session.getActiveSession();
        // Without an active session, nothing is queued and no permission is requested.
        if (session != null) {
            // Queued first so that both paths below read it: handlePendingAction now, or
            // onSessionStateChange after the token update.
            pendingAction = action;
            if (hasPublishPermission()) {
                // We can do the action right away.
                handlePendingAction();
            } else {
                // We need to get new permissions, then complete the action when we get called back.
                try {
                	// Opens the permission request screen; its result comes back through
                	// onActivityResult and the status callback.
                	session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, PERMISSIONS));
                } catch (Exception e) {
					// A failed request is printed and reported, and the action stays pending.
					e.printStackTrace();
					EasyTracker.getInstance().setContext(this);
					Tracker myTracker = EasyTracker.getTracker();
					myTracker.sendException(e.getMessage(), false);
				}                
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        // Only IPT_SUBSSYNCH builds a dialog.
        switch (id) {
            case IPT_SUBSSYNCH:
                dialog = new Dialog(this);
            	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            	// A transparent background lets only the custom layout show, and there is
            	// no default window frame.
            	dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));   	
                dialog.setContentView(R.layout.dialog_iptsubssynchalert);
                customDialog_Save = (Button) dialog.findViewById(R.id.save);
                customDialog_Save.setOnClickListener(customDialog_SaveOnClickListener);              
                break;

            default:
                dialog = null;
        }
        return dialog;
    }

    private View.OnClickListener customDialog_SaveOnClickListener = new View.OnClickListener()
    {
    	@Override
    	public void onClick(View view) {
    		dismissDialog(IPT_SUBSSYNCH); // explicitly dismiss the Dialog here
    		// Sets MainMenu's static manualupdate flag before closing.
    		MainMenu.manualupdate = true;
    		finish(); // close FacebookConnect
    	}
    };
    
	/**
	 * Keeps each int in a private preference file named after its key. read returns the stored
	 * value, or value as the default; write commits at once and returns value; any other action
	 * returns -1. Example: writing 2 to csettings_fbreportattempts stores 2 and returns 2.
	 */
	public int workPref(String action, String pref, int value)
	{
		if (action == "read")
		{
			SharedPreferences mPref = getSharedPreferences(pref, Context.MODE_PRIVATE);
			return mPref.getInt(pref, value);
		}
		else if (action == "write")
		{
			SharedPreferences mPref = getSharedPreferences(pref, Context.MODE_PRIVATE);
			mPref.getInt(pref, 0);
			// commit writes synchronously, so the value is saved before the method returns.
			mPref.edit().putInt(pref, value).commit();
			return value;
		}
		return -1;
	}
    
    /** A pay share tells the server from the serial worker, off the main thread. */
    private void sendIPTInBackground() {
        // The serial executor runs one task at a time, in submission order, so two pay shares post
        // one after the other.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            public void run() {
                // The registration id and country come from MainMenu's static settings.
                sendIPT(MainMenu.csettings_regid, "share");
            }
        });
    }

    public void sendIPT(String regid, String extension) {
		// Form body with the client, regid, extension and country fields, in that order.
		String parameters = "client=SUBS201306&regid="+regid+"&extension="+extension+"&country="+MainMenu.csettings_country;
		try {
			URL url = new URL("https://www.app-host.example/mobile/gs/google_ipt.php");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Enables a request body for the POST.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestMethod("POST");
			OutputStreamWriter request = new OutputStreamWriter(connection.getOutputStream());
			request.write(parameters);
			request.flush();
			request.close();
			// Reading the response waits for the server's reply; the body is gathered line by
			// line, then both readers are closed.
			InputStreamReader isr = new InputStreamReader(connection.getInputStream());
			BufferedReader reader = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				sb.append(line + "\n");
			}
            
			isr.close();reader.close();
		} catch (IOException e) {
			e.printStackTrace();
			EasyTracker.getInstance().setContext(this);
			Tracker myTracker = EasyTracker.getTracker();
			myTracker.sendException(e.getMessage(), false);
		}
    } 


	@Override
	protected void onStop() {
		super.onStop();
		// Persists the count on every stop, whether or not it changed.
		workPref("write", "csettings_fbreportattempts", csettings_fbreportattempts);
		Session session = Session.getActiveSession();
		// Three or more logged-out visits, with no open session now, turn the report setting off
		// and reset the count. Example: with a stored count of 2, the user leaves logged out,
		// updateUI makes it 3, and this stop disables the setting.
		if (csettings_fbreportattempts >= 3 && (session == null || (session != null && !session.isOpened())))
    	{
    		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    		mPref.edit().putBoolean("settings_facebookreport", false).commit(); // disable.
    		csettings_fbreportattempts = 0;
    		workPref("write", "csettings_fbreportattempts", csettings_fbreportattempts);
    	}
		EasyTracker.getInstance().activityStop(this);
	}	        
}
