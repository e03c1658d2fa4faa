/*
 * Checks what MainService shows by reading the colour of the one window over other apps, while
 * driving the service only through MainActivity's buttons and slider via Host. The top byte of
 * that colour is the alpha worked out from the strength percent; the rest is the mode colour.
 */
package com.torridex.eyeprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    private final Host host = new Host();

    private void launch(boolean filterOn) {
        // Stored before launching, since the launch's start command decides from the stored flag.
        PrefsStore.setFilterOn(RuntimeEnvironment.getApplication(), filterOn);
        host.launched();
    }

    // The one filter's colour, alpha included.
    private int filter() {
        // Exactly one overlay is expected, so the usage hint must not be up; only the filter
        // counts.
        assertEquals(1, Host.overlays().size());
        return ((ColorDrawable) Host.overlays().get(0).getBackground()).getColor();
    }

    @Test
    public void launchShowsTheFilterOnlyWhenStoredOn() {
        launch(false);
        assertTrue(Host.overlays().isEmpty());
        assertNull(host.service());
        launch(true);
        // The default strength of 50 gives alpha (100 - 50) * 200 / 100 = 100, over mode 0's
        // colour.
        assertEquals(100 << 24 | 0xFFC107, filter());
    }

    @Test
    public void powerIconShowsFilterWithNotificationThenRemovesIt() {
        launch(false);
        host.click(R.id.PowerIcon);
        assertTrue(PrefsStore.isFilterOn(host.activity));
        assertEquals(100 << 24 | 0xFFC107, filter());
        Notification notification = shadowOf(host.service()).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Kept because Host drops its service once it stops itself.
        MainService service = host.service();

        host.click(R.id.PowerIcon);
        assertTrue(Host.overlays().isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(host.service());
    }

    @Test
    public void sliderSetsOpacityOnlyWhileOn() {
        launch(false);
        host.drag(20);
        assertTrue(Host.overlays().isEmpty());
        host.click(R.id.PowerIcon);
        // The drag made while off was stored, so turning on paints (100 - 20) * 200 / 100 = 160;
        // 80 percent then gives 40.
        assertEquals(160, filter() >>> 24);
        host.drag(80);
        assertEquals(40, filter() >>> 24);
    }

    @Test
    public void modeButtonSetsFilterColour() {
        launch(true);
        host.click(R.id.FilterMode三);
        // Masking off the alpha leaves the mode colour: FilterMode三 gives mode 2's and FilterMode五
        // gives mode 4's.
        assertEquals(0xFF6E6E, filter() & 0xFFFFFF);
        host.click(R.id.FilterMode五);
        assertEquals(0xA0A0A0, filter() & 0xFFFFFF);
    }

    @Test
    public void autoModeFollowsLightSensorAndSliderAppliesWithoutIt() {
        launch(true);
        host.click(R.id.AutoModeIcon);
        // No light sensor: the slider's percent applies.
        assertEquals(100, filter() >>> 24);
        host.click(R.id.AutoModeIcon);

        // The sensor is added while the service runs; followLight looks it up on each call, so the
        // next start command finds it.
        SensorManager sensors = (SensorManager) host.activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensors).addSensor(light);
        host.click(R.id.AutoModeIcon);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(light).setValues(new float[]{5}).build());
        // 5 lux is 0 percent, the full 200; 5000 lux caps at 100 percent, which gives alpha 0.
        assertEquals(200, filter() >>> 24);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(light).setValues(new float[]{5000}).build());
        assertEquals(0, filter() >>> 24);

        host.click(R.id.AutoModeIcon);
        // Turning auto mode off unregisters the listener and resets lightPercent, so the slider's
        // 50 gives 100 again.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertEquals(100, filter() >>> 24);
    }
}
