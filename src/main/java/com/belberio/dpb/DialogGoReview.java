/*
 * A two-button prompt that asks the user to rate the app. The constructor builds the whole view,
 * so callers only create and show it. Outside touches and the back key cannot close it; only the
 * two buttons can. "Yes" stores csettings_reviewDone = 1, logs an analytics event, dismisses the
 * dialog and opens the market page. "Later" only logs and dismisses, so the flag stays unset.
 */
package com.belberio.dpb;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public class DialogGoReview extends Dialog implements android.view.View.OnClickListener {

    public static final boolean DEBUG = false;
    final String LOG_TAG = "nc_" + DialogGoReview.class.getSimpleName();
    /**
     * Starts true and is not changed anywhere in this class.
     */
    boolean dismissed = true;

    Button laterButton, goButton;
    TextView title, text;
    String message;

    /**
     * The layout must provide dialogtitle, dialogtext, btn1 and btn2; btn1 becomes the "later"
     * choice and btn2 the "go" choice.
     */
    public DialogGoReview(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_title_text_btn_btn);

        title = (TextView) findViewById(R.id.dialogtitle);
        title.setText(context.getString(R.string.review_title));

        message = context.getString(R.string.review_body);
        text = (TextView) findViewById(R.id.dialogtext);
        text.setText(message);


        laterButton = (Button) findViewById(R.id.btn1);
        laterButton.setText(context.getString(R.string.review_button_no));
        laterButton.setOnClickListener(this);
        goButton = (Button) findViewById(R.id.btn2);
        goButton.setText(context.getString(R.string.review_button_yes));
        goButton.setOnClickListener(this);
        // !!! Don't allow cancelling this dialog when touched outside
        setCanceledOnTouchOutside(false);
        // !!! Don't allow root back button to cancel this dialog, allow only the choices given
        setCancelable(false);

    }

    public void onClick(View v) {

        // Buttons are matched by reference to the two fields set in the constructor; clicks from
        // any other view do nothing.
        if ( v == goButton){
            // saves the preference
            workPref("write", "csettings_reviewDone", 1);
            // logs user response
            EasyTracker.getInstance().setContext(DialogGoReview.this.getContext());
            EasyTracker.getTracker().sendEvent("ui_action", "button_press", "review_yes", null);
            // then dismisses the dialog
            dismiss();
            // finally takes the user to Market
            goReview();
        }

        if ( v == laterButton) {
            EasyTracker.getInstance().setContext(DialogGoReview.this.getContext());
            EasyTracker.getTracker().sendEvent("ui_action", "button_press", "review_no", null);
            dismiss();
        }


    }


    /**
     * Mirrors a string preference helper for ints: "read" returns the stored int or the default,
     * "write" commits and returns the value, and any other type returns -1. The preference file is
     * named after the key.
     */
    public int workPref(String type, String pref, int value) {

        if (type == "read") {
            SharedPreferences mPref = this.getContext().getSharedPreferences(pref, Context.MODE_PRIVATE);
            value = mPref.getInt(pref, value);

        } else if (type == "write") {

            SharedPreferences mPref = this.getContext().getSharedPreferences(pref, Context.MODE_PRIVATE);
            mPref.getInt(pref, 0);
            mPref.edit().putInt(pref, value).commit();

        } else {
            value = -1;
        }

        return value;
    }

    /**
     * If no installed app handles the market: URI, startActivity throws. The exception is caught
     * and reported to analytics, and the dialog has already been dismissed by then.
     */
    public void goReview() {
        //go to market page to review

        try {
            Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
            marketLaunch.setData(Uri.parse("market://details?id=com.belberio.dpb"));
            getContext().startActivity(marketLaunch);

        } catch (Exception ex) {
            EasyTracker.getInstance().setContext(DialogGoReview.this.getContext());
            Tracker myTracker = EasyTracker.getTracker();
            myTracker.sendException(ex.getMessage(), false);
            ex.printStackTrace();
        }

    }

}
