// Stand-in for the Google Play services library: checks that the Google+ app, which carries out
// shares, is on the device. It is there only when installed on the (Robolectric) device under
// the package name PLUS_PACKAGE, e.g. by a test through the shadow package manager.
package com.google.android.gms.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public final class GooglePlusUtil {

    public static final int SUCCESS = 0;
    private static final int APP_MISSING = 1;

    static final String PLUS_PACKAGE = "com.google.android.apps.plus";

    private GooglePlusUtil() {
    }

    public static int checkGooglePlusApp(Context context) {
        try {
            // Only the app's presence is checked; the real check can also report a disabled or
            // outdated app.
            context.getPackageManager().getPackageInfo(PLUS_PACKAGE, 0);
            return SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return APP_MISSING;
        }
    }

    /** A dialog telling the user why the check failed. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // The requestCode is ignored; the real dialog can offer to install the app, reporting back
        // under that code.
        return new AlertDialog.Builder(activity)
                .setMessage("The Google+ app is not installed (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
