/*
 * Shows a borderless, untitled dialog with one text field as soon as the activity is created. The
 * Save button runs the text through MainMenu.CleanNumber. If nothing is left, it shows an error
 * toast and keeps the dialog open. Otherwise it opens EditNumbers with the result under the
 * "AddNumber" extra and finishes. The back key, whether inside the dialog or in the activity,
 * finishes without passing anything on, and analytics tracking is tied to onStart/onStop.
 */
package com.belberio.dpb;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

public class DialogEnterNumber extends Activity {

    public static final boolean DEBUG = false;
    final String LOG_TAG = "nc_" + DialogEnterNumber.class.getSimpleName();

    EditText customDialog_EditText;
    Button customDialog_Save;

    /**
     * Holds the last cleaned entry; it is overwritten on every Save press, including ones that end
     * in the error toast.
     */
    public String number = "";

    /**
     * Key for the activity's managed dialog; showDialog and dismissDialog must pass the same value
     * that onCreateDialog switches on.
     */
    static final int CUSTOM_DIALOG_ID = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CustomLanguage.updateLanguage(this);

        // Phones are locked to portrait; extra-large screens keep free rotation.
        if (!MainMenu.isXLargeScreen(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        // Passes control to onCreateDialog, which builds the dialog the first time this id is
        // requested.
        showDialog(CUSTOM_DIALOG_ID);


    }


    @Override
    public void onStart() {
        super.onStart();

        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EasyTracker.getInstance().activityStop(this);
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case CUSTOM_DIALOG_ID:

                dialog = new Dialog(DialogEnterNumber.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // A transparent window background lets the layout's own shape show instead of the
                // default dialog frame.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_enter_number);

                customDialog_EditText = (EditText) dialog.findViewById(R.id.dialogedittext);
                customDialog_Save = (Button) dialog.findViewById(R.id.save);


                customDialog_Save.setOnClickListener(customDialog_SaveOnClickListener);
                // While the dialog has focus it receives key events before the activity, so the
                // back key is handled here; returning true consumes it and other keys fall
                // through.
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            finish();
                            return true;
                        }
                        return false;
                    }
                });


                break;

            default:
                break;
        }
        return dialog;
    }


    private OnClickListener customDialog_SaveOnClickListener = new OnClickListener() {
        public void onClick(View v) {
            number = customDialog_EditText.getText().toString();

            // The second argument 0 is passed as it stands; only the cleaned string is checked and
            // forwarded.
            number = MainMenu.CleanNumber(number, 0);

            if (number.length() < 1) {
                Toast.makeText(DialogEnterNumber.this.getApplicationContext(), R.string.error_txt_enternumber, Toast.LENGTH_SHORT).show();
            } else {
                // The managed dialog is dismissed before the next screen is started and this
                // activity finishes.
                DialogEnterNumber.this.dismissDialog(CUSTOM_DIALOG_ID);
                Intent i = new Intent();
                i.setClass(DialogEnterNumber.this, EditNumbers.class);
                i.putExtra("AddNumber", number);
                startActivity(i);
                finish();
            }
        }
    };


    @Override
    public void onBackPressed() {
        finish();
        return;
    }


}
