/*
 * Shows the lookup page for a number that was just reported, or hands a Facebook share to another
 * screen. onCreate reads the ReportNumber and FacebookReport extras. With both present, it starts
 * FacebookConnect and builds no UI. Otherwise it inflates the layout, wires the action-bar buttons
 * either to close the screen or to the report-choice dialog, and loads a lookup page into a
 * JavaScript-enabled WebView. LinkWebViewClient drives the shared progress bar and sends store,
 * short-link and mail links to outside apps. AutoPostListener parses a post reply and reports
 * success or failure to analytics.
 */
package com.belberio.dpb;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.FacebookError;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

import org.json.JSONException;
import org.json.JSONObject;

public class AfterReport extends Activity
{
  public static final boolean DEBUG = false;
  final String LOG_TAG = "nc_AfterReport";

  /**
   * Stays empty unless the intent carries ReportNumber. An empty value always takes the page
   * branch, even when FacebookReport is set.
   */
  public String number = "";
  /**
   * Set only when FacebookReport accompanies ReportNumber; only the presence of the extra counts,
   * never its value.
   */
  boolean facebookreport = false;
  String url;

  WebView engine;
  ProgressBar pb;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Apply the custom language
    CustomLanguage.updateLanguage(this);

    // Locks portrait on every screen size except extra-large.
    if (!MainMenu.isXLargeScreen(getApplicationContext())) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

 // Retrieve data from Intent
    Bundle extras = getIntent().getExtras();
    if (getIntent().hasExtra("ReportNumber")) {
		number = extras.getString("ReportNumber");
		if (getIntent().hasExtra("FacebookReport")) {
		  facebookreport = true;
		}
    }

    // Both conditions are needed for the hand-off. In that case no layout is set, so pb and engine
    // stay null and the WebView client below never runs.
    if (number.length() > 0 && facebookreport) {
      postViaConnectorToFacebook(number);
    } else {
      setContentView(R.layout.afterreport);

      Button homeButton = (Button)findViewById(R.id.actionbar_home);
      homeButton.setOnClickListener(abHome);
      Button reportButton = (Button)findViewById(R.id.actionbar_report);
      reportButton.setOnClickListener(abReport);

      Button reminderButton = (Button)findViewById(R.id.report_reminder_bottom);
	  reminderButton.setOnClickListener(abReport);

      TextView intitle = (TextView) findViewById(R.id.actionbar_title);
      // Reads as the updated-number label, a space, then country and number joined by a dash, for
      // example "… DE-123".
      intitle.setText(getString(R.string.label_updated_number) + " " + MainMenu.csettings_country + "-" + number);

      pb = (ProgressBar)findViewById(R.id.progressbar);
      pb.setVisibility(View.VISIBLE);
      // finish() only schedules closing, so when there is no connection the rest of onCreate still
      // runs.
      if (!MainMenu.checkdataconnection(AfterReport.this)) {
        Toast.makeText(getApplicationContext(), R.string.error_no_internet, Toast.LENGTH_SHORT).show();
        pb.setVisibility(View.INVISIBLE);
        finish();
      }

      // The language setting is cut to its first two characters and uppercased, so "en_US" becomes
      // "EN". A setting shorter than two characters makes substring throw.
      url = "https://www.callinfo.example/mobile/gs/searchm2.php?lang="+MainMenu.csettings_language.substring(0,2).toUpperCase()+"&clean=yes&client=SUBS201306&country="+MainMenu.csettings_country+"&number="+number;

      engine = (WebView) findViewById(R.id.web_engine);
      // The client is attached before loadUrl, so the first page's start and finish already drive
      // the progress bar.
      engine.setWebViewClient(new LinkWebViewClient());
      engine.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

      engine.getSettings().setJavaScriptEnabled(true);
      engine.loadUrl(url);

      AdView adView = (AdView)this.findViewById(R.id.ad);
      AdRequest adRequest = new AdRequest();
      adView.loadAd(adRequest);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Paired with activityStop in onStop, so analytics counts the time this screen is visible.
    EasyTracker.getInstance().activityStart(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    EasyTracker.getInstance().activityStop(this);
  }

  View.OnClickListener abHome = new View.OnClickListener() {
    public void onClick(View v) {
      finish();
    }
  };
  
  View.OnClickListener abReport = new View.OnClickListener() {
    public void onClick(View v) {
      ChooseReport();
    }
  };

  /**
   * Used by both the action-bar report button and the bottom reminder button.
   */
  public void ChooseReport() {
    DialogReportChoice customizeDialog = new DialogReportChoice(this);
    customizeDialog.show();
  }

  @Override
  public void onBackPressed() {
    // Closes with finish() and never calls super.
    finish();
  }

  private class LinkWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Store, short and mail links are opened outside the app
      if(url.startsWith("https://play.google.com") || url.startsWith("http://goo.gl") || url.startsWith("http://bit.ly") || url.startsWith("mailto:")) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
      } else {
        //For all other links, the webview will handle it
        view.loadUrl(url);
      }
      return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // Hides the bar that onPageStarted showed, so it is visible only while a page loads.
      if(pb.isShown()) pb.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      pb.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // Errors for unsupported schemes are ignored. Any other load error shows the no-internet
      // toast and closes the screen.
      if (errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
          Toast.makeText(getApplicationContext(), R.string.error_no_internet, Toast.LENGTH_SHORT).show();
          finish();
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Any pause, including starting SearchNumber or an external viewer, ends this activity, so
    // coming back rebuilds it through onCreate.
    finish();
  }

  void postViaConnectorToFacebook(String ShareReport) {
    Intent inte = new Intent();
    // Targets FacebookConnect by explicit class name and passes the number as ShareReport.
    inte.setClassName("com.belberio.dpb", "com.belberio.dpb.FacebookConnect");
    inte.putExtra("ShareReport", ShareReport);
    startActivity(inte);
  }

  /**
   * Expects a JSON reply with an "id" field. A missing field or bad JSON raises JSONException,
   * which is only logged and sent to analytics, so no toast appears.
   */
  public class AutoPostListener extends BaseRequestListener {
    public void onComplete(final String response, final Object state) {
      JSONObject jsonresponse;
      try {
        jsonresponse = new JSONObject(response.toString());
        String newpost_id = jsonresponse.getString("id");
        // The toast is posted to the UI thread, so it shows no matter which thread calls
        // onComplete.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.toast_fbpost_updated), Toast.LENGTH_SHORT);
            toast.show();
            // The tracker's context is set before getTracker on each path, here and in both catch
            // blocks.
            EasyTracker.getInstance().setContext(getApplicationContext());
            EasyTracker.getTracker().sendSocial("Facebook", "Post", "ShareReportAfter");
          }
        });
      } catch (JSONException e) {
          e.printStackTrace();
          EasyTracker.getInstance().setContext(getApplicationContext());
          EasyTracker.getTracker().sendException(e.getMessage(), false);
      } catch (FacebookError e) {
          e.printStackTrace();
          EasyTracker.getInstance().setContext(getApplicationContext());
          EasyTracker.getTracker().sendException(e.getMessage(), false);
      }
    }
  }
}
