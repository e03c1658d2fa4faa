// Stand-in for Google Mobile Ads, which no reachable registry serves: lets the app's code run.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
