// Stand-in for Google Mobile Ads, which no reachable registry serves: lets the app's code run.
// A plain grey banner View of the set size that reports loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class AdView extends View {
    private AdListener listener = null;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void setAdSize(AdSize size) {
        float density = getResources().getDisplayMetrics().density;
        setLayoutParams(new LinearLayout.LayoutParams((int) (size.width * density),
                (int) (size.height * density)));
    }

    public void loadAd(AdRequest request) {
        setBackgroundColor(0xFFBDBDBD);
        // The listener hears of the load before loadAd returns, whereas the real view loads over
        // the network and calls back later.
        if (listener != null)
            listener.onAdLoaded();
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
