// Stand-in for the Facebook sign-in library: the web dialog through which the user shares a
// story. There is no web page to show: show() completes at once, as if the user pressed Share.
// With an open session the listener gets a new "post_id"; otherwise it gets an error and no
// values.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {

    private static int lastPostNumber;

    private final Session session;
    private final Bundle parameters;
    private final OnCompleteListener listener;

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private WebDialog(Session session, Bundle parameters, OnCompleteListener listener) {
        this.session = session;
        this.parameters = parameters;
        this.listener = listener;
    }

    public void show() {
        Bundle values = new Bundle();
        FacebookException error = null;
        if (session != null && session.isOpened()) {
            String postId = "100001_" + (++lastPostNumber);
            values.putString("post_id", postId);
            Log.i("FacebookStandIn", "feed dialog posted " + postId + ": " + parameters);
        } else {
            error = new FacebookException("No open session: nothing was shared");
        }
        // The listener runs inside show(), before it returns. With an error it gets an empty
        // Bundle, whereas the real dialog passes null values alongside the exception.
        if (listener != null) {
            listener.onComplete(values, error);
        }
    }

    /** Builds the dialog that shares a story to the user's feed. */
    public static class FeedDialogBuilder {
        private final Session session;
        private final Bundle parameters;
        private OnCompleteListener listener;

        /**
         * The context is ignored; the real builder uses it to create the dialog's window.
         */
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            this.session = session;
            this.parameters = parameters;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(session, parameters, listener);
        }
    }
}
