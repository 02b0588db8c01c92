// Stand-in for the Facebook sign-in library: a Graph request. Nothing is sent. With an open
// session that holds publish_actions, a post completes locally with a new post id ("id"); without
// one the callback gets an error. Either way the callback runs later on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.model.GraphObject;

public class Request {

    private static int lastPostNumber;

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final Callback callback;

    public interface Callback {
        void onCompleted(Response response);
    }

    /**
     * httpMethod is ignored here, unlike the library, which sends the request with that method.
     */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.callback = callback;
    }

    /**
     * Returns nothing, unlike the library, whose executeAsync returns the RequestAsyncTask that
     * runs the request.
     */
    public void executeAsync() {
        final Response response;
        if (session == null || !session.isOpened()) {
            response = new Response(null, new FacebookRequestError("No open session: nothing was sent"));
        } else if (!session.getPermissions().contains("publish_actions")) {
            response = new Response(null, new FacebookRequestError("The session lacks publish_actions: nothing was sent"));
        } else {
            final String postId = "100001_" + (++lastPostNumber);
            Log.i("FacebookStandIn", "posted to " + graphPath + " as " + postId + ": " + parameters);
            response = new Response(new GraphObject() {
                @Override
                public Object getProperty(String propertyName) {
                    return "id".equals(propertyName) ? postId : null;
                }
            }, null);
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onCompleted(response);
                }
            });
        }
    }
}
