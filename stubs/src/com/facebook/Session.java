// Stand-in for the Facebook sign-in library: the login session. There is no login screen and no
// Facebook service, so a session is only ever opened by a test:
//   Session.openActiveSessionForTest("publish_actions")  logs in (state OPENED) with those
//       permissions; called again while open, it grants them (state OPENED_TOKEN_UPDATED);
//   Session.closeActiveSessionForTest()  logs out (state CLOSED) and drops the session, so the
//       next test starts with none;
//   Session.refusePermissionsForTest()  the user refuses the permissions asked for (a cancel);
//   Session.permissionRequestsForTest()  how often permissions were asked for in this process.
// Each change is told at once to the callbacks added to the session (UiLifecycleHelper,
// LoginButton).
package com.facebook;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

    private static final String TAG = "FacebookStandIn";

    private static Session activeSession;
    private static int permissionRequests;

    private SessionState state = SessionState.CREATED;
    private final List<String> permissions = new ArrayList<String>();
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** Permissions an activity asks the user for. */
    public static class NewPermissionsRequest {
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = new ArrayList<String>(permissions);
        }
    }

    Session() {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /** Makes a not yet opened session the active one when there is none. */
    static Session getOrCreateActiveSession() {
        if (activeSession == null) {
            activeSession = new Session();
        }
        return activeSession;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(permissions));
    }

    /**
     * There is no login screen to ask the user, so nothing more happens here: the request stays
     * unanswered until a test grants the permissions with openActiveSessionForTest.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (!isOpened()) {
            throw new UnsupportedOperationException("Cannot ask for new permissions on a session that is not open");
        }
        permissionRequests++;
        Log.i(TAG, "permissions asked for, left unanswered: " + request.permissions);
    }

    /** Test only: how often permissions were asked for. */
    public static int permissionRequestsForTest() {
        return permissionRequests;
    }

    /** Test only: the user refuses the permissions asked for; the callbacks hear a cancel. */
    public static void refusePermissionsForTest() {
        Session session = activeSession;
        for (StatusCallback callback : new ArrayList<StatusCallback>(session.callbacks)) {
            callback.call(session, session.state, new FacebookOperationCanceledException("permissions refused"));
        }
    }

    public void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /** Test only: logs in with the given permissions, or grants them to the open session. */
    public static void openActiveSessionForTest(String... grantedPermissions) {
        Session session = getOrCreateActiveSession();
        SessionState newState = session.isOpened() ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED;
        for (String permission : grantedPermissions) {
            if (!session.permissions.contains(permission)) {
                session.permissions.add(permission);
            }
        }
        session.changeState(newState);
    }

    /** Test only: logs out (when logged in) and drops the active session, even a never opened one. */
    public static void closeActiveSessionForTest() {
        Session session = activeSession;
        activeSession = null;
        if (session != null && session.isOpened()) {
            session.permissions.clear();
            session.changeState(SessionState.CLOSED);
        }
    }

    /**
     * Calls the callbacks at once on the calling thread, unlike the library, which posts each
     * state change to the session's handler.
     */
    private void changeState(SessionState newState) {
        state = newState;
        Log.i(TAG, "session " + newState + " " + permissions);
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            callback.call(this, newState, null);
        }
    }
}
