/*
 * Follows the usage-access row from MainActivity's settings button through a trip to the system
 * screen and back.
 */
package com.torridex.eyeprotection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void settingsButtonOpensUsageAccessRowThatFollowsTheSystem() {
        Host host = new Host();
        host.launched();
        host.click(R.id.SettingsButton);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        // Built from the intent that MainActivity started; Host's constructor left usage access
        // denied, so the row starts as not allowed.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        TextView row = settings.get().findViewById(R.id.UsageAccessRow);
        assertEquals(settings.get().getString(R.string.usage_access_not_allowed), row.getText().toString());
        row.performClick();
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        Host.setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // The stop, restart and resume mimic coming back from the system screen; onResume rereads
        // the mode, and row still belongs to the same activity.
        settings.pause().stop().restart().start().resume();
        assertEquals(settings.get().getString(R.string.usage_access_allowed), row.getText().toString());
    }
}
