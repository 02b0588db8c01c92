/*
 * Shown when there is no last number, it offers only a Test button that runs the same demo as the
 * empty-history dialog. The demo cleans a fixed test number with MainMenu.CleanNumber and stores
 * it with type 1 as the last number and type. It then hands the number to MainMenu.ReadyToBlock,
 * starts MainMenu, dismisses and logs an analytics event labelled for this dialog.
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

public class DialogEmptyLastNumber extends Dialog implements android.view.View.OnClickListener {
    public static final boolean DEBUG = false;
    final String LOG_TAG = "nc_DialogEmptyHistory";
    Button AddButton;
    Button BrowseButton;
    Button TestButton;

    public DialogEmptyLastNumber(Context context) {
        super(context);
        /** 'Window.FEATURE_NO_TITLE' - Used to hide the title */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
       	getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // This layout is used only for the Test button; no Add or Browse buttons are looked up.
        setContentView(R.layout.dialog_empty_last_number);

        // Click listener on the Test button
        TestButton = (Button) findViewById(R.id.Test);
        TestButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        if (v == TestButton) {
            String testnumber = "+15555550100";
            // Type 1 is used consistently for cleaning, for the stored last type and for
            // ReadyToBlock.
            testnumber = MainMenu.CleanNumber(testnumber, 1);

            // Both values are committed synchronously, each in a preferences file named after its
            // key, before MainMenu is started.
            SharedPreferences lmPref = getContext().getSharedPreferences("csettings_lastNumber", Context.MODE_PRIVATE);
            lmPref.edit().putString("csettings_lastNumber", testnumber).commit();
            SharedPreferences lmPref1 = getContext().getSharedPreferences("csettings_lastType", Context.MODE_PRIVATE);
            lmPref1.edit().putInt("csettings_lastType", 1).commit();

            showTestAlert(testnumber, 1);

            dismiss();
            EasyTracker.getInstance().setContext(getContext());
            EasyTracker.getTracker().sendEvent("ui_action", "button_press", "empty_last_demo", null);
        }
    }

    /**
     * Shows a DialogInputChoice on the same context.
     */
    public void ChooseInput() {
        DialogInputChoice customizeDialog = new DialogInputChoice(
                getContext());
        customizeDialog.show();
    }

    public void showTestAlert(String number, int type) {
        // The number goes to MainMenu's static ReadyToBlock before the activity is started below.
        MainMenu.ReadyToBlock(number, type, true, false);
        // Reload main screen
        Intent i = new Intent();
        i.setClassName("com.belberio.dpb", "com.belberio.dpb.MainMenu");
        getContext().startActivity(i);
    }
}
