/*
 * Offers to back up the user's numbers. Once backup is marked done, it instead shows a restore
 * code and offers to restore. The constructor chooses between two layouts using csettings_backup.
 * When it is not "done", the dialog shows a Backup button and marks the key done at once. When it
 * is "done", the dialog shows a code derived from csettings_regid and a Restore button, and sets
 * the default preference settings_backupmynumbers to true. Pressing Backup sets that flag,
 * dismisses, and builds a fresh instance of this dialog, which then takes the "done" branch.
 * Restore opens the restore-code screen by class name, and Cancel only dismisses.
 */
package com.belberio.dpb;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class DialogBackupNumbers extends Dialog implements
    android.view.View.OnClickListener {

    public static final boolean DEBUG = false;
    final String LOG_TAG = "nc_DialogBackupRestore";


    Button BackupButton;
    Button RestoreButton;
    Button CancelButton;

    TextView title;
    TextView text;
    String message;
    String restorecode;
    /**
     * These are static, so all instances share the values from the latest construction. Each
     * constructor reads them again before using them.
     */
    static String csettings_backup = "";
    static String csettings_regid = "";

    public DialogBackupNumbers(Context context) {
        super(context);
        /** 'Window.FEATURE_NO_TITLE' - Used to hide the title */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_title_text_btn_btn);
        title = (TextView) findViewById(R.id.dialogtitle);
        title.setText(context.getString(R.string.backup_title));

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getContext());

        csettings_backup = workPrefString("read", "csettings_backup", "");
        csettings_regid = workPrefString("read", "csettings_regid", "REGID0");

        // The comparison ignores case, so a stored "DONE" also selects the restore layout.
        if (csettings_backup.equalsIgnoreCase("done")){
            restorecode = csettings_regid;
            // An id longer than six characters loses its first five. For example, "REGID12345" (10
            // characters) becomes "12345". The default "REGID0" is exactly six characters, so it
            // is shown whole.
            if (csettings_regid.length() > 6) restorecode = restorecode.substring(5);
            String messageformat = context.getResources().getString(R.string.backup_confirmation);
            // The trimmed code fills the placeholder in the backup_confirmation format string.
            message =String.format(messageformat,restorecode);

            text = (TextView) findViewById(R.id.dialogtext);
            text.setText(message);

            // In this branch BackupButton stays null, so the Backup test in onClick never matches.
            RestoreButton = (Button) findViewById(R.id.btn1);
            RestoreButton.setText(context.getString(R.string.restore_btn));
            RestoreButton.setOnClickListener(this);

            CancelButton = (Button) findViewById(R.id.btn2);
            CancelButton.setText(context.getString(R.string.button_cancel));
            CancelButton.setOnClickListener(this);
            
			prefs.edit().putBoolean("settings_backupmynumbers", true).commit();
        }else{
            // The key is marked done as soon as the offer appears, before the user picks Backup or
            // Cancel. The next construction therefore shows the restore layout either way.
            workPrefString("write", "csettings_backup", "done");
            
            text = (TextView) findViewById(R.id.dialogtext);
            text.setText(context.getString(R.string.backup_activate));

            // In this branch RestoreButton stays null.
            BackupButton = (Button) findViewById(R.id.btn1);
            BackupButton.setText(context.getString(R.string.backup_btn));
            BackupButton.setOnClickListener(this);

            CancelButton = (Button) findViewById(R.id.btn2);
            CancelButton.setText(context.getString(R.string.button_cancel));
            CancelButton.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getContext());
        if (v == BackupButton){

			// commit() writes synchronously, so the flag is stored before the replacement dialog
			// is built.
			prefs.edit().putBoolean("settings_backupmynumbers", true).commit();
			
            dismiss();

            // The constructor already wrote "done" when it showed the offer, so this new instance
            // takes the restore branch and shows the code.
            DialogBackupNumbers customizeDialog = new DialogBackupNumbers(
                    getContext());
            customizeDialog.show();

        }
        if (v == RestoreButton){
            dismiss();
            Intent i = new Intent();
            i.setClassName("com.belberio.dpb",
                    "com.belberio.dpb.DialogEnterRestoreCode");
            getContext().startActivity(i);
        }
        if (v == CancelButton){
            dismiss();
        }
    }

    /**
     * A "read" returns the stored string or the given default. A "write" commits value and returns
     * it. Any type matching neither branch gives "error". Every key lives in a private preferences
     * file of the same name.
     */
    public String workPrefString(String type, String pref, String value){
        String result = "";
        if (type == "read"){
            SharedPreferences mPref = getContext().getSharedPreferences(pref, Context.MODE_PRIVATE);
            result = mPref.getString(pref, value);
        }else if(type == "write"){
            SharedPreferences mPref = getContext().getSharedPreferences(pref, Context.MODE_PRIVATE);
            mPref.getString(pref, "");
            result = value;
            mPref.edit().putString(pref, value).commit();

        }else{
            result = "error";
        }
        return result;
    }
}
