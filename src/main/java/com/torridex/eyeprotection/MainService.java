/*
 * Keeps a colour filter over the whole screen in step with PrefsStore. Every start command rereads
 * the stored state: when the filter is off it drops the light listener, removes the view and stops
 * the service. When it is on, it adds the view and goes foreground once, registers or drops the
 * light listener to match auto mode, then repaints. Repaints come from start commands and from
 * light readings, and both go through applyFilter, which needs filterView to exist. lightPercent,
 * written by the listener, replaces the stored strength whenever it is 0 or more.
 */
package com.torridex.eyeprotection;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

// The filter: one translucent full-screen view over other apps in the stored mode's colour and
// strength, kept up by a foreground service while the filter is on.
public class MainService extends Service {

    // The filter colour of each mode 0 to 4, the colour that mode's button shows.
    private static final int[] MODE_COLORS = {0xFFC107, 0xFFA040, 0xFF6E6E, 0xC19A7A, 0xA0A0A0};
    // The filter's alpha at 0 percent, its strongest, so the screen stays readable.
    private static final int MAX_ALPHA = 200;

    private WindowManager windowManager;
    private SensorManager sensorManager;
    /**
     * Null exactly while no filter window is added; showFilter and removeFilter test it so each
     * does its work only once.
     */
    private View filterView = null;
    private SensorEventListener lightListener = null;
    /**
     * -1 means no light reading is in use; followLight sets it back to -1 when the listener goes,
     * so the slider's value applies again.
     */
    private int lightPercent = -1;

    public static Intent createIntent(Context context, int code) {
        return new Intent(context, MainService.class).putExtra("code", code);
    }

    // A dark room gives a low percent (a strong filter), 1000 lux and more gives 100.
    static int lightToPercent(float lux) {
        // The cast truncates: 5 lux gives 0, 250 lux gives 25, and 5000 lux gives 100 after the
        // cap.
        return (int) Math.min(100, lux / 10);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every code (1 launch, 2 on, 3 off, 4 mode or strength, 5 auto mode) arrives after
        // MainActivity has stored the new state, so the stored state says what to show.
        if (!PrefsStore.isFilterOn(this)) {
            removeFilter();
            stopSelf();
            return START_NOT_STICKY;
        }
        // showFilter comes first because applyFilter paints filterView; followLight runs before
        // applyFilter so that turning auto mode off has already reset lightPercent to -1 when the
        // colour is worked out.
        showFilter();
        followLight(PrefsStore.isAutoMode(this));
        applyFilter();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        removeFilter();
        super.onDestroy();
    }

    private void showFilter() {
        // Repeat start commands reach here while the filter is up; returning keeps one window and
        // one foreground call.
        if (filterView != null)
            return;
        filterView = new View(this);
        // Not touchable and not focusable, so touches and keys go to the apps below; full-screen
        // and laid out in screen coordinates.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        windowManager.addView(filterView, params);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("filter",
                    getString(R.string.filter_notification), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = new Notification.Builder(this, "filter");
        } else {
            builder = new Notification.Builder(this);
        }
        // An ongoing foreground notification keeps the service running while the filter is up;
        // removeFilter ends both together.
        startForeground(1, builder.setSmallIcon(R.drawable.power_on)
                .setContentTitle(getString(R.string.filter_notification))
                .setOngoing(true)
                .build());
    }

    private void removeFilter() {
        // The listener goes first because its callback paints filterView, which is set to null
        // below; once the view is gone, a second call does nothing.
        followLight(false);
        if (filterView != null) {
            windowManager.removeView(filterView);
            filterView = null;
            stopForeground(true);
        }
    }

    // While on and the device has a light sensor, its readings replace the slider's percent.
    private void followLight(boolean on) {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // The null check on lightListener keeps repeat calls from registering a second listener;
        // with no light sensor nothing registers and lightPercent stays -1.
        if (on && sensor != null && lightListener == null) {
            lightListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    lightPercent = lightToPercent(event.values[0]);
                    applyFilter();
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
            sensorManager.registerListener(lightListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else if (!on && lightListener != null) {
            sensorManager.unregisterListener(lightListener);
            lightListener = null;
            lightPercent = -1;
        }
    }

    // The lower the percent, the more opaque the filter.
    private void applyFilter() {
        int percent = lightPercent >= 0 ? lightPercent : PrefsStore.getBrightness(this);
        // Percent 50 gives alpha 100, 20 gives 160, 0 gives the full 200 and 100 gives 0.
        int alpha = (100 - percent) * MAX_ALPHA / 100;
        // The stored mode must be 0 to 4 to index MODE_COLORS; the colours have a zero top byte,
        // so the OR puts the alpha there untouched.
        filterView.setBackgroundColor(alpha << 24 | MODE_COLORS[PrefsStore.getFilterMode(this)]);
    }
}
