// Stand-in for the User Messaging Platform, which no reachable registry serves: lets the app's code run.
// The update always succeeds, on the main thread after the call returns, as the real one answers
// later; from then on ads may be requested. The answer is kept on the device, so a later launch
// may request ads at once.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private final SharedPreferences store;

    ConsentInformation(Context context) {
        store = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         final OnConsentInfoUpdateSuccessListener success,
                                         OnConsentInfoUpdateFailureListener failure) {
        // The activity and params are ignored here, while the real update sends the request on to
        // the consent service.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                store.edit().putBoolean("canRequestAds", true).apply();
                success.onConsentInfoUpdateSuccess();
            }
        });
    }

    public boolean canRequestAds() {
        return store.getBoolean("canRequestAds", false);
    }
}
