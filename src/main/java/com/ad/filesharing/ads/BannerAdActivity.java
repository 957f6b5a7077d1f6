/*
 * Gives screens one helper that appends a new BannerAdView to the layout they pass. Each call adds
 * another banner.
 */
package com.ad.filesharing.ads;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;

import com.adnetwork.BannerAdView;

/**
 * Base of every screen that shows the ad banner.
 */
public class BannerAdActivity extends AppCompatActivity {

    public void setupBanner(Activity activity, LinearLayout adsLayout) {
        adsLayout.addView(new BannerAdView(activity));
    }
}
