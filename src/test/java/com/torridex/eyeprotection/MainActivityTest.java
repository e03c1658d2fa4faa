/*
 * Tests MainActivity through Host: the overlay-permission request on launch, the strength slider,
 * the mode and auto-mode buttons, the app wall, the usage-access prompt and the hint it puts over
 * other apps, the rate prompt on back presses, ads and the notification permission. Robolectric
 * gives each test a fresh application, so stored settings start at PrefsStore's defaults, with the
 * filter off. Usage access starts denied through Host's constructor.
 */
package com.torridex.eyeprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.torridex.commonlib.ui.AppWallListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Compared with filterEquals, which looks at action and data but not at extras.
     */
    private static final Intent STORE = new Intent(Intent.ACTION_VIEW,
            android.net.Uri.parse("market://details?id=com.torridex.eyeprotection"));
    private final Host host = new Host();

    private int drawable(int id) {
        // Gives the resource id that the image, or for other views the background, was inflated
        // from, for comparison with R.drawable ids.
        View view = host.activity.findViewById(id);
        return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground())
                .getCreatedFromResId();
    }

    private Intent nextOpened() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private boolean backShowsRateDialog() {
        // Compared with the dialog from before the press, so an older dialog still showing does
        // not count as a new rate prompt.
        Dialog before = ShadowDialog.getLatestDialog();
        // onKeyDown is called directly, so only the activity's own back handling runs.
        host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing();
    }

    private Object field(String name) throws Exception {
        // Reads a private field by name; the test breaks if MainActivity renames it.
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(host.activity);
    }

    @Test
    public void launchWaitsForOverlayPermissionThenStartsService() {
        host.launch();
        ShadowActivity.IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals(1, request.requestCode);
        // Declined: the screen opens again and nothing is set up.
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // The reopened screen uses the same request code, and no service intent was recorded
        // before the grant.
        assertEquals(1, shadowOf(host.activity).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        // Code 1 is the launch start; the label shows PrefsStore's default strength of 50.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                .getIntExtra("code", 0));
        assertEquals("50%", ((TextView) host.activity.findViewById(R.id.BrightnessText)).getText().toString());
        assertTrue(host.activity.findViewById(R.id.alogo).getAnimation() != null);
    }

    @Test
    public void sliderStoresAndShowsPercentOnlyWhenDragged() {
        MainActivity activity = host.launched();
        host.drag(30);
        assertEquals(30, PrefsStore.getBrightness(activity));
        assertEquals("30%", ((TextView) activity.findViewById(R.id.BrightnessText)).getText().toString());
        ((SeekBar) activity.findViewById(R.id.BrightnessSeek)).setProgress(70);
        // A setProgress from code reports fromUser false, so the stored 30 stays although the bar
        // moved to 70.
        assertEquals(30, PrefsStore.getBrightness(activity));
    }

    @Test
    public void modeButtonIsSelectedAndReleasesThePreviousOne() {
        MainActivity activity = host.launched();
        host.click(R.id.FilterMode三);
        // The selected button shows its _on image and takes no taps, while FilterMode一 shows mode
        // 0's off image and takes taps.
        assertEquals(R.drawable.mode2_on, drawable(R.id.FilterMode三));
        assertFalse(activity.findViewById(R.id.FilterMode三).isClickable());
        assertEquals(R.drawable.mode0_off, drawable(R.id.FilterMode一));
        assertTrue(activity.findViewById(R.id.FilterMode一).isClickable());
        assertEquals(2, PrefsStore.getFilterMode(activity));
    }

    @Test
    public void autoModeIconSwapsFlagAndIcon() {
        MainActivity activity = host.launched();
        host.click(R.id.AutoModeIcon);
        assertTrue(PrefsStore.isAutoMode(activity));
        assertEquals(R.drawable.auto_mode_on, drawable(R.id.AutoModeIcon));
        host.click(R.id.AutoModeIcon);
        assertFalse(PrefsStore.isAutoMode(activity));
        assertEquals(R.drawable.auto_mode_off, drawable(R.id.AutoModeIcon));
    }

    @Test
    public void appWallIconOpensTheList() {
        host.launched();
        host.click(R.id.AppWallIcon);
        assertEquals(AppWallListActivity.class.getName(), nextOpened().getComponent().getClassName());
    }

    @Test
    public void usagePromptOpensSettingsAndItsHintLeavesOnTouch() {
        host.launched();
        // The prompt shows on launch because usage access starts denied; OK opens the system
        // usage-access screen and closes the prompt.
        ShadowDialog.getLatestDialog().findViewById(R.id.OK).performClick();
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", nextOpened().getAction());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Index 0 is the hint: the filter is off by default, so nothing else is over other apps.
        View hint = Host.overlays().get(0);
        hint.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(Host.overlays().isEmpty());
    }

    @Test
    public void usageHintLeavesOnBackKey() {
        host.launched();
        ShadowDialog.getLatestDialog().findViewById(R.id.OK).performClick();
        Host.overlays().get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(Host.overlays().isEmpty());
    }

    @Test
    public void usageHintLeavesAfterTenSeconds() {
        host.launched();
        ShadowDialog.getLatestDialog().findViewById(R.id.OK).performClick();
        // The looper's clock is advanced in two steps, so the hint's removal is pinned between 9
        // and 10 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(1, Host.overlays().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Host.overlays().isEmpty());
    }

    @Test
    public void usagePromptCancelsAndComesBackOnlyAfterThreeDays() {
        MainActivity activity = host.launched();
        Dialog prompt = ShadowDialog.getLatestDialog();
        // noOK closes the prompt without adding the hint.
        prompt.findViewById(R.id.noOK).performClick();
        assertFalse(prompt.isShowing());
        assertTrue(Host.overlays().isEmpty());
        // Last shown this long ago: shown again? A time later than now, as after the clock is set
        // back, is due too.
        long now = System.currentTimeMillis();
        // Three days are 259,200,000 ms, so the first value is just under and the second just
        // over; the negative one puts the stored time 100,000,000 ms in the future.
        long[] ago = {259_000_000L, 259_300_000L, -100_000_000L};
        boolean[] due = {false, true, true};
        for (int i = 0; i < ago.length; i++) {
            PrefsStore.setLastUsageDialogTime(activity, now - ago[i]);
            // Each pass launches a new MainActivity on the same host; a prompt shown by that
            // launch becomes a new latest dialog.
            host.launched();
            assertEquals(due[i], prompt != ShadowDialog.getLatestDialog());
            prompt = ShadowDialog.getLatestDialog();
        }
    }

    @Test
    public void backShowsRatePromptOnFirstFourthAndSeventhPressThenStops() {
        MainActivity activity = host.launched();
        // Each press goes through backShowsRateDialog, so a dialog still open from an earlier
        // press is not counted again.
        boolean[] shown = {true, false, false, true, false, false, true, false, false};
        for (int press = 0; press < shown.length; press++)
            assertEquals("press " + (press + 1), shown[press], backShowsRateDialog());
        assertFalse(PrefsStore.isRateDialogEnabled(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratePromptRateOrCloseOpensStoreAndExitFinishes() {
        MainActivity activity = host.launched();
        for (int button : new int[]{R.id.dlg_rate_btn, R.id.dlg_close_img}) {
            // Re-enabled and set to 3 before each button, as the previous pass turned the prompt
            // off; with 3 stored, the next press shows the prompt, like the fourth press in the
            // test above.
            PrefsStore.setRateDialogEnabled(activity, true);
            PrefsStore.setBackCount(activity, 3);
            assertTrue(backShowsRateDialog());
            ShadowDialog.getLatestDialog().findViewById(button).performClick();
            assertTrue(STORE.filterEquals(nextOpened()));
            assertFalse(PrefsStore.isRateDialogEnabled(activity));
        }
        // Rate and close only open the store; the activity stays.
        assertFalse(activity.isFinishing());
        PrefsStore.setRateDialogEnabled(activity, true);
        PrefsStore.setBackCount(activity, 3);
        assertTrue(backShowsRateDialog());
        // Exit finishes the activity and, unlike the other two buttons, leaves the prompt enabled.
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_exit_btn).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(PrefsStore.isRateDialogEnabled(activity));
    }

    @Test
    public void styledRateDialogYesOpensStoreAndNoTurnsPromptOff() {
        MainActivity activity = host.launched();
        // showDialog(1) builds the dialog once and shows the same instance again later, so the
        // second call below reuses dialog.
        activity.showDialog(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // deliver idles the main looper, so the work the button posts has run before the checks.
        host.deliver();
        assertTrue(STORE.filterEquals(nextOpened()));
        assertTrue(PrefsStore.isRateDialogEnabled(activity));
        activity.showDialog(1);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.deliver();
        assertFalse(PrefsStore.isRateDialogEnabled(activity));
    }

    @Test
    public void adsLoadAfterConsentAndInterstitialShowsOnModeTap() throws Exception {
        MainActivity activity = host.launched();
        LinearLayout adContainer = activity.findViewById(R.id.adContainer);
        assertEquals(1, adContainer.getChildCount());
        assertEquals(View.VISIBLE, ((AdView) adContainer.getChildAt(0)).getVisibility());
        assertTrue(field("interstitialAd") != null);
        host.click(R.id.FilterMode二);
        // Shown and dismissed, so it is cleared.
        assertNull(field("interstitialAd"));
        // The full lifecycle down to destroy, which must release the banner.
        host.controller.pause().resume().pause().stop().destroy();
        assertNull(field("adView"));
        // Consent is stored now: the next launch loads one banner, not one per consent answer.
        host.launch();
        assertEquals(1, ((LinearLayout) host.activity.findViewById(R.id.adContainer)).getChildCount());
    }

    @Test
    public void notificationPermissionIsAskedOnlyWhenNotGranted() {
        MainActivity activity = host.launched();
        // Request code 1 is used here as for the overlay screen; permission results and activity
        // results arrive through different callbacks.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        assertEquals(1, request.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // After the grant, a new launch on the same host requests nothing.
        assertNull(shadowOf(host.launched()).getLastRequestedPermission());
    }
}
