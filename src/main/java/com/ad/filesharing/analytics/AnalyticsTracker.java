/*
 * Writes screen views and button taps as info lines under the AnalyticsTracker tag. The tests read
 * these lines back to check that a screen and a tap were recorded.
 */
package com.ad.filesharing.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Records the screens shown and the buttons tapped to the log.
 */
public class AnalyticsTracker {
    private static final String TAG = "AnalyticsTracker";

    public AnalyticsTracker(Context context) {
    }

    public void trackScreen(Activity activity, String screenName) {
        // The activity's simple class name follows the screen name, for example "Screen: Home
        // Screen (MainActivity)".
        Log.i(TAG, "Screen: " + screenName + " (" + activity.getClass().getSimpleName() + ")");
    }

    public void trackEvent(String category, String action) {
        Log.i(TAG, "Event: " + category + " - " + action);
    }
}
