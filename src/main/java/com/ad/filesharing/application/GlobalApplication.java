/*
 * Creates, once per process in onCreate, four system typefaces kept in static fields for every
 * screen, then loads the first interstitial. showInterstitialAd shows whichever ad is current.
 * resetState replaces that ad with a newly created and loaded one, so calling it after each
 * showing keeps a fresh ad ready.
 */
package com.ad.filesharing.application;

import android.app.Application;
import android.graphics.Typeface;

import com.adnetwork.InterstitialAd;

/**
 * Holds the typefaces every screen uses and the interstitial ad shown between screens.
 */
public class GlobalApplication extends Application {
    public static Typeface labelTypeface, primaryTypeface, customTypeface, lightTypeface;
    private static InterstitialAd interstitialAd;

    @Override
    public void onCreate() {
        super.onCreate();
        labelTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        primaryTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
        customTypeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        lightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        resetState();
    }

    public static void showInterstitialAd() {
        // Shows the ad held in the static field, which onCreate has filled through resetState.
        interstitialAd.show();
    }

    public static void resetState() {
        interstitialAd = new InterstitialAd();
        interstitialAd.load();
    }
}
