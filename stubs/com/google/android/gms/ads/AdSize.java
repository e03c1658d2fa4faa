// Stand-in for Google Mobile Ads, which no reachable registry serves: lets the app's code run.
package com.google.android.gms.ads;

import android.content.Context;

// A banner size in dp.
public class AdSize {
    final int width;
    final int height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // The height is always 50 dp here, while the real method works it out from the width and
        // the device.
        return new AdSize(width, 50);
    }
}
