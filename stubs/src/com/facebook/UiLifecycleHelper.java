// Stand-in for the Facebook sign-in library: ties an activity to the active session. From
// onCreate on, the activity's status callback hears every change of the active session (a test
// opening or closing it, see Session). No login screen is ever started, so no activity result
// belongs to it.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Session.StatusCallback callback;
    private Session session;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        follow(Session.getOrCreateActiveSession());
    }

    public void onResume() {
        // A test may have closed the session and opened a new one meanwhile.
        Session active = Session.getActiveSession();
        if (active != null) {
            follow(active);
        }
    }

    /**
     * Saves nothing to outState, unlike the library, which saves the active session there so that
     * onCreate can restore it; onCreate here ignores savedInstanceState.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onPause() {
    }

    public void onDestroy() {
        if (session != null) {
            session.removeCallback(callback);
            session = null;
        }
    }

    private void follow(Session active) {
        if (active != session) {
            if (session != null) {
                session.removeCallback(callback);
            }
            session = active;
            session.addCallback(callback);
        }
    }
}
