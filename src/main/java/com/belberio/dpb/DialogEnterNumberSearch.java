/*
 * Shows a borderless number-entry dialog when the activity is created. Save cleans the entered
 * text with MainMenu.CleanNumber. An empty result shows an error toast and keeps the dialog up.
 * Any other result starts SearchNumber, named by package and class string, with the number under
 * the "SearchNumber" extra, and this activity finishes. Back, from either the dialog or the
 * activity, finishes with no result, and analytics tracking runs between onStart and onStop.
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

public class DialogEnterNumberSearch extends Activity {

    public static final boolean DEBUG = false;
    final String LOG_TAG = "nc_" + DialogEnterNumberSearch.class.getSimpleName();

    EditText customDialog_EditText;
    Button customDialog_Save;

    public String number = "";

    /**
     * Id for this activity's single managed dialog; it must be the same in showDialog,
     * onCreateDialog and dismissDialog.
     */
    static final int CUSTOM_DIALOG_ID = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CustomLanguage.updateLanguage(this);

        // Non-extra-large screens are pinned to portrait.
        if (!MainMenu.isXLargeScreen(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        // The dialog is built lazily by onCreateDialog when this id is first shown.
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

                dialog = new Dialog(DialogEnterNumberSearch.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The layout has to provide dialogedittext and save; findViewById returns null for
                // a missing id.
                dialog.setContentView(R.layout.dialog_enter_numbersearch);

                customDialog_EditText = (EditText) dialog.findViewById(R.id.dialogedittext);
                customDialog_Save = (Button) dialog.findViewById(R.id.save);


                customDialog_Save.setOnClickListener(customDialog_SaveOnClickListener);
                // Back pressed while the dialog is focused arrives here rather than in
                // onBackPressed; it finishes the activity and consumes the key.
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

            // The 0 argument is passed unchanged; emptiness is judged on the returned string.
            number = MainMenu.CleanNumber(number, 0);

            if (number.length() < 1) {
                Toast.makeText(DialogEnterNumberSearch.this.getApplicationContext(), R.string.error_txt_enternumber, Toast.LENGTH_SHORT).show();
            } else {
                DialogEnterNumberSearch.this.dismissDialog(CUSTOM_DIALOG_ID);
                Intent i = new Intent();
                // A string-named target: renaming the SearchNumber class must be mirrored here by
                // hand.
                i.setClassName("com.belberio.dpb", "com.belberio.dpb.SearchNumber");
                i.putExtra("SearchNumber", number);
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
