// Stand-in for the analytics client library: EasyTracker hands out the one Tracker and turns
// activity starts and stops into hits. Nothing is sent anywhere; every hit is kept by the
// Tracker (see Tracker.getHits) and written to the log.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

    private static final EasyTracker INSTANCE = new EasyTracker();
    private static final Tracker TRACKER = new Tracker();

    /** The last context given; the real client reads its settings through it, here it is only kept. */
    private Context context;

    private EasyTracker() {
    }

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public static Tracker getTracker() {
        return TRACKER;
    }

    public void setContext(Context ctx) {
        Context app = ctx.getApplicationContext();
        context = (app != null) ? app : ctx;
    }

    /** Kept as the hit "start|ActivityName". */
    public void activityStart(Activity activity) {
        setContext(activity);
        TRACKER.add("start|" + activity.getClass().getSimpleName());
    }

    /** Kept as the hit "stop|ActivityName". */
    public void activityStop(Activity activity) {
        TRACKER.add("stop|" + activity.getClass().getSimpleName());
    }
}
