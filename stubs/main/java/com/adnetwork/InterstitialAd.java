/*
 * Stand-in for the ad network's full-screen interstitial (ads are not rebuilt here): loading and
 * showing are only logged, and every show is counted.
 */
package com.adnetwork;

import android.util.Log;

public class InterstitialAd {
    private static final String TAG = "InterstitialAd";
    private static int showCount = 0;

    public void load() {
        Log.i(TAG, "Interstitial loaded");
    }

    public void show() {
        showCount++;
        Log.i(TAG, "Interstitial shown, " + showCount + " in all");
    }

    public static int getShowCount() {
        return showCount;
    }
}
