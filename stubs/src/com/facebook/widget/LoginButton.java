// Stand-in for the Facebook sign-in library: the login button, inflated from layout XML as the
// tag com.facebook.widget.LoginButton. It is a plain button: pressing it logs nobody in (there
// is no login screen). While it is attached to a window it follows the active session: when the
// session is open it "fetches" the user at once (a fixed test user, "id" 100001, "name"
// "Test User") and hands it to the UserInfoChangedCallback; when the session closes it hands
// over null.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

public class LoginButton extends Button {

    public interface UserInfoChangedCallback {
        void onUserInfoFetched(GraphUser user);
    }

    private UserInfoChangedCallback userInfoChangedCallback;
    private Session session;
    private GraphUser user;

    private final Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session changed, SessionState state, Exception exception) {
            updateUser();
        }
    };

    /**
     * Shows no login or logout text, unlike the library's button, which labels itself after the
     * session state.
     */
    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
        userInfoChangedCallback = callback;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        session = Session.getActiveSession();
        if (session != null) {
            session.addCallback(statusCallback);
        }
        updateUser();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (session != null) {
            session.removeCallback(statusCallback);
            session = null;
        }
    }

    private void updateUser() {
        boolean opened = session != null && session.isOpened();
        if (opened && user == null) {
            user = new GraphUser() {
                @Override
                public Object getProperty(String propertyName) {
                    if ("id".equals(propertyName)) {
                        return "100001";
                    }
                    return "name".equals(propertyName) ? "Test User" : null;
                }
            };
        } else if (!opened && user != null) {
            user = null;
        } else {
            return;
        }
        if (userInfoChangedCallback != null) {
            userInfoChangedCallback.onUserInfoFetched(user);
        }
    }
}
