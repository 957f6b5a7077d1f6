/*
 * Stand-in for the ad network's banner (ads are not rebuilt here): a plain yellow strip with the
 * word "Ad", shown where the real banner would load.
 */
package com.adnetwork;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class BannerAdView extends TextView {

    public BannerAdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(255, 213, 79));
        int height = (int) (50 * context.getResources().getDisplayMetrics().density);
        setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, height));
    }
}
