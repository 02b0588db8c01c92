// Stand-in for the Google Play services library: a client of a Play service (see PlusClient) and
// the callbacks through which it reports its connection.
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Unlike the real interface, this one declares no connect, disconnect or isConnected methods;
 * PlusClient has them on its own.
 */
public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
