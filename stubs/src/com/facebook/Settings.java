// Stand-in for the Facebook sign-in library: app-wide settings. The install report is not sent,
// since no Facebook service is reached.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class Settings {

    private Settings() {
    }

    public static void publishInstallAsync(Context context, String applicationId) {
        Log.i("FacebookStandIn", "install of app " + applicationId + " not reported (no service)");
    }
}
