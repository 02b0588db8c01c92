// Stand-in for the Google Play services library: why a connection failed, and, when the user can
// fix it (for example by signing in), the screen that does so.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ConnectionResult {

    private final PendingIntent resolution;

    /** resolution: the screen that fixes the failure, or null when nothing can. */
    public ConnectionResult(PendingIntent resolution) {
        // The real constructor also takes a status code; a result here has none.
        this.resolution = resolution;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    /** Starts the fixing screen; its answer comes back to the activity under requestCode. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution != null) {
            activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }
}
