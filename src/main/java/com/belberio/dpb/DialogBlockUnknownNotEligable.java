/*
 * Shows an upgrade prompt for blocking unknown callers, using the shared title, text and
 * two-button layout; it closes only through its buttons. Buy opens the purchase screen and Cancel
 * opens the preferences screen, each by explicit package and class name. Either button then
 * dismisses the dialog and sends an analytics button-press event whose label names the button. No
 * preference is written here.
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

import com.google.analytics.tracking.android.EasyTracker;

public class DialogBlockUnknownNotEligable extends Dialog implements
android.view.View.OnClickListener {

	public static final boolean DEBUG = false;
	final String LOG_TAG = "nc_DialogBlockUnknownNotEligable";

	Button buyButton;
	Button laterButton;
    boolean dismissed = true;
	TextView title;
	TextView text;
	String message;
	public DialogBlockUnknownNotEligable(Context context) {
		super(context);

		 /** 'Window.FEATURE_NO_TITLE' - Used to hide the title */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_title_text_btn_btn);
        title = (TextView) findViewById(R.id.dialogtitle);
        title.setText(context.getString(R.string.settings_blockunknown));

    	// The feature's activation text comes first, then a blank line, then the general upgrade
    	// text.
    	message = context.getString(R.string.blockunknown_activate) + "\n\n" + context.getString(R.string.general_upgrade);
    	
    	text = (TextView) findViewById(R.id.dialogtext);
        text.setText(message);
        
    	buyButton = (Button) findViewById(R.id.btn1);
        buyButton.setText(context.getString(R.string.menu_buynow));
        buyButton.setOnClickListener(this);

        laterButton = (Button) findViewById(R.id.btn2);
        laterButton.setText(context.getString(R.string.button_cancel));
        laterButton.setOnClickListener(this);
			

		// Tapping outside or pressing back does nothing, so the user must pick one of the two
		// buttons.
		this.setCanceledOnTouchOutside(false);
		this.setCancelable(false);
	}
	
	@Override
	public void onClick(View v) {
		if (v == buyButton){
			// The explicit class name starts exactly this activity, with no intent-filter
			// resolution.
			Intent i = new Intent();
			i.setClassName("com.belberio.dpb", "com.belberio.dpb.BuyNowIPT");
			getContext().startActivity(i);
			
			dismiss();
			// The event goes out after dismiss(), using the context the dialog still holds.
			EasyTracker.getInstance().setContext(getContext());
            EasyTracker.getTracker().sendEvent("ui_action", "button_press", "blockunknownupgrade_buy", null);
		}
		if (v == laterButton){
			Intent i = new Intent();
			i.setClassName("com.belberio.dpb", "com.belberio.dpb.Preferences");
			getContext().startActivity(i);

			dismiss();
			// The label ends in "_later" even though the button shows the cancel text.
			EasyTracker.getInstance().setContext(getContext());
            EasyTracker.getTracker().sendEvent("ui_action", "button_press", "blockunknownupgrade_later", null);
		}
	}
}
