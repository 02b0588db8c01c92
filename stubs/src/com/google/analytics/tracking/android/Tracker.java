// Stand-in for the analytics client library: the Tracker keeps each hit it is given, in order,
// as one line of text, and writes it to the log. Nothing leaves the device.
//   sendEvent     -> "event|category|action|label|value"   (value may be "null")
//   sendException -> "exception|description|fatal"
//   sendSocial    -> "social|network|action|target"
// EasyTracker adds "start|ActivityName" and "stop|ActivityName".
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tracker {

    private static final String TAG = "AnalyticsStandIn";

    private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

    Tracker() {
    }

    public void sendEvent(String category, String action, String label, Long value) {
        add("event|" + category + "|" + action + "|" + label + "|" + value);
    }

    public void sendException(String description, boolean fatal) {
        add("exception|" + description + "|" + fatal);
    }

    public void sendSocial(String network, String action, String target) {
        add("social|" + network + "|" + action + "|" + target);
    }

    /** The hits kept so far, oldest first. Tests read it, and may clear it between tests. */
    public List<String> getHits() {
        return hits;
    }

    void add(String hit) {
        hits.add(hit);
        Log.i(TAG, hit);
    }
}
