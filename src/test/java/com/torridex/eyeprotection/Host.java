/*
 * Test helper that drives MainActivity and MainService under Robolectric as the system would.
 * deliver() is the hub: it runs pending main-looper work, then turns each recorded startService
 * intent into a start command on a single ServiceController. It creates that controller on first
 * use and destroys it once the service stops itself. The other actions call deliver() after
 * acting, so by the time they return, the service has seen every intent they caused.
 */
package com.torridex.eyeprotection;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

// The host's part, done as Android does it: launches MainActivity, answers the system's
// overlay-permission screen as when the user allows it, and hands the intents started for
// MainService to the service.
class Host {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    private ServiceController<MainService> service = null;
    /**
     * Counts start commands across service instances and is never reset.
     */
    private int startId = 0;

    // A fresh device has not allowed usage access.
    Host() {
        setUsageAccess(AppOpsManager.MODE_DEFAULT);
    }

    static void setUsageAccess(int mode) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    void launch() {
        // setup() takes the activity through create, start and resume; deliver then runs whatever
        // that posted and started.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        deliver();
    }

    // The user allows drawing over other apps on the screen that MainActivity opened for it.
    void allowOverlay() {
        // Set before the result arrives, so any check made while handling the result already sees
        // the permission.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
                Activity.RESULT_OK, null);
        deliver();
    }

    // Launched with drawing over other apps allowed; the screens opened so far are forgotten.
    MainActivity launched() {
        launch();
        allowOverlay();
        // Cleared so that a test's next started activity is one its own actions opened.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return activity;
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    // The user drags the strength slider to this percent.
    void drag(int percent) {
        SeekBar bar = activity.findViewById(R.id.BrightnessSeek);
        bar.setProgress(percent);
        // setProgress alone reports the change as not from the user, which MainActivity ignores,
        // so the listener is called again with fromUser true.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, percent, true);
        deliver();
    }

    MainService service() {
        return service == null ? null : service.get();
    }

    void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null)
                service = Robolectric.buildService(MainService.class, intent).create();
            // As on Android, one instance takes every start command until it stops; intents
            // started during a command are picked up by the next pass of the loop.
            service.withIntent(intent).startCommand(0, ++startId);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                // A service that stopped itself is destroyed, so the next intent creates a fresh
                // one.
                service.destroy();
                service = null;
            }
        }
    }

    // The windows over other apps.
    static List<View> overlays() {
        Object windowManager = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> overlays = new ArrayList<>();
        // Only TYPE_APPLICATION_OVERLAY windows count, which leaves out the activity's and the
        // dialogs' windows.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews())
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                overlays.add(view);
        return overlays;
    }
}
