// Stand-in for the Google Play services library: the Google+ client. No account is signed in
// unless a test signs one in:
//   PlusClient.signInForTest()   signs the account in; from then on connect() succeeds, and the
//       client that last asked to connect (and was not disconnected) is connected at once, its
//       onConnected called;
//   PlusClient.signOutForTest()  signs the account out; a connected client loses its connection
//       (onDisconnected). Call it between tests.
// connect() answers later on the main thread: onConnected when signed in, otherwise
// onConnectionFailed with a ConnectionResult whose resolution is a sign-in screen (action
// ACTION_SIGN_IN) that nothing answers.
package com.google.android.gms.plus;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class PlusClient implements GooglePlayServicesClient {

    static final String ACTION_SIGN_IN = "com.google.android.gms.plus.SIGN_IN";

    private static boolean signedIn;
    private static PlusClient lastClient;

    private final Context context;
    private final ConnectionCallbacks connectionCallbacks;
    private final OnConnectionFailedListener connectionFailedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean connecting;
    private boolean connected;
    /** connect() was called and disconnect() was not called since. */
    private boolean wanted;

    private PlusClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
        this.context = context;
        this.connectionCallbacks = callbacks;
        this.connectionFailedListener = listener;
    }

    public static class Builder {
        private final Context context;
        private final ConnectionCallbacks callbacks;
        private final OnConnectionFailedListener listener;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
            this.context = context;
            this.callbacks = callbacks;
            this.listener = listener;
        }

        /** The kinds of activity the app may write; nothing is written here, so they are not kept. */
        public Builder setVisibleActivities(String... activityTypes) {
            return this;
        }

        public PlusClient build() {
            return new PlusClient(context, callbacks, listener);
        }
    }

    public void connect() {
        wanted = true;
        lastClient = this;
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return; // disconnected meanwhile
                }
                connecting = false;
                if (signedIn) {
                    connected = true;
                    connectionCallbacks.onConnected(null);
                } else {
                    // The result carries no status code, while the real client reports
                    // SIGN_IN_REQUIRED here.
                    connectionFailedListener.onConnectionFailed(new ConnectionResult(signInScreen()));
                }
            }
        });
    }

    public void disconnect() {
        wanted = false;
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /** Forgets the account chosen for this app, so the next connect needs a sign-in again. */
    public void clearDefaultAccount() {
        signedIn = false;
    }

    /** Test only: signs the account in and connects the client waiting for it, if any. */
    public static void signInForTest() {
        signedIn = true;
        PlusClient client = lastClient;
        if (client != null && client.wanted && !client.connected && !client.connecting) {
            client.connected = true;
            client.connectionCallbacks.onConnected(null);
        }
    }

    /** Test only: signs the account out; a connected client is disconnected. */
    public static void signOutForTest() {
        signedIn = false;
        PlusClient client = lastClient;
        lastClient = null;
        if (client != null && client.connected) {
            client.connected = false;
            client.connectionCallbacks.onDisconnected();
        }
    }

    private PendingIntent signInScreen() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
