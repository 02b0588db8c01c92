/*
 * Shown when the history is empty, it offers three ways forward. Add opens DialogInputChoice,
 * Browse opens the BrowseNumberCop activity, and Test runs a demo. The demo cleans a fixed test
 * number with MainMenu.CleanNumber and stores it as the last number, with type 1, each in its own
 * preferences file. It then passes the number to MainMenu.ReadyToBlock, starts MainMenu, dismisses
 * the dialog and logs an analytics event.
 */
package com.belberio.dpb;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;

public class DialogEmptyHistory extends Dialog implements android.view.View.OnClickListener {
    public static final boolean DEBUG = false;
    final String LOG_TAG = "nc_DialogEmptyHistory";
    Button AddButton;
    Button BrowseButton;
    Button TestButton;

    public DialogEmptyHistory(Context context) {
        super(context);
        /** 'Window.FEATURE_NO_TITLE' - Used to hide the title */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
       	getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	
    	setContentView(R.layout.dialog_empty_history);

    	// Click listener on the Add button
    	AddButton = (Button) findViewById(R.id.Add);
    	AddButton.setOnClickListener(this);

    	// Click listener on the Browse button
    	BrowseButton = (Button) findViewById(R.id.Browse);
    	BrowseButton.setOnClickListener(this);

    	// Click listener on the Test button
    	TestButton = (Button) findViewById(R.id.Test);
    	TestButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == AddButton) {
            // The input-choice dialog is shown first, then this one is dismissed. Both use the
            // same context.
            ChooseInput();
            dismiss();
        }

        if (v == BrowseButton) {
            Intent i = new Intent();
            i.setClassName("com.belberio.dpb", "com.belberio.dpb.BrowseNumberCop");
            getContext().startActivity(i);
            dismiss();
        }        

        if (v == TestButton) {
            String testnumber = "+15555550100";
            // The same type 1 goes to CleanNumber, to csettings_lastType and to ReadyToBlock, so
            // these three must stay in step.
            testnumber = MainMenu.CleanNumber(testnumber, 1);

            // Each key sits in a preferences file of its own name, the same layout the
            // workPrefString helpers in the other dialogs use. Both writes are committed before
            // MainMenu is started below.
            SharedPreferences lmPref = getContext().getSharedPreferences("csettings_lastNumber", Context.MODE_PRIVATE);
            lmPref.edit().putString("csettings_lastNumber", testnumber).commit();
            SharedPreferences lmPref1 = getContext().getSharedPreferences("csettings_lastType", Context.MODE_PRIVATE);
            lmPref1.edit().putInt("csettings_lastType", 1).commit();

            showTestAlert(testnumber, 1);

            dismiss();
            EasyTracker.getInstance().setContext(getContext());
            EasyTracker.getTracker().sendEvent("ui_action", "button_press", "empty_history_demo", null);
        }
    }

    public void ChooseInput() {
        DialogInputChoice customizeDialog = new DialogInputChoice(
                getContext());
        customizeDialog.show();
    }

    public void showTestAlert(String number, int type) {
        // ReadyToBlock is called statically on MainMenu before that activity is started again.
        MainMenu.ReadyToBlock(number, type, true, false);
        // Reload main screen
        Intent i = new Intent();
        i.setClassName("com.belberio.dpb", "com.belberio.dpb.MainMenu");
        getContext().startActivity(i);
    }
}
