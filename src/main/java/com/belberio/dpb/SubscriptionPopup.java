/*
 * Popup that shows how many subscription days remain, taken from MainMenu.subscriptionbalance,
 * with a placeholder when that value is empty; its single button starts the BuyNowIPT activity and
 * closes the popup.
 */
package com.belberio.dpb;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class SubscriptionPopup extends Dialog implements OnClickListener {
	
	final String LOG_TAG = "nc_SubscriptionPopup";
    public static final boolean DEBUG = false;

    TextView	info;
    String		number = "";
    Button     	okButton; 
    
	public SubscriptionPopup(Context context) {
		super(context);

      
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.subscriptionpopup);
        
        okButton = (Button) (findViewById(R.id.ok));
        okButton.setOnClickListener(this);

        info = (TextView) (findViewById(R.id.info));
		// A balance of "30" shows "30" followed by the days label, while an empty balance shows
		// the unknown text followed by the same label.
		if (MainMenu.subscriptionbalance.length()>0){
			info.setText(MainMenu.subscriptionbalance+" "+context.getString(R.string.label_subsinfo_days));
		}else{
			info.setText(context.getString(R.string.unknown_subsinfo)+" "+context.getString(R.string.label_subsinfo_days));
		}
	}
	
	@Override
	public void onClick(View v){	
		// The dialog closes only after the activity has been started, so it does not stay on
		// screen behind it.
		if (v == okButton){	
			Intent buy = new Intent();
			buy.setClassName("com.belberio.dpb", "com.belberio.dpb.BuyNowIPT");
			getContext().startActivity(buy);
			
			dismiss();
		}
		
	}
	
}
