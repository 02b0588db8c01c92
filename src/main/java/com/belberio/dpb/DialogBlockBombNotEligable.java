/*
 * Shows an upgrade prompt for the block-bomb setting, using the shared title, text and two-button
 * layout; the dialog can be left only through its buttons. Buy opens the purchase screen and
 * Cancel opens the preferences screen, both addressed by class name in this app's package. Each
 * button then dismisses the dialog and sends an analytics button-press event. Unlike the backup
 * prompt, it writes no preference.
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

public class DialogBlockBombNotEligable extends Dialog implements
android.view.View.OnClickListener {

	public static final boolean DEBUG = false;
	final String LOG_TAG = "nc_DialogBlockBombNotEligable";

	Button buyButton;
	Button laterButton;
    boolean dismissed = true;
	TextView title;
	TextView text;
	String message;
	public DialogBlockBombNotEligable(Context context) {
		super(context);

		 /** 'Window.FEATURE_NO_TITLE' - Used to hide the title */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_title_text_btn_btn);
        title = (TextView) findViewById(R.id.dialogtitle);
        title.setText(context.getString(R.string.settings_blockbomb));

    	// The activation text for this feature and the general upgrade text are joined with a
    	// blank line.
    	message = context.getString(R.string.blockbomb_activate) + "\n\n" + context.getString(R.string.general_upgrade);
    	
    	text = (TextView) findViewById(R.id.dialogtext);
        text.setText(message);
        
    	buyButton = (Button) findViewById(R.id.btn1);
        buyButton.setText(context.getString(R.string.menu_buynow));
        buyButton.setOnClickListener(this);

        laterButton = (Button) findViewById(R.id.btn2);
        laterButton.setText(context.getString(R.string.button_cancel));
        laterButton.setOnClickListener(this);
			

		// Neither a tap outside nor the back key closes the dialog, so onClick is the only way
		// out.
		this.setCanceledOnTouchOutside(false);
		this.setCancelable(false);
	}
	
	@Override
	public void onClick(View v) {
		if (v == buyButton){
			// The intent names the package and class explicitly, so it starts that one activity
			// without any intent-filter matching.
			Intent i = new Intent();
			i.setClassName("com.belberio.dpb", "com.belberio.dpb.BuyNowIPT");
			getContext().startActivity(i);
			dismiss();
			// The tracker gets the dialog's context right after dismiss(), and then the event is
			// sent. The labels use the textbomb prefix rather than the class name.
			EasyTracker.getInstance().setContext(getContext());
            EasyTracker.getTracker().sendEvent("ui_action", "button_press", "textbombupgrade_buy", null);
		}
		if (v == laterButton){
			Intent i = new Intent();
			i.setClassName("com.belberio.dpb", "com.belberio.dpb.Preferences");
			getContext().startActivity(i);
			dismiss();
			EasyTracker.getInstance().setContext(getContext());
            EasyTracker.getTracker().sendEvent("ui_action", "button_press", "textbombupgrade_later", null);
		}
	}
}
